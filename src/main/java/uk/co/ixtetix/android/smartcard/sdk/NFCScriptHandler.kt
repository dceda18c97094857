/*
 * Runs a named NFC script from scheme metadata JSON against a smartcard and collects what it
 * reads. readScript resets the results and parses the metadata with Gson. It takes the first
 * script whose type matches the name and builds PhysicalKeys from the metadata keys and API key.
 * It then walks the script's operations in order through SmartcardHandler: authenticating once,
 * selecting applets, sending raw APDUs and reading data blocks that the ICardDataSchema must
 * define. Blocks go into cardData, flagged responses go into yieldedData, progress text reaches
 * the delegate on the main thread, and the companion finds a card's AID from realm resolvers.
 */
package uk.co.ixtetix.android.smartcard.sdk

import com.google.gson.Gson
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import timber.log.Timber
import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.INTERNAL_ERROR
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.READ_CARD_ERROR
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.READ_CARD_NOT_SUPPORTED
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.READ_CARD_SCHEME_CONFIGURATION_ERROR
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.SCHEME_CONFIG_ERROR
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ICardDataSchema
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeScript
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeScriptsAndKeys
import uk.co.ixtetix.android.smartcard.sdk.nfc.SmartcardHandler

/**
 * Each instance keeps the results of its latest read in cardData and yieldedData, and the next
 * readScript call replaces them.
 */
internal class NFCScriptHandler(private val context: Context,
                                private val smartcardHandler: SmartcardHandler,
                                private val physicalReadMetadataJSON: String,
                                private val apiKey: String,
                                private val cardDataSchema: ICardDataSchema,
                                val reportProgressDelegate: (String) -> Unit) {
    private val scriptTag: String = NFCScriptHandler::class.java.simpleName
    private val handlerTag: String = "NFCHandler"

    // results
    var cardData: CardData? = null
        /**
         * Only resetCardData and the read_combine_data branch assign this, so callers can read it
         * but not replace it.
         */
        private set
    /**
     * Holds responses from send_apdu and select operations whose yields_data flag is set, in
     * execution order; it is cleared at the start of each read.
     */
    val yieldedData = mutableListOf<ByteArray>()

    /**
     * This is the baseline subtracted from the current time for the elapsed figures passed to log.
     */
    private var startTime = 0L


    /**
     * A Gson failure is rethrown as INTERNAL_ERROR. A missing scripts list, no matching type, or a
     * script without operations each raise their own SmartcardExceptionEx, so a returned value
     * always carries a script with at least one operation. When several scripts share a type, the
     * first one wins.
     */
    private fun parseScriptsAndKeys(scriptName: String): ScriptsAndKeys {
        val scriptsAndKeys = try {
            Gson().fromJson(physicalReadMetadataJSON, HardwareTypeScriptsAndKeys::class.java)
        } catch (ex: Exception) {
            throw SmartcardExceptionEx(
                "Scheme configuration was unreadable.",
                INTERNAL_ERROR, ex
            )
        }

        // find the matching script
        var readScript: HardwareTypeScript? = null

        if (scriptsAndKeys?.scripts != null) {
            for (script in scriptsAndKeys.scripts) {
                if (script.type == scriptName) {
                    readScript = script
                    break
                }
            }
        } else {
            throw SmartcardExceptionEx(
                "Scheme configuration doesn't contain any validate scripts.",
                READ_CARD_NOT_SUPPORTED
            )
        }

        if (readScript == null) {
            throw SmartcardExceptionEx(
                "Scheme configuration doesn't contain a validate script.",
                READ_CARD_NOT_SUPPORTED
            )
        }

        if (readScript.data == null || readScript.data.operations == null || readScript.data.operations.size == 0) {
            throw SmartcardExceptionEx(
                "Validate script does not contain any NFC operations.",
                READ_CARD_SCHEME_CONFIGURATION_ERROR
            )
        }

        // Builds the key store from the context, the API key and the keys list in the metadata.
        val physicalKeys = PhysicalKeys.create(
            context,
            apiKey,
            scriptsAndKeys.keys
        )

        return ScriptsAndKeys(
            physicalKeys,
            readScript
        )
    }

    // ---- reading ----
    @Throws(SmartcardExceptionEx::class, SmartcardHandlerException::class)
    fun readScript(scriptName: String, data: CardData?) {
        // Clearing first means that if a step fails, cardData holds only the caller's data plus
        // the blocks this run added before the failure.
        resetCardData(data)
        val scriptsAndKeys = loadScriptsAndKeys(scriptName)
        val readScript = scriptsAndKeys.readScript
        val physicalKeys = scriptsAndKeys.physicalKeys

        executeOperations(readScript, physicalKeys)
    }

    /**
     * Operations run strictly in script order, and any exception stops the rest; unknown names are
     * only logged. For example, init_update followed by ext_auth calls authenticate once, because
     * the flag set after the first success turns the second into a no-op.
     */
    @SuppressLint("TimberArgCount")
    private fun executeOperations(readScript: HardwareTypeScript, physicalKeys: PhysicalKeys) {
        var hasAuthenticated: Boolean = false

        for (operation in readScript.data.operations) {
            when (operation.name) {
                "jcop.init_update", "jcop.ext_auth" -> {
                    log("${operation.name} ${System.currentTimeMillis() - startTime}")
                    if (!hasAuthenticated) {
                        postProgress("Authenticating primary applet...")
                        // A keySetVersion unknown to PhysicalKeys is a configuration error; the
                        // two messages differ only in whether keyset loading had already reported
                        // errors.
                        if (physicalKeys.exists(operation.metadata.keySetVersion)) {
                            if (!smartcardHandler.authenticate(
                                    physicalKeys.getSessionTDESKey(operation.metadata.keySetVersion),
                                    physicalKeys.getMACTDESKey(operation.metadata.keySetVersion)
                                )
                            ) {
                                throw SmartcardExceptionEx(
                                    "Authentication failed.",
                                    READ_CARD_UNKNOWN_CARD
                                )
                            }
                        } else if (physicalKeys.keysetLoadErrors) {
                            throw SmartcardExceptionEx(
                                "Unknown keySetVersion reference in offline read script. Keyset load errors were detected.",
                                READ_CARD_SCHEME_CONFIGURATION_ERROR
                            )
                        } else {
                            throw SmartcardExceptionEx(
                                "Unknown keySetVersion reference in offline read script.",
                                READ_CARD_SCHEME_CONFIGURATION_ERROR
                            )
                        }
                        // This line is reached only after authenticate returns true, because every
                        // other path above throws.
                        hasAuthenticated = true
                    }
                }

                "jcop.read_combine_data" -> {
                    log("${operation.name} ${System.currentTimeMillis() - startTime}")

                    // create the card data object if none was supplied
                    if (cardData == null) {
                        // Card data supplied by the caller is extended in place; otherwise a fresh
                        // CardData collects the blocks.
                        cardData = CardData()
                    }

                    // the script may only reference data blocks defined in the schema
                    val dataBlockSchema =
                        cardDataSchema.getDataSchemaBlock(operation.data_block_index)
                            ?: throw SmartcardExceptionEx(
                                String.format(
                                    "Unrecognised data block. Read script references index number %d," +
                                            " which doesn't appear in the data schema. " +
                                            "Read terminated.", operation.data_block_index
                                ),
                                READ_CARD_SCHEME_CONFIGURATION_ERROR
                            )

                    // Any failure while reading or storing the block, including a
                    // SmartcardHandlerException, is wrapped as READ_CARD_ERROR, and the original
                    // exception is kept as the cause.
                    try {
                        val blockData = smartcardHandler.sendReadDataAPDUs(
                            operation.metadata.apduCommands, true
                        )
                        val msg = String.format(
                            "%d bytes read for block index %d",
                            blockData.size,
                            operation.data_block_index
                        )
                        Timber.tag(scriptTag).d(msg)
                        log(msg)
                        Timber.tag(scriptTag).d(
                            "adding data block to %s",
                            if (cardDataSchema.isIntegration) "integrations" else "core"
                        )
                        // Integration schemas store blocks under the schema id plus the block
                        // index, while core schemas store them by block index alone.
                        if (cardDataSchema.isIntegration) {
                            cardData!!.addIntegrationDataBlock(
                                cardDataSchema.id, operation.data_block_index,
                                dataBlockSchema.type, blockData
                            )
                        } else {
                            cardData!!.addSchemeDataBlock(
                                operation.data_block_index,
                                dataBlockSchema.type, blockData
                            )
                        }
                    } catch (ex: java.lang.Exception) {
                        throw SmartcardExceptionEx(
                            "Unexpected error reading card data",
                            READ_CARD_ERROR, ex
                        )
                    }
                }

                "jcop.send_apdu" -> {
                    // Each hex command is converted and sent separately, so one step can issue
                    // several APDUs and yield one response per command.
                    for (apduCommand in operation.metadata.apduCommands) {
                        log("send_apdu [${apduCommand} [${System.currentTimeMillis() - startTime}]")
                        val response =
                            smartcardHandler.transceive(ByteUtils.hexStringToByteArray(apduCommand))
                        if (operation.yields_data) {
                            yieldedData.add(response)
                        }
                    }
                }

                "jcop.select" -> {
                    Timber.tag(handlerTag).d("jcop.select")
                    log(operation.name + " " + (System.currentTimeMillis() - startTime))
                    // A blank AID is rejected before conversion, so the error message names the
                    // operation.
                    if (operation.metadata.aid.isNullOrEmpty()) {
                        throw SmartcardExceptionEx(
                            String.format(
                                "aid is blank for op name [%s]",
                                operation.name
                            ),
                            READ_CARD_SCHEME_CONFIGURATION_ERROR
                        )
                    }

                    val aidKey: ByteArray? =
                        ByteUtils.hexStringToByteArray(operation.metadata.aid)
                    if (aidKey == null) {
                        throw SmartcardExceptionEx(
                            String.format(
                                "Unable to convert aid [%s] to bytes for op name [%s]",
                                operation.metadata.aid, operation.name
                            ),
                            READ_CARD_SCHEME_CONFIGURATION_ERROR
                        )
                    }
                    Timber.tag(handlerTag).d("AID %s", aidKey)
                    val response = smartcardHandler.getAppletChecksum(aidKey)
                    // Here break leaves the for loop, not just the when. An optional select that
                    // returns null therefore ends the script quietly, and every later operation is
                    // skipped.
                    if (response == null && operation.optional) break
                    if (response == null) // fail if it was not successful and its not optional
                        throw SmartcardExceptionEx(
                            String.format(
                                "Unable to select aid [%s] for op name [%s]",
                                operation.metadata.aid, operation.name
                            ),
                            READ_CARD_UNKNOWN_CARD
                        )
                    if (operation.yields_data) {
                        yieldedData.add(response)
                    }
                    log("Applet has been selected...")
                }

                else -> log("Unhandled nfc op ${operation.name}")
            }
        }
    }

    /**
     * Adds SCHEME_CONFIG_ERROR checks on the parsed result for a null script or null keys before
     * execution starts.
     */
    private fun loadScriptsAndKeys(scriptName: String): ScriptsAndKeys {
        // Get the scripts and keys
        val scriptsAndKeys = parseScriptsAndKeys(scriptName)
        if (scriptsAndKeys.readScript == null) {
            throw SmartcardExceptionEx(
                "The script $scriptName does not exist in the meta data",
                SCHEME_CONFIG_ERROR
            )
        } else if (scriptsAndKeys.physicalKeys == null) {
            throw SmartcardExceptionEx(
                "No physical keys found in the meta data",
                SCHEME_CONFIG_ERROR
            )
        }
        return scriptsAndKeys
    }

    /**
     * A Handler on the main looper is created on each call, so the delegate runs on the UI thread
     * whichever thread is driving the card.
     */
    private fun postProgress(msg: String) {
        // post the msg progress to the calling delegate
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                reportProgressDelegate(msg)
            }
        })
    }

    private fun log(message: String) {
        // logging is disabled
    }

    /**
     * Sets the starting card data, which may be null, and drops responses yielded by the previous
     * read.
     */
    private fun resetCardData(data: CardData?) {
        cardData = data
        yieldedData.clear()
    }

    companion object {
        /**
         * Tries each resolver's AID in the order the realm manager returns them and stops at the
         * first one whose applet selects. It returns null when none of them select or when the
         * list is empty.
         */
        @JvmStatic
        @Throws(SmartcardHandlerException::class)
        fun getCardAID(
            smartcardHandler: SmartcardHandler,
            realmManager: IRealmManager,
            reportProgressDelegate: (String) -> Unit
        ): ByteArray? {
            // return the first resolver AID whose applet can be selected
            for (resolver in realmManager.getAIDATRResolvers()) {
                if (smartcardHandler.selectApplet(resolver.aidBytes)) {
                    return resolver.aidBytes
                }
            }
            return null
        }
    }
}
