/*
 * Works out the SDK's connection status and reports it as a GetStatusTaskResult through
 * ClientTask's main-thread delivery. When the device is offline it reports OFFLINE straight away
 * without contacting any server. Otherwise it wraps the management and virtual-card hello calls in
 * two RxJava Singles and zips them on the io scheduler. The pair of HTTP outcomes is then mapped
 * to one enumConnectionStatus. Success goes to postStatus and any thrown error to onStatusError,
 * both through the static deliver helpers, so the handler gets either a status or an
 * INTERNAL_ERROR.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.functions.Consumer;
import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.Callable;

import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloVircardaResponse;

/**
 * Performs a hello call and gets the connection status in the background.
 */
class StatusTask extends ClientTask<GetStatusTaskResult> {

    private final String tag = getClass().getSimpleName();

    private Context context;

    private IVircardaService vircardaService;

    private IManagementService managementService;

    public StatusTask(
            Context context,
            ISmartcardClientEventHandler loginEventHandler,
            IVircardaService vircardaService,
            IManagementService managementService,
            HashMap<String, String> params) {

        super(loginEventHandler, params);

        this.context = context;

        this.vircardaService = vircardaService;
        this.managementService = managementService;
    }

    // ====================================================================================
    // Status Check Step One
    // ====================================================================================

    @SuppressLint("CheckResult")
    public void checkStatus(boolean logMessages) {

        // See if we are in offline mode
        if (Helpers.isOffline(context)) {
            // logMessages is passed into the status unchanged, the same as in the online branch.
            SDKStatus status = new SDKStatus(logMessages, enumConnectionStatus.OFFLINE);
            postStatus(status);
        }
        else {

            // Wrapping each hello in fromCallable delays the request until subscription, which
            // happens on the io scheduler rather than the caller's thread.
            Callable<HelloResponse> capCall = () -> callManagementHello(StatusTask.this);
            Single<HelloResponse> cap = Single.fromCallable(capCall);

            Callable<HelloVircardaResponse> vircCall = () -> callVirtualHello(StatusTask.this);
            Single<HelloVircardaResponse> vrc = Single.fromCallable(vircCall);

            // These consumers run on an io thread; postResult and postErrorWithCause then move
            // delivery to the main looper.
            Consumer onStatus = status -> StatusTask.deliverStatus(StatusTask.this, (SDKStatus) status);
            // If either hello throws, the zip fails with that error and onError receives it. A
            // request that throws therefore gives an error result, while a response that is not a
            // success gives a status below.
            Consumer onError = throwable -> StatusTask.deliverError(StatusTask.this, (Throwable) throwable);

            // Call both servers and combine the responses into one status
            Single.zip(
                    cap,
                    vrc,
                    (helloResponse, helloVircardaResponse) ->
                            combineStatus(logMessages, helloResponse, helloVircardaResponse)
            ).subscribeOn(Schedulers.io()).subscribe(new ConsumerSingleObserver<>(onStatus, onError));
        }
    }

    private HelloResponse fetchManagementHello() throws Exception {
        return managementService.hello();
    }

    private HelloVircardaResponse fetchVirtualHello() throws Exception {
        return vircardaService.hello();
    }

    private void onStatusError(Throwable e) {
        postErrorWithCause(
                null,
                enumSmartcardClientErrorType.INTERNAL_ERROR,
                "Exception thrown checking server connections. See inner exception.",
                e
        );
    }

    private static SDKStatus combineStatus(
            boolean logMessages,
            HelloResponse helloResponse,
            HelloVircardaResponse helloVircardaResponse
    ) throws Exception {
        // For example, a successful management hello with a failed virtual hello gives
        // NO_ONLINE_VIRTUAL, and both failing gives UNAVAILABLE.
        if (helloResponse.isHTTPSuccess() && helloVircardaResponse.isHTTPSuccess()) {
            return new SDKStatus(logMessages, enumConnectionStatus.GOOD);
        } else if (!helloResponse.isHTTPSuccess() && helloVircardaResponse.isHTTPSuccess()) {
            return new SDKStatus(logMessages, enumConnectionStatus.NO_ONLINE_PHYSICAL);
        } else if (helloResponse.isHTTPSuccess() && !helloVircardaResponse.isHTTPSuccess()) {
            return new SDKStatus(logMessages, enumConnectionStatus.NO_ONLINE_VIRTUAL);
        } else {
            return new SDKStatus(logMessages, enumConnectionStatus.UNAVAILABLE);
        }
    }

    private void postStatus(SDKStatus sdkStatus) {
        GetStatusTaskResult statusTaskResult = new GetStatusTaskResult(sdkStatus);
        postResult(statusTaskResult);
    }

    /**
     * Static entry points used by the lambdas in checkStatus.
     */
    public static void deliverStatus(StatusTask task, SDKStatus status) {
        task.postStatus(status);
    }

    public static void deliverError(StatusTask task, Throwable e) {
        task.onStatusError(e);
    }

    public static HelloResponse callManagementHello(StatusTask task) {
        try {
            return task.fetchManagementHello();
        } catch (Throwable thrown) {
            // rethrow lets a checked exception from the service leave a method that declares none,
            // so RxJava sees the original exception and not a wrapper.
            throw rethrow(thrown);
        }
    }

    public static HelloVircardaResponse callVirtualHello(StatusTask task) {
        try {
            return task.fetchVirtualHello();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The cast to E is erased, so the original Throwable is thrown unchanged. The
        // RuntimeException return type is never produced and only allows callers to write throw
        // rethrow(...).
        throw (E) thrown;
    }
}
