/*
 * Runs an NFC card-reading screen. A tapped IsoDep card is validated against the server, read with
 * a full sync, or read offline, and a successful result is drawn as card images, saved, and handed
 * to DisplayCardMainTabActivity. handleNfcIntent picks the path from offlineMode, network state,
 * forceCardUpdate and readMode. The companion functions carry each stage's SDK result onward:
 * onValidateResult or onReadCardResult lead to buildCardRender, then onRenderResult, a background
 * save, and finally onCardSaved. readInProgress acts as a gate: it is set when a read starts so
 * further taps are dropped, and it is cleared by onStart, a back press in full-sync mode, a
 * sync-required validation, or the OK button of an error dialog. The companion functions take the
 * activity as an argument, so any holder of it can reach its private state and views.
 */
package quaveria.reader

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import quaveria.enums.enumCardReadMethod
import quaveria.enums.enumNFCReadMode
import quaveria.global.AppMain
import quaveria.implementation.LoaderGSR
import swipe.CardSession
import swipe.SwipeDatabase
import timber.log.Timber
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient
import uk.co.ixtetix.android.smartcard.sdk.client.GetValidatedCardDataTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult
import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingBorder
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams
import app.card.AppUtils
import app.card.CardDataHelper
import app.card.CardImageSaver
import app.card.DialogHelper
import app.errors.ErrorReporter
import app.display.DisplayUtils

/**
 * The activity is reached again through its own SINGLE_TOP PendingIntent, so later taps arrive in
 * onNewIntent. The read state in the fields below is changed both by instance methods and by
 * companion functions.
 */
class TapNGoActivity : AppCompatActivity() {
    private var pendingIntent: PendingIntent? = null
    private var techLists: Array<Array<String>>? = null
    private var intentFilters: Array<IntentFilter>? = null
    /**
     * True only when onCreate found an adapter and built the intent filter. onResume also clears
     * it if setting up foreground dispatch throws, and after that no later resume tries again.
     */
    private var nfcEnabled = false
    /**
     * handleNfcIntent checks this gate first; while it is true, every new tap is logged and
     * dropped. disableIntentHandling sets it and enableIntentHandling clears it.
     */
    private var readInProgress = false
    /**
     * Both sync flags are reset at the start of each read. saveCardData then stores them with the
     * card record. onValidateResult sets both to true when the server needs no sync.
     */
    private var syncRequested = false
    private var cardSynced = false
    /**
     * switchToOfflineMode sets this after a failed server validation. No code in this class clears
     * it, so every later tap in this activity instance takes the offline read path.
     */
    private var offlineMode = false
    /**
     * Mirrors the checked state of the optForceCardUpdate menu item. While it is true, each online
     * tap is handled as a full sync.
     */
    private var forceCardUpdate = false
    /**
     * onReadCardResult sets this from the sync outcome, leaving it empty when there is nothing to
     * report. onCardSaved sends it to the display activity as the syncError extra.
     */
    private var syncErrorMessage = ""
    /**
     * tap validates the card through the server, fullSync reads it with SDK sync, and offline
     * reads it with NO_SYNC. onStart resets it to tap.
     */
    private var readMode = enumNFCReadMode.tap
    /**
     * Both objects are built with the activity during construction, before onCreate runs. Within
     * this class they are reachable only through getReadCallbacks and getSyncCallbacks.
     */
    private val readCallbacks = SwipeDatabase(this)
    private val syncCallbacks = CardSession(this)

    /**
     * In full-sync mode, back cancels the pending request for a second tap and returns to the
     * normal tap screen instead of leaving. In any other mode it behaves as usual.
     */
    override fun onBackPressed() {
        if (readMode == enumNFCReadMode.fullSync) {
            // A full-sync read already under way is left to finish.
            if (readInProgress) return
            showReadyToTap()
            readMode = enumNFCReadMode.tap
            enableIntentHandling()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Builds the foreground-dispatch PendingIntent and filters. If the activity was itself
     * launched by a tag or tech intent, it processes that tag at once, initialising the SDK first
     * when needed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        var nfcSetupSuccess = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tap_ngo)

        Timber.d("OnCreate...")

        // Set up a PendingIntent to catch any NFC tag scanned while running in foreground.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter != null) {
            // SINGLE_TOP makes a tap while this activity is on top arrive in onNewIntent instead
            // of creating another instance.
            val intent = Intent(this, TapNGoActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            pendingIntent = PendingIntent.getActivity(this, 0, intent, defaultFlags)

            // Get all NDEF Intents
            val ndef = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)

            try {
                // addDataType can throw MalformedMimeTypeException. The catch leaves
                // nfcSetupSuccess false, so NFC stays disabled for this instance.
                ndef.addDataType("*/*")
                nfcSetupSuccess = true
                intentFilters = arrayOf(ndef)

                // Check for available NFC Technologies
                techLists = arrayOf(arrayOf(IsoDep::class.java.name))
            } catch (e: IntentFilter.MalformedMimeTypeException) {
                nfcSetupSuccess = false
            }
        }

        // Verify that NFC support is available.
        nfcEnabled = nfcSetupSuccess

        if (nfcEnabled) {
            val action = intent.action
            // Only TAG_DISCOVERED and TECH_DISCOVERED launches are read here. A normal launch
            // falls through and waits for a tap.
            if (NfcAdapter.ACTION_TAG_DISCOVERED == action || NfcAdapter.ACTION_TECH_DISCOVERED == action) {
                Timber.d("activity fired via an NFC intent...")
                // When the SDK is not yet initialised, the read is deferred to the init callback.
                // That callback reads this.intent at callback time, so it picks up any intent that
                // onNewIntent set in the meantime.
                if (!SmartcardClient.isInitialised()) {
                    Timber.d("initialising SDK...")
                    SmartcardClient.init(applicationContext, object : ISmartcardClientEventHandler<InitTaskResult> {
                        override fun onPostExecute(smartcardClientResult: SmartcardClientResult<InitTaskResult>) {
                            handleInitIntent(this@TapNGoActivity, this@TapNGoActivity.intent)
                        }

                        override fun onProgressUpdate(s: String) {}
                    }, AppMain.createInitParams(applicationContext), AppMain.getPlatformHeaders())
                } else {
                    handleNfcIntent(intent)
                }
            }
        } else {
            // Shown both when the device has no NFC adapter and when the MIME filter could not be
            // built.
            DialogHelper.showMessage(this, resources.getString(R.string.nfc_error),
                    resources.getString(R.string.nfc_error_info))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.tapngo, menu)
        return true
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        // setIntent keeps getIntent current, so code that reads this.intent later sees the newest
        // tag. super.onNewIntent is not called, hence the lint suppression.
        setIntent(intent)
        logMessage("NFC intent received.")
        val action = intent.action
        // Other actions, including NDEF_DISCOVERED from the filter built in onCreate, are logged
        // but not read.
        if (NfcAdapter.ACTION_TAG_DISCOVERED == action || NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            handleNfcIntent(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.optForceCardUpdate -> {
                // Options-menu check boxes do not toggle themselves, so the state is flipped here.
                // It is then copied into forceCardUpdate, which handleNfcIntent reads on the next
                // tap.
                item.isChecked = !item.isChecked
                forceCardUpdate = item.isChecked
                DialogHelper.showToast(this, "Full card update mode " +
                        if (item.isChecked) "activated" else "de-activated", true)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // If NFC is enabled set-up 'foreground scanning' so this activity will receive any NFC intent.
        Timber.d("OnResume...")

        if (nfcEnabled) {
            try {
                // The adapter's enabled state is read again on every resume. If NFC was turned off
                // in settings, the user gets the nfc_disabled dialog instead of foreground
                // dispatch.
                val manager = getSystemService(NFC_SERVICE) as NfcManager
                val adapter = manager.defaultAdapter

                if (adapter != null) {
                    // Check if NFC is enabled.
                    val nfcSwitchedOn = adapter.isEnabled

                    if (nfcSwitchedOn) {
                        // While this activity is in the foreground, it gets first claim on
                        // matching tags, delivered through pendingIntent to onNewIntent.
                        NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, pendingIntent, intentFilters, techLists)
                    } else {
                        DialogHelper.showMessage(this, resources.getString(R.string.nfc_disabled),
                                resources.getString(R.string.nfc_disabled_info))
                    }
                } else {
                    // No NFC adapter available on this device.
                    DialogHelper.showConfirmDialog(this,
                            resources.getString(R.string.nfc_not_available),
                            resources.getString(R.string.nfc_not_available_info),
                            resources.getString(R.string.ok),
                            DialogInterface.OnClickListener { dialog, which -> finish() }, null, null, null)
                }
            } catch (ex: Exception) {
                // Any failure here turns NFC handling off for the rest of this instance. onCreate
                // is the only other place that sets the flag.
                nfcEnabled = false
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Timber.d("OnStart...")
        // Each start returns to plain tap mode and reopens the gate. A full-sync request still
        // pending when the activity was stopped is therefore dropped.
        readMode = enumNFCReadMode.tap
        showReadyToTap()
        enableIntentHandling()
    }

    /**
     * Screen asking for a second tap. Only step 1 of the full-sync instructions is visible; the
     * spinner, tick, card image and tap prompt are hidden.
     */
    private fun showFullSyncRequired() {
        findViewById<ImageView>(R.id.read_card_detected).visibility = GONE
        findViewById<LinearLayout>(R.id.ready_to_tap_layout).visibility = GONE
        findViewById<TextView>(R.id.read_card_spinner_sub_text).visibility = GONE
        findViewById<LinearLayout>(R.id.read_card_detected_layout).visibility = GONE
        setSpinnerSubText(null)
        findViewById<LinearLayout>(R.id.full_sync_required_step_1).visibility = VISIBLE
        findViewById<LinearLayout>(R.id.full_sync_required_step_2).visibility = GONE
        findViewById<LinearLayout>(R.id.read_card_spinner_layout).visibility = GONE
        findViewById<ImageView>(R.id.read_card_detected_tick).visibility = GONE
    }

    /**
     * Idle screen: the tap prompt and card image are visible. The tick is INVISIBLE so it keeps
     * its space, and the spinner and both full-sync steps are hidden.
     */
    private fun showReadyToTap() {
        findViewById<LinearLayout>(R.id.ready_to_tap_layout).visibility = VISIBLE
        findViewById<LinearLayout>(R.id.read_card_spinner_layout).visibility = GONE
        findViewById<ImageView>(R.id.read_card_detected).visibility = VISIBLE
        findViewById<ImageView>(R.id.read_card_detected_tick).visibility = INVISIBLE
        setSpinnerSubText(null)
        findViewById<LinearLayout>(R.id.read_card_detected_layout).visibility = GONE
        findViewById<LinearLayout>(R.id.full_sync_required_step_2).visibility = GONE
        findViewById<LinearLayout>(R.id.full_sync_required_step_1).visibility = GONE
    }

    private fun disableIntentHandling() {
        logMessage("IntentHandling OFF")
        // Called before every SDK read or validation, so a second tap during the read is ignored
        // by handleNfcIntent.
        readInProgress = true
    }

    private fun enableIntentHandling() {
        logMessage("IntentHandling ON")
        readInProgress = false
    }

    /**
     * Resets the screen to match readMode, optionally reports to ErrorReporter, and shows a dialog
     * whose OK button re-enables tap handling. Nothing happens once the activity is no longer
     * alive.
     */
    private fun showErrorDialog(title: String?, userMsg: String?, logMsg: String?, ex: Throwable?) {
        if (!AppUtils.isActivityAlive(this))
            return

        setSpinnerText(null)

        // In full-sync mode the user must still tap again, so the step-1 screen comes back rather
        // than the tap prompt.
        if (readMode == enumNFCReadMode.fullSync) {
            showFullSyncRequired()
        } else {
            showReadyToTap()
        }

        var userMsg2 = userMsg
        var logMsg2 = logMsg

        // A report is sent only when there is a log message. Example: userMsg "Read failed.",
        // logMsg "SDK error." and an exception give the user "Read failed. Your error has been
        // reported." and report "SDK error. See inner exception for more info." wrapping the
        // exception. With logMsg null, nothing is reported even if ex is set.
        if (logMsg2 != null) {
            if (ex != null) {
                if (userMsg2 != null)
                    userMsg2 = userMsg2 + " Your error has been reported."

                logMsg2 = logMsg2 + " See inner exception for more info."
            }
            ErrorReporter.report(Throwable(logMsg2, ex))
        }

        // Pressing OK reopens the readInProgress gate that was closed when the read started, so
        // the next tap is processed.
        val listener = DialogInterface.OnClickListener { dialog, which ->
            resumeIntentHandling(this)
            dialog.cancel()
        }

        // Without a user message, the dialog body falls back to card_not_recognised, and a null
        // title becomes error_reading_card. With a user message, a null title becomes unknown_card
        // instead.
        if (userMsg2 == null) {
            DialogHelper.showDialog(this,
                    title ?: resources.getString(R.string.error_reading_card),
                    resources.getString(R.string.card_not_recognised),
                    "OK", listener, true)
        } else {
            DialogHelper.showDialog(this,
                    title ?: resources.getString(R.string.unknown_card), userMsg2, "OK", listener, true)
        }
    }

    /**
     * Entry point for every tap. It chooses one of three paths, closes the gate, and starts the
     * matching asynchronous SDK call; the handler object passed in receives the outcome.
     */
    private fun handleNfcIntent(intent: Intent) {
        if (readInProgress) {
            logMessage("NFC intent ignored - readInProgress = True.")
            return
        }

        val readSyncOption: enumSyncOption

        // Vibrate the device to show the card has been sensed.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The amplitude overload exists from API 26. It gives 500 ms at amplitude 10 on the 1-255
        // scale; older devices get the duration-only 500 ms call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, 10))
        } else {
            vibrator.vibrate(500)
        }

        // No server contact is possible or wanted here, so the card is read locally with NO_SYNC.
        // readMode becomes offline, which onCardSaved later reports as offlineRead.
        if (offlineMode || !AppUtils.isNetworkConnected(this)) {
            readMode = enumNFCReadMode.offline

            // Disable sensing of new NFC intents whilst we process this one.
            disableIntentHandling()

            // Update class-scope sync flag variables.
            syncRequested = false
            cardSynced = false

            Timber.d("SDK offline card read started")

            // Update the UI to show that a card has been detected.
            findViewById<LinearLayout>(R.id.read_card_detected_layout).visibility = VISIBLE
            findViewById<LinearLayout>(R.id.read_card_spinner_layout).visibility = VISIBLE
            findViewById<LinearLayout>(R.id.ready_to_tap_layout).visibility = GONE
            setSpinnerText("Reading Card")
            setSpinnerSubText(resources.getString(R.string.tap_sub_text_hold_card_still))

            // Read the card.
            SmartcardClient.readCard(applicationContext, TapNGoResultHandler(this), intent, enumSyncOption.NO_SYNC)
        } else {
            // The menu override forces a full sync. readMode may also already be fullSync because
            // onValidateResult asked for a second tap.
            if (forceCardUpdate)
                readMode = enumNFCReadMode.fullSync

            if (readMode == enumNFCReadMode.fullSync) {
                // Update the UI to reflect the start of a full card data update.
                findViewById<LinearLayout>(R.id.read_card_detected_layout).visibility = GONE

                // Set the sync option to SYNC (tells the SDK to force a full sync operation whilst the card's tapped).
                readSyncOption = enumSyncOption.SYNC

                // Disable sensing of new NFC intents whilst we process this one.
                disableIntentHandling()

                // Update class-scope sync flag variables.
                syncRequested = true
                cardSynced = false

                Timber.d("SDK card read started with sync option = $readSyncOption...")

                // Start a full card read / sync operation.
                findViewById<LinearLayout>(R.id.ready_to_tap_layout).visibility = GONE
                findViewById<ImageView>(R.id.read_card_detected).visibility = GONE
                // Step 2 of the full-sync instructions replaces step 1 while the card is held for
                // the sync.
                findViewById<LinearLayout>(R.id.full_sync_required_step_2).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.full_sync_required_step_1).visibility = GONE
                findViewById<LinearLayout>(R.id.read_card_spinner_layout).visibility = VISIBLE
                setSpinnerText("Full Card Data Update")
                setSpinnerSubText(null)
                SmartcardClient.readCard(applicationContext, ReadCardCallback(this, readSyncOption), intent, readSyncOption)
            } else {
                // Resets readMode, which may still be offline from an earlier tap made without a
                // network.
                readMode = enumNFCReadMode.tap

                // Disable sensing of new NFC intents whilst we process this one.
                disableIntentHandling()

                logMessage("Reading card tap...")

                // Update the UI to show that a card has been detected.
                setSpinnerText("Card Detected")
                findViewById<LinearLayout>(R.id.read_card_detected_layout).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.read_card_spinner_layout).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.ready_to_tap_layout).visibility = GONE

                // Update class-scope sync flag variables.
                syncRequested = false
                cardSynced = false

                // Tap mode asks the server about the card instead of using readCard.
                // onValidateResult handles a GetValidatedCardDataTaskResult and may switch to
                // fullSync to wait for another tap.
                SmartcardClient.validateCard(applicationContext, ValidateCardEventHandler(this), intent)
            }
        }
    }

    /**
     * Maps an SDK error type to a dialog. Internal, scheme-config, server and unlisted errors are
     * reported with the SDK exception. Antenna, aborted, unsupported and not-enabled cases only
     * inform the user.
     */
    private fun handleReadError(smartcardClientResult: SmartcardClientError?) {
        val title = resources.getString(R.string.card_read_failed)

        // A null error arrives when a caller passes smartcardClientResult?.error from a null
        // result, or from a result that carries no error.
        if (smartcardClientResult == null) {
            showErrorDialog(title, resources.getString(R.string.unexpected_error_reading_card),
                    "SDK read card response (smartcardClientResult) was null.", null)
        } else {
            when (smartcardClientResult.smartcardClientErrorType) {
                enumSmartcardClientErrorType.INTERNAL_ERROR -> {
                    showErrorDialog(title, resources.getString(R.string.internal_error_card_read),
                            "An SDK card read failed with an internal error.", smartcardClientResult.smartcardClientException)
                }
                enumSmartcardClientErrorType.INTERNAL_NFC_ANTENNA_OUT_OF_RANGE_ERROR -> {
                    showErrorDialog(title, resources.getString(R.string.nfc_error_reading_card), null, null)
                }
                enumSmartcardClientErrorType.INTERNAL_NFC_ANTENNA_GENERIC_ERROR, enumSmartcardClientErrorType.NFC_CARD_READ_ABORTED -> {
                    showErrorDialog(title, resources.getString(R.string.not_authorised_card_read), null, null)
                }
                enumSmartcardClientErrorType.APPLICATION_NOT_SUPPORTED -> {
                    showErrorDialog(resources.getString(R.string.unknown_card), resources.getString(R.string.sync_error_unknown_card_type), null, null)
                }
                enumSmartcardClientErrorType.PHYSICAL_CARDS_NOT_ENABLED -> {
                    showErrorDialog(title, resources.getString(R.string.app_not_authorised_physical_cards), null, null)
                }
                enumSmartcardClientErrorType.SCHEME_CONFIG_ERROR -> {
                    showErrorDialog(title, resources.getString(R.string.data_configuration_anomoly),
                            "An SDK card read failed with a SCHEME_CONFIG_ERROR code.", smartcardClientResult.smartcardClientException)
                }
                // No dialog is shown here. The SDK is initialised again with InitResultHandler,
                // and readInProgress is left unchanged.
                enumSmartcardClientErrorType.SDK_NOT_INITIALISED -> {
                    SmartcardClient.init(applicationContext, InitResultHandler(this), AppMain.createInitParams(applicationContext), AppMain.getPlatformHeaders())
                }
                enumSmartcardClientErrorType.SERVER_ERROR -> {
                    showErrorDialog(title, resources.getString(R.string.card_read_server_error),
                            "An SDK card read failed with SERVER_ERROR code.", smartcardClientResult.smartcardClientException)
                }
                else -> {
                    // Any other type, for example CONNECTION_PROBLEM, gives the try-again message.
                    // It is reported as "An unhandled NFC card read error code was returned by the
                    // SDK [CONNECTION_PROBLEM]." with the SDK exception attached.
                    val ex = smartcardClientResult.smartcardClientException
                    val msg1 = resources.getString(R.string.unexpected_error_card_read_try_again)
                    val msg2 = String.format("An unhandled NFC card read error code was returned by the SDK [%s].", smartcardClientResult.smartcardClientErrorType)
                    showErrorDialog(title, msg1, msg2, ex)
                }
            }
        }
    }

    /**
     * Turns card data into card info and render metadata, then asks the SDK to draw the card. Each
     * failure stops the chain with a reported error dialog, which reopens tap handling when
     * dismissed.
     */
    private fun buildCardRender(cardData: CardData?) {
        var cardInfo: CSCSCardInfo
        var renderMetadata: HashMap<String, String>
        val title = resources.getString(R.string.card_read_failed)

        if (cardData == null) {
            showErrorDialog(title, resources.getString(R.string.card_response_null),
                    "The card data returned by an SDK card read command was null following a successful SDK card read operation.", null)
            return
        }

        logMessage("building card data...")

        try {
            val gsrMetadata = CSCSMetadata()
            // The cast expects CSCS card info. A ClassCastException here is caught along with the
            // other failures.
            cardInfo = gsrMetadata.getCardInfo(cardData) as CSCSCardInfo
        } catch (e: Exception) {
            showErrorDialog(title, resources.getString(R.string.unable_to_read_data_from_card),
                    "Exception thrown when serialising the card data via the metadata-cscs library following a successful SDK card read operation.", e)
            return
        }

        logMessage("getting renders...")

        val msg1 = resources.getString(R.string.card_read_failed)

        // Get the 'render metadata' from the card data.
        val metadata = CSCSMetadata()

        try {
            renderMetadata = metadata.getRenderData(cardData)
            // Adds one extra entry to the map from getRenderData, and the SDK receives that same
            // map inside RenderCardTaskParams.
            renderMetadata["app_name"] = LoaderGSR.decodeString(0)
        } catch (e: Exception) {
            showErrorDialog(msg1, resources.getString(R.string.unable_to_read_data_from_card),
                    "Unable to generate a card render hashmap following a successful SDK card read operation.", e)
            return
        }

        // Generate the parameters to use when rendering the card artwork.
        val renderParams = CardRenderRoundingParams(12, Color.BLACK, null, CardRenderRoundingBorder(Color.BLACK, 1))

        // Initiate a render card command (the SDK draws the card front and back).
        SmartcardClient.renderCard(applicationContext, RenderCardResultHandler(this, cardInfo, cardData),
                RenderCardTaskParams(cardData.scheme.identifier, renderMetadata, renderParams))
    }

    fun logMessage(msg: String) {
        Timber.d(msg)
    }

    private fun setSpinnerSubText(subText: String?) {

        // null hides the sub text with INVISIBLE, which keeps its space in the layout, and clears
        // the text.
        findViewById<TextView>(R.id.read_card_spinner_sub_text).visibility = if (subText == null) INVISIBLE else VISIBLE
        findViewById<TextView>(R.id.read_card_spinner_sub_text).text = subText ?: ""
    }

    /**
     * Swaps the card image for the tick and sets the spinner line, for example "Card Read".
     */
    private fun showCardRead(message: String) {
        // Update the UI to show that a card has been read.
        findViewById<ImageView>(R.id.read_card_detected_tick).visibility = VISIBLE
        findViewById<ImageView>(R.id.read_card_detected).visibility = GONE
        setSpinnerText(message)
    }

    /**
     * Sets offlineMode for the rest of this instance and shows the go-offline message. Its OK
     * button reopens the gate, so the next tap is read offline.
     */
    private fun switchToOfflineMode() {
        logMessage("Switching to offline read mode")
        offlineMode = true
        val title = resources.getString(R.string.tap_error_getting_data_goto_offline_mode_title)
        val msg = resources.getString(R.string.tap_error_getting_data_goto_offline_mode)
        showErrorDialog(title, msg, null, null)
    }

    /**
     * null clears the text and hides the spinner row with GONE; any other value shows the row with
     * that text.
     */
    private fun setSpinnerText(text: String?) {
        if (text == null) {
            findViewById<TextView>(R.id.read_card_spinner_text).text = ""
            findViewById<LinearLayout>(R.id.read_card_spinner).visibility = GONE
        } else {
            findViewById<TextView>(R.id.read_card_spinner_text).text = text
            findViewById<LinearLayout>(R.id.read_card_spinner).visibility = VISIBLE
        }
    }

    /**
     * Pairs the card data with the database id from CardDataHelper.addCardResult. onCardSaved
     * treats an id below 1 as a failed save.
     */
    data class SaveDBResponse(val cardData: CardData, val id: Long)

    companion object {
        const val defaultFlags = 0

        /**
         * Handles a completed read. Failures go to handleReadError with the possibly null error.
         * Success marks the card as read and starts ValidateCardCallable.
         */
        @JvmStatic fun handleReadComplete(activity: TapNGoActivity, smartcardClientResult: SmartcardClientResult<*>?) {
            if (smartcardClientResult == null || !smartcardClientResult.isSuccess) {
                // Handle any errors (show user dialogs, log errors etc.).
                activity.handleReadError(smartcardClientResult?.error)
            } else {
                activity.logMessage("tap complete. Result: " + smartcardClientResult.isSuccess + " ")

                // Update the UI.
                activity.showCardRead("Card Read")

                val cardIsValidCommand = ValidateCardCallable<Any>(activity, smartcardClientResult)
                val chain = Single.fromCallable(cardIsValidCommand)

                // The callable runs on an io thread, because subscribeOn applies to the source
                // wherever it appears in the chain. Both consumers run on the main thread through
                // observeOn.
                chain.observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(ConsumerAdapter(GetLatestCardSuccessRef(activity)),
                                ConsumerAdapter(GetLatestCardErrorRef(activity)))

                // Handler() binds to the calling thread's looper. It runs GettingCardDataRunnable
                // 1500 ms later, regardless of when the callable finishes.
                Handler().postDelayed(GettingCardDataRunnable(activity), 1500)
            }
        }

        fun resumeIntentHandling(activity: TapNGoActivity) {
            activity.enableIntentHandling()
        }

        /**
         * Decides what follows a server validation. A null result or a connection problem switches
         * to offline mode, and other errors show a dialog. Success either asks for a full-sync tap
         * or renders the card data the server returned.
         */
        @JvmStatic fun onValidateResult(activity: TapNGoActivity, smartcardClientResult: SmartcardClientResult<*>?) {
            if (smartcardClientResult == null) {
                // Shouldn't happen...
                activity.logMessage("POST /smartcards/carddata/validated result was null.")
                activity.switchToOfflineMode()
            } else if (!smartcardClientResult.isSuccess) {
                activity.logMessage("Unable to get card data from server. Error = ${smartcardClientResult.error?.fullErrorMessage}")

                when (smartcardClientResult.error?.smartcardClientErrorType) {
                    enumSmartcardClientErrorType.CONNECTION_PROBLEM -> activity.switchToOfflineMode()
                    enumSmartcardClientErrorType.AUTHORISATION_FAILED -> {
                        // Any other error passes all nulls, which gives the generic
                        // error_reading_card / card_not_recognised dialog with nothing reported.
                        activity.showErrorDialog("Unauthorised", "It was not possible to read this card because the server denied access.", null, null)
                    }
                    else -> activity.showErrorDialog(null, null, null, null)
                }
            } else {
                // Card validation has succeeded. Retrieve the results...
                val cardValidationResult = smartcardClientResult.result as GetValidatedCardDataTaskResult

                activity.logMessage("Server returned isCardSyncRequired = ${cardValidationResult.isCardSyncRequired}")

                // The gate is reopened without a dialog, so the second tap reaches
                // handleNfcIntent, which now takes the fullSync branch.
                if (cardValidationResult.isCardSyncRequired) {
                    // If a sync is required ask for the card to be tapped again for a full sync.
                    activity.readMode = enumNFCReadMode.fullSync
                    activity.showFullSyncRequired()
                    activity.enableIntentHandling()
                } else {
                    // Now we can actually build the card image and display them to the user...
                    activity.cardSynced = true
                    activity.syncRequested = true
                    val cardData = cardValidationResult.cardData
                    val readSyncOption = enumSyncOption.NO_SYNC

                    // Build the card info and request the card renders from the SDK.
                    activity.buildCardRender(cardData)
                }
            }
        }

        /**
         * Used by the init callback in onCreate, so the launch tag is processed once the init task
         * has completed.
         */
        fun handleInitIntent(activity: TapNGoActivity, intent: Intent) {
            activity.handleNfcIntent(intent)
        }

        /**
         * Handles an SDK readCard result for both the offline and full-sync paths. The sync
         * outcome becomes cardSynced and syncErrorMessage. Three sync error codes end with a
         * dialog; otherwise the card is rendered unless the result also carries an error.
         */
        @JvmStatic fun onReadCardResult(activity: TapNGoActivity, smartcardClientResult: SmartcardClientResult<*>?, readSyncOption: enumSyncOption) {
            var msg: String? = null
            Timber.d("SDK card read response received")

            // Results that arrive after the activity has died are dropped.
            if (AppUtils.isActivityAlive(activity)) {
                // A missing payload counts as a failed read even when the wrapper is non-null.
                if (smartcardClientResult == null || smartcardClientResult.result == null) {
                    activity.handleReadError(smartcardClientResult?.error)
                } else {
                    val readCardResult = smartcardClientResult.result as ReadCardTaskResult

                    // Check the results of the operation.
                    if (readSyncOption != enumSyncOption.NO_SYNC) {
                        // If a sync was requested check its result.
                        activity.cardSynced = readCardResult.isCardSynced

                        // UNKNOWN_CARD_TYPE, UNKNOWN_CARD and CARD_IN_WRONG_STATE stop here with a
                        // dialog. Other codes do not stop the flow: the card data is still
                        // rendered, with cardSynced as the SDK reported it.
                        if (readCardResult.cardSyncException != null) {
                            when (readCardResult.cardSyncException.cardSyncErrorCode) {
                                enumCardSyncErrorReasonCode.UNKNOWN_CARD_TYPE -> {
                                    msg = activity.resources.getString(R.string.sync_error_unknown_card_type)
                                    activity.showErrorDialog("Unknown Card Type", msg, null, null)
                                    return
                                }
                                enumCardSyncErrorReasonCode.UNKNOWN_CARD -> {
                                    msg = activity.resources.getString(R.string.sync_error_unknown_card)
                                    activity.showErrorDialog("Unknown Card", msg, null, null)
                                    return
                                }
                                enumCardSyncErrorReasonCode.CARD_IN_WRONG_STATE -> {
                                    msg = activity.resources.getString(R.string.sync_error_card_in_wrong_state)
                                    activity.showErrorDialog("Card Error", msg, null, null)
                                    return
                                }
                                enumCardSyncErrorReasonCode.FailedToDecodeMessage, enumCardSyncErrorReasonCode.InvalidCardResponse, enumCardSyncErrorReasonCode.CardError -> msg = activity.resources.getString(R.string.sync_error_standard_message)
                                else -> msg = activity.resources.getString(R.string.unable_to_sync_try_later)
                            }
                        } else if (!activity.cardSynced) {
                            // No exception but cardSynced false still produces the try-later
                            // message for the display screen.
                            msg = activity.resources.getString(R.string.unable_to_sync_try_later)
                        }
                    } else {
                        // A NO_SYNC read never counts as synced.
                        activity.cardSynced = false
                    }

                    // An error on an otherwise present result takes priority, and the card is not
                    // rendered.
                    if (smartcardClientResult.error != null) {
                        // Handle any errors (show user dialogs, log errors etc.).
                        activity.handleReadError(smartcardClientResult.error)
                    } else {
                        // An empty string means there is no sync problem to show. For example, a
                        // SYNC read with CardError still renders and passes the standard sync
                        // message on.
                        activity.syncErrorMessage = msg ?: ""
                        // Call the SDK to get render info from the card (used for generating the card images).
                        activity.buildCardRender(readCardResult.cardData)
                    }
                }
            }
        }

        fun showError(activity: TapNGoActivity, title: String?, text: String?) {
            activity.showErrorDialog(title, text, null, null)
        }

        /**
         * These two getters give any holder of the activity access to the private objects built at
         * construction.
         */
        @JvmStatic fun getSyncCallbacks(activity: TapNGoActivity): CardSession {
            return activity.syncCallbacks
        }

        @JvmStatic fun getReadCallbacks(activity: TapNGoActivity): SwipeDatabase {
            return activity.readCallbacks
        }

        /**
         * The throwable is only printed, not reported. The user sees the go-offline message, but
         * unlike switchToOfflineMode this does not set offlineMode.
         */
        fun onSdkInitError(activity: TapNGoActivity, e: Throwable?) {
            e?.printStackTrace()
            val title = activity.resources.getString(R.string.tap_error_getting_data_goto_offline_mode_title)
            val msg = activity.resources.getString(R.string.tap_error_getting_data_goto_offline_mode)
            activity.showErrorDialog(title, msg, null, null)
        }

        /**
         * These thin wrappers let holders of the activity drive its private spinner, tick and
         * sub-text views.
         */
        @JvmStatic fun showSpinnerMessage(activity: TapNGoActivity, text: String) {
            activity.setSpinnerText(text)
        }

        @JvmStatic fun showCardDetected(activity: TapNGoActivity, text: String) {
            activity.showCardRead(text)
        }

        @JvmStatic fun updateSubText(activity: TapNGoActivity, text: String) {
            activity.setSpinnerSubText(text)
        }

        /**
         * Takes the SDK render result and falls back to placeholder images when rendering failed.
         * It optionally saves both images, then saves the card record on an io thread through
         * RenderCardCallable.
         */
        fun onRenderResult(activity: TapNGoActivity, smartcardClientResult: SmartcardClientResult<*>, cardInfo: CSCSCardInfo, cardData: CardData) {
            var renderResult: RenderCardTaskResult? = null

            if (AppUtils.isActivityAlive(activity)) {
                // A failed render does not stop the read, because CardImageSaver supplies
                // placeholder images instead.
                if (!smartcardClientResult.isSuccess) {
                    // Show generic string to represent the card render...
                    renderResult = CardImageSaver.createPlaceholderResult(activity.baseContext)
                } else {
                    renderResult = smartcardClientResult.result as RenderCardTaskResult?
                }

                // Even the placeholder must have a front image. Without one, the user sees
                // error_drawing_card and nothing is saved.
                if (renderResult == null || renderResult.cardFront == null) {
                    val str = activity.resources.getString(R.string.error_drawing_card)
                    activity.showErrorDialog(null, str, null, null)
                } else {
                    // Save the card read and then show it using the card renders.
                    val cardFrontImageBase64 = renderResult!!.cardFront
                    val cardBackImageBase64 = renderResult.cardBack
                    val readMethod = enumCardReadMethod.NFC

                    // A missing back image also stops here, and the failure is reported with a log
                    // message.
                    if (cardBackImageBase64 == null) {
                        val title = activity.resources.getString(R.string.card_read_failed)
                        val text = activity.resources.getString(R.string.unable_to_generate_card)
                        activity.showErrorDialog(title, text, "Card render images returned by the SDK were null.", null)
                    } else {
                        // Save images?
                        if (AppSettings.getSaveImages(activity)) {
                            try {
                                // Save the two card images to the gallery.
                                CardImageSaver.saveCardImages(activity, cardFrontImageBase64, cardBackImageBase64, cardInfo.cscsRegNo)
                            } catch (ex: Exception) {
                                ErrorReporter.report(Throwable("Unable to save a card read image to the device's gallery. See inner exception for more info.", ex))
                            }

                        }
                        activity.logMessage("saving card data to db...")

                        // The screen size in dp goes to RenderCardCallable together with the card
                        // and its renders.
                        val width = DisplayUtils.getWidthDp(activity).toFloat()
                        val height = DisplayUtils.getHeightDp(activity).toFloat()

                        val cardIsValidCommand = RenderCardCallable<Any>(activity, cardData, cardInfo, renderResult,
                                readMethod, width, height)
                        val chain = Single.fromCallable(cardIsValidCommand)
                        // Same threading as handleReadComplete: the callable runs on io, and
                        // SaveCardSuccessRef and SaveCardErrorRef run on the main thread.
                        chain.observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(ConsumerAdapter(SaveCardSuccessRef(activity)), ConsumerAdapter(SaveCardErrorRef(activity)))
                    }
                }
            }
        }

        /**
         * With a valid id, opens DisplayCardMainTabActivity for the stored card and finishes this
         * one, so back from the display does not return to the reader.
         */
        fun onCardSaved(activity: TapNGoActivity, response: SaveDBResponse) {
            // Ids of 0 or below count as failed saves. The failure is reported with the log
            // message but no exception, so no inner-exception suffix is added.
            if (response.id < 1) {
                val title = activity.resources.getString(R.string.card_read_failed)
                val text = activity.resources.getString(R.string.unable_to_save_card)
                val logMsg = "Exception thrown when saving card data to the db following a successful SDK card read operation."
                activity.showErrorDialog(title, text, logMsg, null)
            } else {
                activity.logMessage("launching card display activity...")

                val cardId = response.id
                val scheme = response.cardData.scheme

                activity.setSpinnerText("Drawing Card...")

                val intent = Intent(activity, DisplayCardMainTabActivity::class.java)
                intent.putExtra("cardID", cardId)
                intent.putExtra("syncError", activity.syncErrorMessage)
                intent.putExtra("fromCardRead", true)
                intent.putExtra("schemename", scheme.identifier)
                // offlineRead is true when the online setting is off or when this tap took the
                // offline path, for example because there was no network.
                intent.putExtra("offlineRead", !AppSettings.getGoOnline(activity) || activity.readMode == enumNFCReadMode.offline)
                activity.startActivity(intent)
                activity.finish()

                Timber.d("Starting DisplayCardMainTabActivity...")
            }
        }

        /**
         * Only the spinner text changes. No dialog is shown, and readInProgress stays set.
         */
        fun onDbError(activity: TapNGoActivity, e: Throwable) {
            activity.setSpinnerText("DB Error")
        }

        /**
         * Writes the card through CardDataHelper.addCardResult and wraps the returned id. The
         * row's time comes from the clock at call time. Its sync flags come from the activity's
         * syncRequested and cardSynced fields, set earlier by onValidateResult or
         * onReadCardResult, and custom fields are serialised from info.
         */
        @JvmStatic fun saveCardData(activity: TapNGoActivity, cardData: CardData, database: SwipeDatabase, session: CardSession,
                         info: CSCSCardInfo, image: Bitmap?, secondImage: Bitmap?, method: enumCardReadMethod,
                         timestamp: Long, width: Float, height: Float, isSyncRequested: Boolean, isCardSynced: Boolean,
                         marker: Void?, flags: Int, cardDataString: String?): SaveDBResponse {
            val cardId = CardDataHelper.addCardResult(database, session, info, image, secondImage, method, System.currentTimeMillis(),
                    width, height, activity.syncRequested, activity.cardSynced, null, 0L, CardDataHelper.customFieldsToJson(info))

            return SaveDBResponse(cardData, cardId)
        }
    }
}
