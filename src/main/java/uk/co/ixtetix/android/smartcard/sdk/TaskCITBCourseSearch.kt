/*
 * Queries the management service's integration search under the identifier "citb-ctr" on an RxJava
 * IO thread. On the Android main thread, it posts the first data block of the first matching
 * integration, Base64-encoded, as an IntegrationSearchTaskResult. The search method stamps
 * startTime, runs the call in a Single and subscribes Function1Consumer wrappers that pass the
 * response or throwable through companion forwarders to the private handlers. A non-success HTTP
 * status is mapped by code to a message and error type, and a missing searchResult is reported as
 * an internal error. Exceptions raised while extracting the block are also reported as internal
 * errors. Every exit reports the elapsed time.
 */
package uk.co.ixtetix.android.smartcard.sdk

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import android.annotation.SuppressLint
import java.util.HashMap
import java.util.concurrent.Callable
import uk.co.ixtetix.android.smartcard.sdk.client.CITBCourseData
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskResult
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService
import uk.co.ixtetix.android.smartcard.sdk.models.response.IntegrationSearchResponse

@Suppress("MemberVisibilityCanPrivate")
internal class TaskCITBCourseSearch(
    clientDelegate: ISmartcardClientEventHandler<IntegrationSearchTaskResult>,
    private val managementService: IManagementService,
    apiArguments: HashMap<String, String>,
) :
    ClientTask<IntegrationSearchTaskResult>(clientDelegate, apiArguments) {
    internal data class CourseListModel(val courses: List<CITBCourseData>)

    /**
     * Epoch milliseconds set by search; the handlers subtract it from the current time, and a
     * second search call before the first completes overwrites it.
     */
    private var startTime: Long = 0

    /**
     * Performs a CTR search against the remote management service.
     * @param params The params.
     * @return The search response.
     */
    private fun searchIntegration(params: IntegrationSearchTaskParams): IntegrationSearchResponse {
        // The success handler matches on this same identifier, so changing it here requires the
        // same change there.
        return managementService.integrationSearch(params, "citb-ctr")
    }

    /**
     * Completes the CITB integration and posts the result.
     * @param rawResult The raw result.
     */
    private fun reportProgress(rawResult: String) {

        // Can receive an empty string when no integration matched, and still posts it as a result;
        // timing is reported before posting.
        val result = IntegrationSearchTaskResult(rawResult)
        onProgress("CITB search took: %d".format(System.currentTimeMillis() - startTime))
        postResult(result)
    }

    /**
     * Search the upstream management service for card data.
     * @param searchTaskParams The parameters that define how the search should be performed and how results should be returned.
     */
    @SuppressLint("CheckResult")
    fun search(searchTaskParams: IntegrationSearchTaskParams) {
        // Set before subscribing so the reported duration includes the network call.
        startTime = System.currentTimeMillis()

        // Run the search and forward its response or error
        Single.fromCallable<IntegrationSearchResponse>(Callable { performSearch(this, searchTaskParams) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Function1Consumer<IntegrationSearchResponse>(fun(response: IntegrationSearchResponse) = forwardResponse(this, response)),
                Function1Consumer<Throwable>(fun(e: Throwable) = forwardError(this, e))
            )
    }

    /**
     * Receives on the main thread anything thrown by the service call; it attaches the throwable
     * as the cause and reports timing after the error.
     */
    private fun getCardDataFromServerError(e: Throwable) {
        e.printStackTrace()
        postProgress("Exception thrown while getting card data.")
        onProgress(Helpers.getExceptionDetails(e))
        val type = enumSmartcardClientErrorType.INTERNAL_ERROR
        postErrorWithCause(null, type,
            "Unexpected error occurred while getting card data from the server.", e)
        onProgress("CITB Search took: %d".format(System.currentTimeMillis() - startTime))
    }

    /**
     * The HTTP status is checked before searchResult, so a failed status is reported only once.
     */
    private fun getCardDataFromServerSuccess(response: IntegrationSearchResponse) {
        if (!response.isHTTPSuccess) {
            // Get error message
            when (response.httpCode) {
                400 -> notifyError(
                    "API version not specified.",
                    enumSmartcardClientErrorType.SERVER_ERROR
                )
                401, 403 -> notifyError(
                    "Access was denied.",
                    enumSmartcardClientErrorType.UNAUTHORISED
                )
                // The only branch that uses the server's trimmed body as the message and classes
                // the failure as an unknown card.
                406 -> notifyError(
                    response.rawHttpResponseTrimmed,
                    enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD
                )
                422 -> notifyError(
                    "Validation failed.",
                    enumSmartcardClientErrorType.SERVER_ERROR
                )
                500 -> notifyError(
                    "An error occurred while processing the request.",
                    enumSmartcardClientErrorType.SERVER_ERROR
                )
                // Any unlisted status, such as 404, falls to the final branch, which embeds the
                // code and the trimmed body.
                502 -> notifyError(
                    "Cannot retrieve card data from upstream data source.",
                    enumSmartcardClientErrorType.SERVER_ERROR
                )
                else -> notifyError(
                    "An error occurred while processing the request [http:${response.httpCode}] - ${response.rawHttpResponseTrimmed})].",
                    enumSmartcardClientErrorType.SERVER_ERROR
                )
            }
            // Prevents a failed response from falling through to result extraction.
            return
        }

        // Check that card data has been returned.
        if (response.searchResult == null) {
            // Reported as INTERNAL_ERROR, not SERVER_ERROR, even though the HTTP status was a
            // success.
            notifyError("No card data available.", enumSmartcardClientErrorType.INTERNAL_ERROR)
            return
        }

        // Keeps a malformed payload inside notifyError instead of letting the exception escape the
        // success consumer.
        try {
            // Stays empty when no integration has identifier "citb-ctr" and at least one data
            // block, which reports success with an empty string.
            var encodedData = ""
            for (i in response.searchResult.integrations) {
                // For integrations [other, citb-ctr with no blocks, citb-ctr with two blocks], the
                // third is used and only its first block is encoded; the break ignores any later
                // matches.
                if (i.identifier == "citb-ctr" && i.dataBlocks.size > 0) {
                    encodedData = ByteUtils.byteArrayToBase64(i.dataBlocks[0].data)
                    break
                }
            }
            reportProgress(encodedData)
        }

        // Incase any unexpected data is returned from the server
        catch (ex: Exception) {
            // Kotlin's string template writes "null" here when the exception carries no message.
            val message = "Failure processing CITB results: ${ex.message}"
            notifyError(message, enumSmartcardClientErrorType.INTERNAL_ERROR)
        }

    }

    /**
     * Shared exit for HTTP, missing-data and extraction failures; timing is reported before the
     * error.
     */
    private fun notifyError(message: String, clientErrorType: enumSmartcardClientErrorType) {
        onProgress("CITB Search took: %d".format(System.currentTimeMillis() - startTime))
        postErrorType(clientErrorType, message)
    }

    companion object {


        /**
         * If searchIntegration returns null, Single.fromCallable signals a NullPointerException,
         * which reaches forwardError.
         */
        private fun performSearch(search: TaskCITBCourseSearch, params: IntegrationSearchTaskParams): IntegrationSearchResponse {
            return search.searchIntegration(params)
        }

        private fun forwardError(search: TaskCITBCourseSearch, e: Throwable?) {
            search.getCardDataFromServerError(e!!)
        }

        private fun forwardResponse(search: TaskCITBCourseSearch, response: IntegrationSearchResponse?) {
            search.getCardDataFromServerSuccess(response!!)
        }
    }
}
