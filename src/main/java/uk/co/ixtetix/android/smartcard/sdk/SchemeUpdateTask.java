/*
 * Syncs the base render images and the scheme configurations from the management service and tells
 * the client whether both succeeded. startUpdate ends at once with OFFLINE when the device has no
 * connection. Otherwise it zips two SchemeManager calls, each run through SyncCallable on an io
 * thread, and combines their Boolean results with SdkEventListener.andCombiner, which calls
 * combineAndUnchecked. completeUpdate then posts success or INTERNAL_ERROR, and failUpdate posts
 * an internal error if either sync throws.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import android.content.Context;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.UpdateSchemeConfigTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.implementation.SchemeManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;

/**
 * SchemeUpdateTask
 * <p>
 * Syncs the base render images and the scheme configurations.
 */
class SchemeUpdateTask extends ClientTask<UpdateSchemeConfigTaskResult> {
    private final String logTag = this.getClass().getSimpleName();
    private IManagementService managementService;
    private Context context;

    private final IRealmManager realmManager;

    /**
     * Create a scheme update task
     * <p>
     * Note:: We do not pass a card here (there is no card).
     *
     * @param managementService Management service instance
     * @param sdkEventHandler   The event handler (client).
     * @param clientOptionsMap  Client options
     */
    public SchemeUpdateTask(Context context, ISmartcardClientEventHandler sdkEventHandler, IManagementService managementService,
                            HashMap<String, String> clientOptionsMap,
                            IRealmManager realmManager) {
        super(sdkEventHandler, clientOptionsMap);
        this.context = context;
        this.managementService = managementService;
        this.realmManager = realmManager;
    }

    /**
     * Starts the update task
     */
    public void startUpdate() {

        // Can't proceed if offline
        if (Helpers.isOffline(this.context)) {
            String errorMessage = "Unable to check for updates when the device is offline.";
            postErrorType(enumSmartcardClientErrorType.OFFLINE, errorMessage);
            return;
        }


        // One SchemeManager is shared by both syncs, which may run at the same time on separate io
        // threads.
        SchemeManager schemeManager = new SchemeManager(this.managementService, this.realmManager);

        // Type 1 makes SyncCallable call syncBaseRenderImages; type 2 makes it call
        // syncSchemeConfigurations.
        SyncCallable syncImages = new SyncCallable(schemeManager, 1);
        Single imagesSyncFlow = Single.fromCallable(syncImages).subscribeOn(Schedulers.io());

        SyncCallable syncSchemes = new SyncCallable(schemeManager, 2);
        // zip waits for both results before calling the combiner; if either source errors, the zip
        // errors and failUpdate runs instead of completeUpdate.
        Single schemesSyncFlow = Single.zip(imagesSyncFlow, Single.fromCallable(syncSchemes).subscribeOn(Schedulers.io()), SdkEventListener.andCombiner)
                .subscribeOn(Schedulers.io());

        // There is no observeOn, so the outcome is posted from an io thread.
        schemesSyncFlow.subscribe(new ConsumerSingleObserver<>(this::completeUpdate, this::failUpdate));
    }

    // Succeeds only when both syncs succeeded.
    private static Boolean combineAnd(Boolean imagesSynced, Boolean schemesSynced) throws Exception {
        Boolean success = Boolean.TRUE;
        // Each argument is compared by reference with Boolean.TRUE; for example, images true and
        // schemes false gives false, which completeUpdate reports as INTERNAL_ERROR.
        return imagesSynced == success && schemesSynced == success;
    }

    private void failUpdate(Throwable throwable) {
        String errorMessage = "Unexpected exception while updates schemes. See inner cause.";
        // Passes null as the result because a failed update has no result object.
        postInternalError(null, errorMessage, throwable);
    }

    private void completeUpdate(Boolean result) {
        // A null result is treated the same as false.
        if (!Boolean.TRUE.equals(result)) {
            postErrorType(enumSmartcardClientErrorType.INTERNAL_ERROR, "Unable to sync the base render images or the scheme configurations.");
            return;
        }
        postResult(new UpdateSchemeConfigTaskResult());
    }

    /**
     * Entry point for SdkEventListener.apply, which cannot pass on checked exceptions; the
     * Exception that combineAnd declares is rethrown unchanged through sneakyThrow.
     */
    public static Boolean combineAndUnchecked(Boolean imagesSynced, Boolean schemesSynced) {
        try {
            return combineAnd(imagesSynced, schemesSynced);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged for callers that cannot declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
