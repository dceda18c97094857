/*
 * Works through the pending cached swipes one at a time. onHandleWork reads them from the
 * database, takes the OfflineQueue lock, registers a local receiver and starts the first swipe.
 * processNextSwipe queues a SubmitOfflineQRCodeReadTask job for the head of the list. Each
 * completion broadcast tagged with callerId updates the tally and starts the next swipe. When the
 * list runs out, the receiver is unregistered, the lock is released, an optional verified dialog
 * is shown and a schedule-completed broadcast goes out. The fields pendingSwipes, rejected,
 * verifiedCount and context hold the state of one run across these asynchronous callbacks.
 */
package quaveria.backgroundservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.JobIntentService;

import quaveria.enums.enumCachedSwipeStatus;
import quaveria.reader.R;

import java.util.ArrayList;

import offline.OfflineQueue;
import app.card.AppUtils;
import app.card.DialogHelper;
import swipe.CachedSwipe;
import swipe.SwipeDatabase;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;

public class ProcessAllOfflineQRCodesScheduler extends JobIntentService{

    /**
     * Kept as a field so the same instance that is registered in onHandleWork is the one
     * unregistered in processNextSwipe.
     */
    private OfflineQRResultReceiver resultReceiver = new OfflineQRResultReceiver();

    // Use to identify this particular invocation
    private int callerId = 157;

    private SwipeDatabase swipeDb;
    ArrayList<CachedSwipe> pendingSwipes;
    Context context;
    /**
     * Both are reset at the start of each run and read only once the list is empty, to decide on
     * the closing dialog.
     */
    boolean rejected = false;
    int verifiedCount = 0;

    CachedSwipe currentSwipe;

    @Override
    protected void onHandleWork(Intent intent) {

        Timber.d("ProcessAllOfflineQRCodesScheduler onHandleWork request...");

        // Stored because the receiver and processNextSwipe run after onHandleWork has returned and
        // still need a context.
        context = this;

        // Returns before the database or the lock are touched, so there is nothing to undo.
        if (!AppUtils.isNetworkConnected(this)) {
            Timber.d("Done - No network");
            return;
        }

        ArrayList<CachedSwipe> swipes = null;
        try {
            swipeDb = new SwipeDatabase(context);
            swipeDb.open();
            swipes = swipeDb.getCachedSwipes(enumCachedSwipeStatus.PENDING);
        }
        catch (Exception ex) {
            Timber.d("ERROR - unable to open swipe db for background offline qr check");
        }
        finally {
            swipeDb.close();
        }

        // A failed database read leaves swipes null, and that ends the run here like an
        // empty list.
        if(swipes == null || swipes.size() == 0) {
            Timber.d("Done - No Swipes Found");
            return;

        }

        // From here the lock stays held until processNextSwipe finds an empty list. The early
        // return happens before the receiver is registered, so it leaves nothing to clean up.
        if (!OfflineQueue.tryLock()) {
            Timber.d("Done - No Locks available !");
            return;
        }

        pendingSwipes = swipes;
        Timber.d("Processing " + String.valueOf(pendingSwipes.size()) + " cached swipes...");

        Timber.tag("CACHE").d("registered receiver");
        // The receiver is registered before the first job is queued so that the first completion
        // broadcast cannot be missed.
        IntentFilter filter = new IntentFilter("BROADCAST_ACTION_OFFLINE_QRCODE_TASK_COMPLETED");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, filter);

        rejected = false;
        verifiedCount = 0;
        processNextSwipe();
    }


    /**
     * Returns true once a job has been queued. It returns false only after unregistering the
     * receiver and releasing the lock, which tells the receiver the run is over.
     */
    private boolean processNextSwipe() {
        if (pendingSwipes == null || pendingSwipes.size() == 0) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
            Timber.tag("CACHE").d("Unregistered receiver");
            OfflineQueue.release();
            return false;
        }

        // Takes the head of the list, so each swipe is sent at most once per run. With 3 pending
        // swipes, three calls queue jobs and the fourth returns false.
        currentSwipe = pendingSwipes.remove(0);
        Timber.d("Processing cached swipe item id [" + currentSwipe.id + "]...");
        long cachedSwipeId = currentSwipe.id;

        Intent activityService = new Intent(context, SubmitOfflineQRCodeReadTask.class);
        activityService.putExtra("EXTENDED_OFFLINE_QRCODE_SWIPE_ID", cachedSwipeId);
        activityService.putExtra("EXTENDED_OFFLINE_QRCODE_CALLER_ID", callerId);
        // With this flag set, the task skips a swipe that has more than 25 attempts with the last
        // one under 30 minutes ago.
        activityService.putExtra("EXTENDED_OFFLINE_QRCODE_SWIPE_THROTTLE_CHECK", true);
        // Returns right after queueing. The outcome arrives only through the completion broadcast
        // handled below.
        JobIntentService.enqueueWork(this, SubmitOfflineQRCodeReadTask.class, 1660, activityService);
        return true;
    }



    private class OfflineQRResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "BROADCAST_ACTION_OFFLINE_QRCODE_TASK_COMPLETED":
                    Timber.tag("CACHE").d("Received broadcast " + action);

                    if (intent.getIntExtra("EXTENDED_OFFLINE_QRCODE_CALLER_ID", 0) != callerId) {
                        // This result is not from this caller. Someone else will handle it so ignore it.
                        return;
                    }

                    // -1 is what the task sends when it has no QR verdict (NOT_FOUND, THROTTLED,
                    // ERROR). Such results are not counted, but they still move on to the next
                    // swipe.
                    int resultCode = intent.getIntExtra("EXTENDED_OFFLINE_QRCODE_RESULT", -1);
                    if(resultCode >= 0) {
                        // The task sends qrResult.ordinal(), so indexing values() recovers the
                        // same constant.
                        enumQRCodeReadResult qrResult = enumQRCodeReadResult.values()[resultCode];

                        if(qrResult == enumQRCodeReadResult.SERVER_REJECTED) {
                            String cardholderName = intent.getStringExtra("EXTENDED_OFFLINE_QRCODE_CARDHOLDER_FULL_NAME");
                            String message = getString(R.string.offline_qr_reject_msg1);
                            // The task sends an empty name when it could not load the swipe, so
                            // the name part is left out and the message is msg1 followed by msg3.
                            if(cardholderName != null && cardholderName.length() > 0)
                                message = message + getString(R.string.offline_qr_reject_msg2) + cardholderName;
                            message = message + getString(R.string.offline_qr_reject_msg3);
                            DialogHelper.showMessage(ProcessAllOfflineQRCodesScheduler.this.context, getString(R.string.offline_qr_reject_title), message );
                            // A rejection suppresses the verified dialog at the end of the run.
                            rejected = true;
                        }

                        // Every final answer from the server counts, rejections included. For
                        // example, one SUCCESS and one SERVER_REJECTED give verifiedCount 2 with
                        // rejected true.
                        if(qrResult == enumQRCodeReadResult.QRCODE_EXPIRED
                                || qrResult == enumQRCodeReadResult.QRCODE_UNKNOWN
                                || qrResult == enumQRCodeReadResult.SUCCESS
                                || qrResult == enumQRCodeReadResult.SERVER_REJECTED) {
                            verifiedCount ++;
                        }

                    }

                    // False means teardown has already happened. In the example above, no verified
                    // dialog appears because rejected is true.
                    if(!processNextSwipe() ) {
                        if (verifiedCount > 0 && !rejected) {
                            DialogHelper.showMessage(ProcessAllOfflineQRCodesScheduler.this.context, getString(R.string.offline_qr_verified_title), getString(R.string.offline_qr_verified_msg));
                        }
//Broadcast Cache processing completed
                        Intent scheduleCompletedIntent = new Intent("BROADCAST_ACTION_ALL_OFFLINE_QRCODE_SCHEDULE_COMPLETED");
                        // Sent at the end of every run that got this far, whether or not anything
                        // was verified.
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ProcessAllOfflineQRCodesScheduler.this).sendBroadcast(scheduleCompletedIntent);
                    }

                    break;
            }
        }
    }

}
