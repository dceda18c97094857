/*
 * Fetches the card data for a card that has already been validated from the management service,
 * and reports the outcome to the client delegate through the ClientTask base.
 * getCardDataFromServer records a start time. It then runs the blocking service call on an IO
 * thread and delivers either the response or the thrown error on the Android main thread. An
 * unsuccessful HTTP code is turned into a typed error. A successful response is checked against
 * the scheme configuration stored locally before the card data is posted as a result. Every
 * outcome also reports the milliseconds elapsed since the start time as a progress message.
 */
package uk.co.ixtetix.android.smartcard.sdk

import android.annotation.SuppressLint
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import uk.co.ixtetix.android.smartcard.sdk.client.GetValidatedCardDataTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult
import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetValidatedCardDataResponse

internal class GetValidatedCardDataTask(
        clientDelegate: ISmartcardClientEventHandler<GetValidatedCardDataTaskResult>,
        private val managementService: IManagementService, options: java.util.HashMap<String, String>?,
        private val realmManager: IRealmManager
) : ClientTask<GetValidatedCardDataTaskResult>(clientDelegate, options) {
    /**
     * Set when each fetch starts and read by every reporting path to work out the elapsed time;
     * starting another fetch overwrites it.
     */
    private var startTimeMillis: Long = 0

    /**
     * The Disposable returned by subscribe is not kept, which this suppression allows.
     */
    @SuppressLint("CheckResult")
    fun getCardDataFromServer(validateCardTaskResult: ValidateCardTaskResult) {
        startTimeMillis = System.currentTimeMillis()
        // fromCallable defers the service call until subscription, so it runs on the IO scheduler
        // instead of the caller's thread, and any exception it throws goes to the error consumer.
        Single.fromCallable {
            requestValidatedCardData(validateCardTaskResult)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CallbackConsumer { response ->
                    handleCardDataResponse(response as GetValidatedCardDataResponse)
                }, CallbackConsumer { throwable ->
                    handleCardDataError(throwable as Throwable)
                })
    }

    private fun requestValidatedCardData(validateCardTaskResult: ValidateCardTaskResult): GetValidatedCardDataResponse {
        return managementService.getValidatedCardData(validateCardTaskResult)
    }

    /**
     * Prints the trace, posts a progress line and the exception details, then reports
     * INTERNAL_ERROR with the throwable as its cause. Here the timing line comes after the error,
     * whereas the response paths report it first.
     */
    private fun handleCardDataError(error: Throwable) {
        error.printStackTrace()
        postProgress("Exception thrown while getting card data.")
        onProgress(Helpers.getExceptionDetails(error))
        val enumType = enumSmartcardClientErrorType.INTERNAL_ERROR;
        postErrorWithCause(null, enumType, "Unexpected error occurred while getting card data from the server.", error)
        onProgress(String.format("Get data from server took: %d", System.currentTimeMillis() - startTimeMillis))
    }

    /**
     * An unsuccessful status picks the message and error type. For example, 401 and 403 both give
     * UNAUTHORISED, and 406 gives READ_CARD_UNKNOWN_CARD with the trimmed raw response as the
     * message.
     */
    private fun handleCardDataResponse(res: GetValidatedCardDataResponse) {
        if (!res.isHTTPSuccess) {
            when (res.httpCode) {
                HttpURLConnection.HTTP_BAD_REQUEST -> {
                    sendErrorMessage("API version not specified.", enumSmartcardClientErrorType.SERVER_ERROR)
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    sendErrorMessage("Access was denied.", enumSmartcardClientErrorType.UNAUTHORISED)
                }
                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    sendErrorMessage("An error occurred while processing the request.", enumSmartcardClientErrorType.SERVER_ERROR)
                }
                HttpURLConnection.HTTP_FORBIDDEN -> {
                    sendErrorMessage("Access was denied.", enumSmartcardClientErrorType.UNAUTHORISED)
                }
                HttpURLConnection.HTTP_BAD_GATEWAY -> {
                    sendErrorMessage("Cannot retrieve card data from upstream data source.", enumSmartcardClientErrorType.SERVER_ERROR)
                }
                // 422 Unprocessable Entity
                422 -> {
                    sendErrorMessage("Validation failed.", enumSmartcardClientErrorType.SERVER_ERROR)
                }
                HttpURLConnection.HTTP_NOT_ACCEPTABLE -> {
                    sendErrorMessage(res.rawHttpResponseTrimmed, enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD)
                }
                else -> {
                    // Any code not listed gives SERVER_ERROR. For example, 404 with body x
                    // produces a message containing "[http:404] - x".
                    sendErrorMessage("An error occurred while processing the request [" +
                            "http:" + res.httpCode + "] - " + res.rawHttpResponseTrimmed + ")]." , enumSmartcardClientErrorType.SERVER_ERROR)
                }
            }
        } else {
            val cardData = res.data

            // A scheme that the local store does not know ends the task with
            // READ_CARD_UNKNOWN_SCHEME before any result is posted. The configuration is only
            // checked for presence and is not used.
            if (cardData != null) {
                realmManager.getSchemeConfig(cardData.scheme.identifier) ?: run {
                    sendErrorMessage("The scheme for this card is not recognised.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME)
                    return
                }
            }

            // Null data counts as an error only when no card sync is required. When sync is
            // required, a result with null card data and the sync flag set is posted instead.
            if (cardData == null && !res.isCardSyncRequired) {
                sendErrorMessage("Server was unable to supply card data. Error cause was unspecified.", enumSmartcardClientErrorType.SERVER_ERROR)
            } else {
                sendCardData(cardData, res.isCardSyncRequired)
            }
        }
    }

    /**
     * Reports the elapsed time before posting the result, so the delegate sees the timing progress
     * first.
     */
    private fun sendCardData(cardData: CardData?, cardSyncRequired: Boolean) {
        val result = GetValidatedCardDataTaskResult(cardData, cardSyncRequired)
        val progress = String.format("Get data from server took: %d", System.currentTimeMillis() - startTimeMillis)
        onProgress(progress)
        postResult(result)
    }

    /**
     * Shared exit for every HTTP and scheme failure. It posts the timing progress, then the typed
     * error without a cause.
     */
    private fun sendErrorMessage(details: String, type: enumSmartcardClientErrorType) {
        val progress = String.format("Get data from server took: %d", System.currentTimeMillis() - startTimeMillis)
        onProgress(progress)
        postErrorType(type, details)
    }
}
