/*
 * Runs the dashboard: it shows counts of pending, unread and rejected reads from SwipeDatabase,
 * opens the other read screens, and carries a QR code read from scan to display. A scan result
 * arrives in onActivityResult, which starts readCardByQRCode. onQrCodeRead then sends the outcome
 * to renderQrCard, to a rejection message or to cacheOfflineRead, and onCardRendered stores the
 * rendered card and opens it. One progress dialog is shared by all these steps. On resume, the
 * pending count decides whether the background job that rechecks cached reads is queued, and that
 * job's completion broadcast refreshes the counts.
 */
package quaveria.reader;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Date;
import java.util.HashMap;

import app.card.CardDataHelper;
import app.card.CardImageSaver;
import app.card.DialogHelper;
import app.errors.ErrorReporter;
import quaveria.backgroundservices.ProcessAllOfflineQRCodesScheduler;
import quaveria.enums.enumCachedSwipeStatus;
import quaveria.enums.enumCardReadMethod;
import quaveria.global.AppMain;
import quaveria.implementation.LoaderGSR;
import swipe.CachedSwipe;
import swipe.CardSession;
import swipe.SwipeDatabase;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.CardReadInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardReadSwipeType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingBorder;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams;

/**
 * The hub after SDK start-up: the pending, unread and rejected read counts, and the three ways to
 * read a card (Tap &amp; Go, search, QR code). A QR code is read here: readCardByQRCode, then
 * renderCard, then the card is stored and shown; a code that cannot be checked online is cached
 * and shown on the offline screen.
 */
public class DashboardActivity extends AppCompatActivity {

    /** The job id of ProcessAllOfflineQRCodesScheduler (SubmitOfflineQRCodeReadTask's is 1660). */
    static final int PROCESS_ALL_OFFLINE_QRCODES_JOB_ID = 1657;

    /**
     * Shown only when all three counts are zero; refreshCounts sets it on every refresh.
     */
    private View dashboardImage;
    /**
     * Each row is shown or hidden by refreshCounts according to its own count, and is hidden at
     * zero.
     */
    private View pendingRow;
    private View unreadRow;
    private View rejectedRow;

    /**
     * Created by the first updateProgress(true, ...) call and reused after that; dismissing it
     * does not clear the field.
     */
    private ProgressDialog progressDialog;

    /** Refreshes the counts when the background check of the cached QR reads has finished. */
    private final BroadcastReceiver scheduleCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads all three counts; unlike onResume, this path never queues another recheck
            // job.
            refreshCounts();
        }
    };

    /**
     * Set by every activity result, so the EXTRA_SCAN_A_QR_CODE scan runs only on the first resume.
     */
    private boolean resultReceived = false;

    /**
     * Starts the Tap & Go screen; no result comes back to this activity.
     */
    static void onPrimaryActionClick(DashboardActivity activity, View view) {
        activity.startActivity(new Intent(activity, TapNGoActivity.class));
    }

    /**
     * Starts the search screen; no result comes back to this activity.
     */
    static void onSecondaryActionClick(DashboardActivity activity, View view) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }

    /**
     * Opens the scanner, whose result returns through onActivityResult.
     */
    static void onTertiaryActionClick(DashboardActivity activity, View view) {
        activity.startQrScan();
    }

    /**
     * Failures from the SDK are handled first, then the read outcome. The SUCCESS branch keeps the
     * dialog up for rendering, the default branch changes its message while caching, and the other
     * outcomes dismiss it before showing their message.
     */
    static void onQrCodeRead(DashboardActivity activity, SmartcardClientResult<ReadCardByQRCodeTaskResult> output, String qrCodeString, ReadCardByQRCodeTaskParams params) {
        // A failed call or an empty result never reaches the switch, which needs a result to read.
        if (!output.isSuccess() || output.getResult() == null) {
            if (output.getError() != null && output.getError().getSmartcardClientErrorType() == enumSmartcardClientErrorType.SDK_NOT_INITIALISED) {
                // When the SDK has lost its initialisation it is started again rather than
                // reporting an error: no message is shown, the dialog is left as it is, and
                // anything further is up to DashboardReinitCallback.
                SmartcardClient.init(activity.getApplicationContext(), new DashboardReinitCallback(activity), AppMain.createInitParams(activity), AppMain.getPlatformHeaders());
                return;
            }
            // The SDK's own error text is used where there is one, with the generic QR message as
            // the fallback; an exception is passed only when an error object exists.
            activity.showError(Helpers.getSmartcardClientResultErrMsg(output, activity.getString(R.string.not_possible_to_read_qr)), output.getError() != null ? output.getError().getSmartcardClientException() : null);
            return;
        }
        ReadCardByQRCodeTaskResult result = output.getResult();
        switch (result.qrCodeReadResult) {
            case SUCCESS:
                // Only an accepted code carries card data to render, so this is the only branch
                // that keeps the read going.
                activity.renderQrCard(result, qrCodeString);
                break;
            case SERVER_REJECTED:
                activity.updateProgress(false, "", 0);
                // The server's reason is appended to the fixed body after a blank line.
                DialogHelper.showMessage(activity, activity.getString(R.string.qrcode_rejected_server_rejected_ui_title),
                        activity.getString(R.string.qrcode_rejected_server_rejected_ui_body) + "\n\n" + result.serverRejectionReasonMessage);
                break;
            case QRCODE_UNKNOWN:
            // Unknown and unauthorised codes share one message.
            case QRCODE_UNAUTHORISED:
                activity.updateProgress(false, "", 0);
                DialogHelper.showMessage(activity, activity.getString(R.string.qrcode_rejected_unknown_ui_title), activity.getString(R.string.qrcode_rejected_unknown_ui_body));
                break;
            case QRCODE_EXPIRED:
                activity.updateProgress(false, "", 0);
                // A clock drift found by SDK start-up offers the date and time settings.
                if (AppSettings.timeDriftDetected) {
                    DialogHelper.showConfirmDialog(activity, activity.getString(R.string.qrcode_rejected_expired_ui_title),
                            activity.getString(R.string.qrcode_rejected_expired_ui_body_time_diff_detected),
                            activity.getString(R.string.btn_goto_my_date_time_settings), new DialogClickListener2(activity),
                            activity.getString(R.string.cancel), null, null);
                } else {
                    DialogHelper.showMessage(activity, activity.getString(R.string.qrcode_rejected_expired_ui_title), activity.getString(R.string.qrcode_rejected_expired_ui_body));
                }
                break;
            default:
                // Any other outcome means the code could not be checked, so it is stored as a
                // pending read to be checked later.
                activity.cacheOfflineRead(result, params);
                break;
        }
    }

    /**
     * Stores a rendered QR card and opens it. A failure to save the images to the gallery is only
     * reported, so the card is still stored; a failure to store it shows an error instead of the
     * card screen.
     */
    static void onCardRendered(DashboardActivity activity, RenderCardTaskResult renderResult, CSCSCardInfo cardInfo, enumCardReadMethod readMethod, String qrCodeString) {
        if (AppSettings.getSaveImages(activity)) {
            try {
                CardImageSaver.saveCardImages(activity, renderResult.cardFront, renderResult.cardBack, cardInfo.cscsRegNo);
            } catch (Exception ex) {
                ErrorReporter.report(new Throwable("Unable to save a card read image to the device's gallery. See inner exception for more info.", ex));
            }
        }
        long now = System.currentTimeMillis();
        // The record is stamped with the current time; CardDataHelper returns its row id, and a
        // value of zero or less means nothing was stored.
        long cardId = CardDataHelper.addCardResult(new SwipeDatabase(activity), new CardSession(activity), cardInfo, renderResult.cardFront, renderResult.cardBack,
                readMethod, now, 0, 0, true, false, qrCodeString, 0, CardDataHelper.customFieldsToJson(cardInfo));
        // The dialog is dismissed before either the error or the card screen appears.
        activity.updateProgress(false, "", 100);
        if (cardId <= 0) {
            DialogHelper.showMessage(activity, activity.getString(R.string.error), activity.getString(R.string.unable_to_save_card));
            return;
        }
        Intent intent = new Intent(activity, DisplayCardMainTabActivity.class);
        // The display screen gets the stored row id rather than the images, together with flags
        // marking an online read that has just been taken.
        intent.putExtra("cardID", cardId);
        intent.putExtra("syncError", "");
        intent.putExtra("fromCardRead", true);
        intent.putExtra("schemename", cardInfo.scheme);
        intent.putExtra("offlineRead", false);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        dashboardImage = findViewById(R.id.main_dashboard_image);
        pendingRow = findViewById(R.id.pending_indicator);
        unreadRow = findViewById(R.id.unread_indicator);
        rejectedRow = findViewById(R.id.rejected_indicator);
        // The three action buttons share one listener class and are told apart by the index 0, 1
        // or 2.
        findViewById(R.id.dashboard_primary_action).setOnClickListener(new DashboardClickListener(this, 0));
        findViewById(R.id.dashboard_secondary_action).setOnClickListener(new DashboardClickListener(this, 1));
        findViewById(R.id.dashboard_tertiary_action).setOnClickListener(new DashboardClickListener(this, 2));

        // The tutorial runs only once: the flag is cleared before the tutorial opens, so a later
        // create skips it.
        if (AppSettings.getShowTutorial(this)) {
            AppSettings.setShowTutorial(this, false);
            startActivity(new Intent(this, TutorialActivity.class));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so a finished background check refreshes
        // the counts only while the dashboard is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(scheduleCompletedReceiver, new IntentFilter("BROADCAST_ACTION_ALL_OFFLINE_QRCODE_SCHEDULE_COMPLETED"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scheduleCompletedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An intent that asks for a scan opens the scanner on the first resume only.
        // resultReceived stops the scanner from reopening when it returns and the activity resumes
        // again. On every other resume the counts are refreshed, and any pending read queues the
        // recheck job under its fixed id: for example, 2 pending reads queue the job and 0 does
        // not.
        if (!resultReceived && getIntent().getBooleanExtra("EXTRA_SCAN_A_QR_CODE", false)) {
            resultReceived = true;
            startQrScan();
        } else if (refreshCounts() > 0) {
            // the cached reads are checked again in the background
            JobIntentService.enqueueWork(this, ProcessAllOfflineQRCodesScheduler.class, PROCESS_ALL_OFFLINE_QRCODES_JOB_ID, new Intent());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item that matches none of these still returns true, so the selection is consumed.
        if (item.getItemId() == R.id.optListCards) {
            startActivity(new Intent(this, SwipesListActivity.class));
        } else if (item.getItemId() == R.id.optOptions) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.optAbout) {
            DialogHelper.showAboutDialog(this);
        }
        return true;
    }

    public void onClickMoreInfo(View view) {
        startActivity(new Intent(this, DashboardMoreInfoActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before parsing, so any result counts as received, including a cancelled scan or an
        // unrelated request.
        resultReceived = true;
        // IntentIntegrator returns null for a request code that is not its own scan, and such
        // results are passed to the superclass.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String qrCodeString = scan.getContents();
        // A cancelled scan has no contents, so nothing is read and no dialog is shown.
        if (qrCodeString == null) {
            return;
        }
        // The database is first checked for an earlier read of this exact string, and the answer
        // is sent with the read; the database is closed even if the query throws.
        SwipeDatabase swipeDb = new SwipeDatabase(this);
        boolean alreadyRead;
        swipeDb.open();
        try {
            alreadyRead = swipeDb.existsByQrString(qrCodeString);
        } finally {
            swipeDb.close();
        }
        // The dialog opens at 20 before the asynchronous read starts.
        updateProgress(true, getString(R.string.loading_data), 20);
        String readerName = AppSettings.getDeviceFriendlyName(this);
        // A missing device name is sent as an empty string.
        CardReadInfo cardReadInfo = new CardReadInfo(new Date(), readerName == null ? "" : readerName, "", 0, 0, enumCardReadSwipeType.READ);
        ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(qrCodeString, cardReadInfo);
        params.hasQRAlreadyBeenRead = alreadyRead;
        // The capture screen's switch turns offline mode on.
        params.forceOfflineMode = AppMain.enabled;
        // The callback keeps the raw string and the params, so onQrCodeRead can render or cache
        // the read without another scan.
        SmartcardClient.readCardByQRCode(getApplicationContext(), new DashboardQrCodeCallback(this, qrCodeString, params), params);
    }

    /**
     * Shows or updates the progress dialog when show is true, and dismisses it otherwise.
     */
    public void updateProgress(boolean show, String message, int progress) {
        // When show is true, the single dialog's message and value are updated and it is shown
        // only if hidden, so repeated calls never stack dialogs.
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            }
            progressDialog.setMessage(message);
            progressDialog.setProgress(progress);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void startQrScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The scanner is limited to QR codes, with no prompt text and no beep, and uses this app's
        // own capture screen.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("");
        integrator.setCaptureActivity(QRCodeCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    /** Shows the counts and gives the pending one. */
    private long refreshCounts() {
        // All three counts are read during one open of the database, which is closed even if a
        // count throws.
        SwipeDatabase swipeDb = new SwipeDatabase(this);
        long pending;
        long unread;
        long rejected;
        swipeDb.open();
        try {
            pending = swipeDb.countCachedSwipes(enumCachedSwipeStatus.PENDING);
            unread = swipeDb.countUnreadSwipes();
            rejected = swipeDb.countCachedSwipes(enumCachedSwipeStatus.REJECTED);
        } finally {
            swipeDb.close();
        }
        showCount(pendingRow, R.id.pending_stats_count, pending);
        showCount(unreadRow, R.id.unread_stats_count, unread);
        showCount(rejectedRow, R.id.rejected_stats_count, rejected);
        // Example: with pending 2, unread 0 and rejected 1, the pending and rejected rows are
        // shown, the image is hidden, and 2 is returned.
        dashboardImage.setVisibility(pending == 0 && unread == 0 && rejected == 0 ? View.VISIBLE : View.GONE);
        return pending;
    }

    private void showCount(View row, int countId, long count) {
        // The count text is set even when its row is hidden.
        row.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        ((android.widget.TextView) findViewById(countId)).setText(Long.toString(count));
    }

    /**
     * Turns an accepted read into card info and render data, then starts rendering; onCardRendered
     * carries on once the images exist.
     */
    private void renderQrCard(ReadCardByQRCodeTaskResult result, String qrCodeString) {
        updateProgress(true, getString(R.string.loading_data), 80);
        CSCSCardInfo cardInfo;
        HashMap<String, String> renderData;
        try {
            CSCSMetadata metadata = new CSCSMetadata();
            // The result is cast to CSCSCardInfo. If the parse or the cast fails, an
            // unable-to-generate error is shown and rendering never starts.
            cardInfo = (CSCSCardInfo) metadata.getCardInfo(result.cardData);
            renderData = metadata.getRenderData(result.cardData);
            // Adds a decoded string to the render data under app_name.
            renderData.put("app_name", LoaderGSR.decodeString(0));
        } catch (Exception ex) {
            showError(getString(R.string.unable_to_generate_card), ex);
            return;
        }
        // These entries are added only after parsing succeeds, and they join the card's own render
        // fields.
        renderData.put("displaymode", "carousel");
        CardRenderRoundingParams roundingParams = new CardRenderRoundingParams(12, Color.BLACK, null, new CardRenderRoundingBorder(Color.BLACK, 1));
        // The read method is fixed to QRCODE, and the render params carry the scheme identifier
        // taken from the card data.
        SmartcardClient.renderCard(getApplicationContext(), new DashboardCardRenderCallback(this, cardInfo, enumCardReadMethod.QRCODE, qrCodeString),
                new RenderCardTaskParams(result.cardData.scheme.identifier, renderData, roundingParams));
    }

    /**
     * A code that could not be checked online is kept as a pending swipe for the offline queue.
     */
    private void cacheOfflineRead(ReadCardByQRCodeTaskResult result, ReadCardByQRCodeTaskParams params) {
        // While the read is cached, the dialog shows the offline message.
        updateProgress(true, getString(R.string.unable_to_check_qr_offline), 90);
        CachedSwipe swipe = new CachedSwipe();
        // Member details are copied only when the server sent them; otherwise the name and number
        // keep whatever CachedSwipe starts with, and the offline screen receives those values.
        if (result.qrCodeMemberInfo != null) {
            swipe.cscsNumber = result.qrCodeMemberInfo.cscsNumber;
            swipe.fullName = result.qrCodeMemberInfo.fullName;
        }
        // The raw string and the read info come from the request params, so the cached row holds
        // what the read sent.
        swipe.qrString = params.qrCodeString;
        swipe.cardReadInfo = params.cardReadInfo;
        swipe.status = enumCachedSwipeStatus.PENDING;
        SwipeDatabase swipeDb = new SwipeDatabase(this);
        long id;
        swipeDb.open();
        try {
            id = swipeDb.insertCachedSwipe(swipe);
        } finally {
            swipeDb.close();
        }
        updateProgress(false, "", 100);
        // An insert id of zero or less means nothing was cached, and this is shown as the offline
        // error.
        if (id <= 0) {
            showError(getString(R.string.unable_to_check_qr_offline), null);
            return;
        }
        Intent intent = new Intent(this, QRCodeReadOfflineActivity.class);
        intent.putExtra("EXTENDED_OFFLINE_QRCODE_CARDHOLDER_FULL_NAME", swipe.fullName);
        intent.putExtra("EXTENDED_OFFLINE_QRCODE_REG_NO", swipe.cscsNumber);
        intent.putExtra("EXTENDED_OFFLINE_QRCODE_SCHEME_NAME", result.qrCodeMemberInfo != null ? result.qrCodeMemberInfo.scheme : null);
        startActivity(intent);
    }

    /**
     * Dismisses the dialog, reports the message with the exception as its cause when there is one,
     * and then shows the message to the user.
     */
    private void showError(String message, Exception ex) {
        updateProgress(false, "", 100);
        ErrorReporter.report(ex != null ? new Throwable(message, ex) : new Throwable(message));
        DialogHelper.showMessage(this, getString(R.string.error), message);
    }
}
