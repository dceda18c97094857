/*
 * Runs a card search against the management service on an RxJava IO thread and reports the outcome
 * on the Android main thread through reporting methods inherited from ClientTask. The search
 * method records a start time, wraps the blocking service call in a Single and subscribes two
 * consumers that route success or failure through companion forwarders to the private handlers. A
 * non-success HTTP status is mapped by code to a message and error type, and a successful response
 * without a result list is reported as an internal error. Otherwise the list is posted as a
 * CardSearchTaskResult. Every exit reports the time elapsed since search began, so startTime must
 * be set before any handler runs.
 */
package uk.co.ixtetix.android.smartcard.sdk

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import android.annotation.SuppressLint
import java.util.HashMap
import java.util.concurrent.Callable
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService
import uk.co.ixtetix.android.smartcard.sdk.models.response.CardSearchResponse

/**
 * A task that searches the management service for card data.
 */
@Suppress("MemberVisibilityCanPrivate")
internal class CardSearchTask(
    clientDelegate: ISmartcardClientEventHandler<CardSearchTaskResult>,
    private val managementService: IManagementService,
    apiArguments: HashMap<String, String>,
) :
    ClientTask<CardSearchTaskResult>(clientDelegate, apiArguments) {

    /**
     * Epoch milliseconds captured by search and subtracted by every handler; for example, a start
     * of 1000 and a finish of 1250 reports "took: 250". A second search call before the first
     * completes overwrites it, so both report timings from the later start.
     */
    private var startTime: Long = 0

    /**
     * Performs a card search against the remote management service.
     *
     * @param params The params.
     *
     * @return The search response.
     */
    private fun cardSearch(params: CardSearchTaskParams): CardSearchResponse {
        // Blocks the calling thread; search only calls it inside the Single's callable, so it runs
        // on the IO scheduler.
        return managementService.cardSearch(params)
    }

    /**
     * Search the upstream management service for card data.
     *
     * @param searchTaskParams The parameters that define how the search should be performed and how results should be returned.
     */
    @SuppressLint("CheckResult")
    fun search(searchTaskParams: CardSearchTaskParams) {
        // Set before subscribing so the reported duration includes the network call.
        startTime = System.currentTimeMillis()

        // Run the search and forward its response or error
        Single.fromCallable<CardSearchResponse>(Callable { performSearch(this, searchTaskParams) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Function1ConsumerAlt<CardSearchResponse>(fun(response: CardSearchResponse) = forwardResponse(this, response)),
                Function1ConsumerAlt<Throwable>(fun(e: Throwable) = forwardError(this, e))
            )
    }

    /**
     * Receives on the main thread anything thrown by the service call. Unlike notifyError, it
     * attaches the throwable as the cause and reports timing after the error rather than before
     * it.
     */
    private fun getCardDataFromServerError(e: Throwable) {
        e.printStackTrace()
        postProgress("Exception thrown while getting card data.")
        onProgress(Helpers.getExceptionDetails(e))
        val type = enumSmartcardClientErrorType.INTERNAL_ERROR
        postErrorWithCause(null, type,
            "Unexpected error occurred while getting card data from the server.", e)
        onProgress("Card Search took: %d".format(System.currentTimeMillis() - startTime))
    }

    /**
     * The HTTP status is checked first, so a failed status never reaches the result list check.
     */
    private fun getCardDataFromServerSuccess(response: CardSearchResponse) {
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
                // The only branch that uses the server's trimmed body as the message, and the only
                // one classed as an unknown card.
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
                // Any status not listed, such as 404, falls to the final branch, which embeds the
                // code and the trimmed body in the message.
                502 -> notifyError(
                    "Cannot retrieve card data from upstream data source.",
                    enumSmartcardClientErrorType.SERVER_ERROR
                )
                else -> notifyError(
                    "An error occurred while processing the request [http:${response.httpCode}] - ${response.rawHttpResponseTrimmed})].",
                    enumSmartcardClientErrorType.SERVER_ERROR
                )
            }
            // Stops here so that a failed response is not also reported as missing data or
            // success.
            return
        }

        // Check that card data has been returned.
        if (response.resultList == null) {
            // Only null counts as missing; an empty list goes on to notifySuccess as a success
            // with zero cards.
            notifyError("No card data available.", enumSmartcardClientErrorType.INTERNAL_ERROR)
            return
        }

        notifySuccess(response.resultList)
    }

    private fun notifySuccess(cardData: List<CardData>) {
        val result = CardSearchTaskResult(cardData)
        // Timing is reported before the result is posted.
        onProgress("Card search took: %d".format(System.currentTimeMillis() - startTime))
        postResult(result)
    }

    /**
     * Shared exit for HTTP and missing-data failures; the exception path uses postErrorWithCause
     * instead.
     */
    private fun notifyError(message: String, clientErrorType: enumSmartcardClientErrorType) {
        onProgress("Card Search took: %d".format(System.currentTimeMillis() - startTime))
        postErrorType(clientErrorType, message)
    }

    companion object {
        /**
         * If cardSearch returns null, Single.fromCallable signals a NullPointerException, so that
         * case arrives at forwardError rather than forwardResponse.
         */
        private fun performSearch(task: CardSearchTask, params: CardSearchTaskParams): CardSearchResponse {
            return task.cardSearch(params)
        }

        private fun forwardError(task: CardSearchTask, e: Throwable?) {
            task.getCardDataFromServerError(e!!)
        }

        private fun forwardResponse(task: CardSearchTask, response: CardSearchResponse?) {
           task.getCardDataFromServerSuccess(response!!)
        }
    }
}
