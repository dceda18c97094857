/*
 * SwipesListActivity lists completed swipe records and cached offline reads from a SwipeDatabase
 * opened in onCreate and closed in onDestroy. Loading runs on an AsyncTask that applies the chosen
 * sort and filter indexes to the database, then builds fresh adapters on the UI thread and sizes
 * each list to its rows. Export goes from a storage permission check, to an optional consent
 * dialog, to a format dialog, then shares a written file through FileProvider. Tapping a cached
 * read either offers to delete a rejected one or resubmits it as a background job, guarded by
 * OfflineQueue's lock. A local broadcast receiver, registered for the activity's whole life,
 * releases that lock when this activity's job completes, reports failures and reloads.
 */
package quaveria.reader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapters.CachedSwipeListAdapter;
import app.adapters.SwipeListAdapter;
import quaveria.backgroundservices.SubmitOfflineQRCodeReadTask;
import quaveria.enums.enumCachedSwipeStatus;
import quaveria.enums.enumOfflineProcessingResult;
import swipe.CachedSwipe;
import swipe.SwipeDatabase;
import swipe.SwipeRecord;
import app.errors.ErrorReporter;
import offline.OfflineQueue;
import offline.UpdateListRunnable;
import app.card.AppUtils;
import app.card.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;

public class SwipesListActivity extends AppCompatActivity {

    /**
     * Both adapters are replaced with new instances on every successful load in showData.
     */
    SwipeListAdapter listAdapter;
    CachedSwipeListAdapter cachedAdapter;
    private TextView emptyMessage;
    private ListView swipeListView;
    private ListView cachedListView;
    private TextView cachedTitle;
    private TextView completedTitle;
    /**
     * sortOrder indexes sortLabels (0 to 5) and filterPeriod indexes filterLabels (0 to 4, where 4
     * means all dates). loadData turns each index into database query settings.
     */
    private int sortOrder;
    private int filterPeriod;
    /**
     * These are written by loadData on the background thread and read by showData,
     * refreshEmptyState and the click handlers.
     */
    private ArrayList<SwipeRecord> swipes;
    private ArrayList<CachedSwipe> cachedSwipes;
    private SwipeDatabase database;

    CharSequence[] sortLabels;
    CharSequence[] filterLabels;

    public static final int NONE = 0;

    /**
     * Sent with each resubmit job and compared with the caller id in the completion broadcast.
     * Broadcasts carrying any other id still refresh the list, but neither release the lock nor
     * show toasts here.
     */
    private int callerId = 200; // simply a unique number used to identify the a) sender and b) the queue-processor (so we keep offline processing in step)

    /**
     * Kept in a field so the same instance can be passed to unregisterReceiver in onDestroy.
     */
    OfflineReadReceiver receiver = new OfflineReadReceiver();
    /** True from a resubmit taking OfflineQueue's lock until its completion releases it. */
    private boolean resubmitPending;

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of both label arrays must match the index cases in loadData. For example, the
        // fifth filter label, "all", is filterPeriod 4.
        filterLabels = new CharSequence[]{getResources().getString(R.string.today),
                getResources().getString(R.string.last_three_days),
                getResources().getString(R.string.last_week),
                getResources().getString(R.string.last_month), getResources().getString(R.string.all)};
        sortLabels = new CharSequence[]{getResources().getString(R.string.swipe_time),
                getResources().getString(R.string.swipe_time_oldest),
                getResources().getString(R.string.surname_asc),
                getResources().getString(R.string.surname_desc),
                getResources().getString(R.string.expiry_latest),
                getResources().getString(R.string.expiry_earliest)};

        // Any exception during layout or database setup is shown in an error dialog and onCreate
        // carries on, so the receiver below is registered either way.
        try {
            setContentView(R.layout.datalist);

            // Starts with newest swipe first and no date filter.
            sortOrder = 0;
            filterPeriod = 4;

            Timber.d("Opening _dc");
            database = new SwipeDatabase(this);
            database.open();

            swipeListView = findViewById(android.R.id.list);
            swipeListView.setClickable(true);
            swipeListView.setOnItemClickListener(new SwipesListItemClickListener(this, 0));

            emptyMessage = findViewById(R.id.empty_card_read_list);
            // The ListView shows emptyMessage in place of rows whenever its adapter has no items.
            swipeListView.setEmptyView(emptyMessage);

            cachedListView = findViewById(R.id.listCacheSwipes);
            cachedListView.setClickable(true);
            cachedListView.setOnItemClickListener(new SwipesListItemClickListener(this, 1));

            cachedTitle = findViewById(R.id.cachedReadsTitle);
            completedTitle = findViewById(R.id.completedReadsTitle);
        } catch (Exception ex) {
            showError(getResources().getString(R.string.error), ex.getMessage());
        }

        // wire up the receiver
        Timber.tag("CACHE").d("registered receiver");
        // Registered here and removed in onDestroy, so a resubmit that ends while another screen
        // is shown still releases OfflineQueue.
        IntentFilter filter = new IntentFilter("BROADCAST_ACTION_OFFLINE_QRCODE_TASK_COMPLETED");

        // The action string must match the one switched on in OfflineReadReceiver.onReceive, or
        // completions are never seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Timber.d("onCreate complete");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.listswipesmenu, menu);

        // swipes is still null before the first load finishes. refreshEmptyState calls
        // invalidateOptionsMenu, which makes this method run again and re-decide the export item
        // once data exists.
        if (swipes == null || swipes.size() == 0) {
            MenuItem exportItem = menu.findItem(R.id.optExport);
            exportItem.setVisible(false);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        Timber.tag("CACHE").d("Unregistered receiver");
        // A resubmit still running can no longer report back here, so its lock is released now.
        if (resubmitPending) {
            OfflineQueue.release();
        }

        // Uses the same class lock as the static synchronized loadData, so the database is never
        // closed while a load is querying it. Any later load then sees null and returns false.
        synchronized (SwipesListActivity.class) {
            if (database != null) {
                try {
                    Timber.d("Closing _dc...");
                    // If close throws, the exception is swallowed and database keeps its
                    // reference.
                    database.close();
                    database = null;
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processedOk = true;

        switch (item.getItemId()) {
            case R.id.optDelete:
                // Opens the delete screen; onResume reloads the lists when this screen returns.
                setResult(RESULT_OK);
                Intent delIntent = new Intent(this, DeleteSwipesActivity.class);
                startActivity(delIntent);
                break;
            case R.id.optExport:
                boolean writePermissionGranted = false;
                // Without the permission, a request is made with code 43 and export continues in
                // onRequestPermissionsResult. With it, export starts immediately.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 43);
                else
                    writePermissionGranted = true;

                if (writePermissionGranted)
                    checkConsentAndExport();

                break;
            case R.id.optFilter:
                AlertDialog.Builder filterBuilder = new AlertDialog.Builder(this, R.style.GoCardaDialogTheme);
                filterBuilder.setTitle(getResources().getString(R.string.filter_by));
                // The current filterPeriod is pre-selected, so the dialog opens showing the active
                // filter.
                filterBuilder.setSingleChoiceItems(filterLabels, filterPeriod,
                        new SwipesListDialogListener(this, 1));

                AlertDialog filterAlert = filterBuilder.create();
                filterAlert.show();
                // Styling happens after show() because AlertDialog creates its buttons only when
                // shown; getButton returns null before then.
                styleDialogButtons(getBaseContext(), filterAlert);

                break;
            case R.id.optOptions:
                // This activity finishes before Settings starts, so the list is not left on the
                // back stack.
                setResult(RESULT_OK);
                finish();
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                break;
            case R.id.optSort:
                AlertDialog.Builder sortBuilder = new AlertDialog.Builder(this, R.style.GoCardaDialogTheme);
                sortBuilder.setTitle(getResources().getString(R.string.sort));
                sortBuilder.setSingleChoiceItems(this.sortLabels, this.sortOrder,
                        new SwipesListDialogListener(this, 0));

                AlertDialog sortAlert = sortBuilder.create();
                sortAlert.show();
                styleDialogButtons(getBaseContext(), sortAlert);

                break;
            case android.R.id.home:
                finish();
                break;
            default:
                // Unhandled items fall to the superclass, and its return value becomes this
                // method's result.
                processedOk = super.onOptionsItemSelected(item);
                break;
        }

        return processedOk;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 43 is the request code used by the export menu item. An empty grantResults, as when
            // the request is interrupted, is treated as a denial.
            case 43:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    checkConsentAndExport();
                else
                    Toast.makeText(this, getResources().getString(R.string.cannot_export_without_permission),
                            Toast.LENGTH_LONG).show();

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.d("onResume started");
        // Reloading on every resume makes changes made on other screens, such as deletions, show
        // up here.
        this.loadSwipes();
    }

    private void loadSwipes() {
        if (!AppUtils.isActivityAlive(this)) return;

        LoadDataTask task = new LoadDataTask();
        // NONE is passed only because execute needs an argument; doInBackground ignores its
        // parameters.
        task.execute(NONE);
    }

    /**
     * Gives the ListView a fixed height that fits every row at once. Each row is built and
     * measured with unspecified specs (0, 0), and its measured height is summed.
     */
    public static void setListHeightToContent(ListView list) {
        ListAdapter listAdapter = list.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, list);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        int height = list.getDividerHeight();
        // Height is the rows' total plus one divider between each pair of rows plus 30 pixels. For
        // example, 3 rows of 100 px with 2 px dividers gives 300 + 2*2 + 30 = 334.
        params.height = totalHeight + (height * (listAdapter.getCount() - 1)+30);
        list.setLayoutParams(params);
    }

    private void exportFile(String type) {
        try {
            Calendar fileTimestamp = Calendar.getInstance();
            // The timestamp pattern makes each export's file name distinct down to the second.
            String dateString = android.text.format.DateFormat.format("yyyyMMdd_HHmmss", fileTimestamp).toString();
            File exportFile = null;

            if (type.equals("application/xml")) {
                exportFile = database.exportSwipes(getBaseContext().getExternalCacheDir(), dateString, "xml");
            } else if (type.equals("application/csv")) {
                exportFile = database.exportSwipes(getBaseContext().getExternalCacheDir(), dateString, "csv");
            }

            // The authority must match a FileProvider declared for the app. The content URI lets
            // the chosen app read the file from the external cache directory.
            Uri fileUri = FileProvider.getUriForFile(getBaseContext(), "quaveria.reader.provider", exportFile);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType(type);
            startActivity(Intent.createChooser(shareIntent, "GoSmart export"));
        } catch (Exception ex) {
            // Any failure while writing, building the URI or starting the chooser is logged and
            // shown as an error dialog.
            Timber.d("Data sharing error", ex);
            showError(getResources().getString(R.string.error), ex.getMessage());
        }
    }

    private void showError(String title, String message) {
        if (!AppUtils.isActivityAlive(this)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.GoCardaDialogTheme);
        // Not cancelable, so only the OK button closes the dialog.
        builder.setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        DialogButtonListener.SWIPES_CANCEL_DEFAULT);

        AlertDialog alert = builder.create();
        alert.show();
        styleDialogButtons(this.getBaseContext(), alert);
    }

    private void showExportFormatDialog() {
        // These labels are also the keys matched in onExportFormatSelected, so renaming one needs
        // the same change there.
        final CharSequence[] formats = {"XML", "CSV"};

        AlertDialog.Builder exportFormatBuilder = new AlertDialog.Builder(this, R.style.GoCardaDialogTheme);
        exportFormatBuilder.setTitle(getResources().getString(R.string.select_export_format));
        // This overload gives DialogClickListener type 5, whose default branch calls
        // onExportFormatSelected with the tapped index.
        exportFormatBuilder.setItems(formats, new DialogClickListener(this, formats));

        AlertDialog exportFormatAlert = exportFormatBuilder.create();
        exportFormatAlert.show();
        styleDialogButtons(this.getBaseContext(), exportFormatAlert);
    }

    private void checkConsentAndExport() {
        // While the setting is on, a consent dialog with a "do not ask again" checkbox is shown.
        // OK goes through DialogClickListener type 3 to onExportConsentConfirmed, which may turn
        // the setting off and then opens the format dialog. Cancel just dismisses.
        boolean needExportConsent = AppSettings.getPromptExportPermissionConfirmation(this);
        if (needExportConsent) {
            View checkboxView = View.inflate(this, R.layout.dialog_check_box_addon, null);
            CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.do_not_ask_again_checkbox);

            DialogHelper.showConfirmDialog(this,
                    getResources().getString(R.string.consent_required),
                    getResources().getString(R.string.confirm_consent_for_share),
                    getResources().getString(R.string.cancel), DialogButtonListener.SWIPES_DISMISS,
                    getResources().getString(R.string.ok), new DialogClickListener(this, checkBox),
                    checkboxView);
        }
        else {
            showExportFormatDialog();
        }
    }

    private void styleDialogButtons(Context context, AlertDialog alert) {
        int colourId;

        colourId = context.getColor(R.color.colorAccent);

        // Dialogs without a given button, such as the single-choice sort and filter dialogs,
        // return null here, so each button is null-checked.
        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) button.setTextColor(colourId);

        button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) button.setTextColor(colourId);
    }

    /**
     * Runs loadData off the UI thread, then passes its result to showData on the UI thread.
     */
    protected class LoadDataTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return loadData(SwipesListActivity.this);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showData(SwipesListActivity.this, result);
        }
    }

    /**
     * The class-level lock makes overlapping loads run one at a time, for example a sort chosen
     * just after a filter. Returns false only when the database is closed. A failed query is
     * reported and still returns true, so showData then works with whatever the lists already
     * hold.
     */
    static synchronized Boolean loadData(SwipesListActivity activity) {
        Timber.d(String.format("LoadData...dc is [%s]", ((activity.database == null) ? "NULL" : "NOT null")));

        if (activity.database == null) return false;

        // Sets fields on the shared database object that getSwipes reads. An index outside 0 to 5
        // leaves the previous column and direction in place.
        switch (activity.sortOrder) {
            case 0: // swipe time
                activity.database.sortColumn = "timeStamp";
                activity.database.sortOrder = "DESC";
                break;
            case 1:
                activity.database.sortColumn = "timeStamp";
                activity.database.sortOrder = "ASC";
                break;
            case 2:
                activity.database.sortColumn = "surname";
                activity.database.sortOrder = "ASC";
                break;
            case 3:
                activity.database.sortColumn = "surname";
                activity.database.sortOrder = "DESC";
                break;
            case 4:
                activity.database.sortColumn = "expiryDate";
                activity.database.sortOrder = "DESC";
                break;
            case 5:
                activity.database.sortColumn = "expiryDate";
                activity.database.sortOrder = "ASC";
                break;
        }

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        // Each filter keeps rows whose timeStamp, in epoch milliseconds, is after a cutoff.
        switch (activity.filterPeriod) {
            // Seconds and milliseconds are cleared on the calendar, then hours and minutes on the
            // Date, giving local midnight of the current day. For example, 15:45:30.250 becomes
            // 00:00:00.000.
            case 0: // current day
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                Date today = cal.getTime();
                today.setHours(0);
                today.setMinutes(0);
                activity.database.selection =
                        "timeStamp > " +
                                String.valueOf(today.getTime());
                break;
            case 1: // last three days
                // These cutoffs are rolling windows ending now, not day boundaries. For example,
                // at 15:00 three days back keeps rows after 15:00 three days earlier.
                cal.add(Calendar.DAY_OF_MONTH, -3);
                activity.database.selection =
                        "timeStamp > " +
                                String.valueOf(cal.getTime().getTime());
                break;
            case 2: // last week
                cal.add(Calendar.DAY_OF_MONTH, -7);
                activity.database.selection =
                        "timeStamp > " +
                                String.valueOf(cal.getTime().getTime());
                break;
            case 3: // last month
                // Goes back one calendar month, so the window length follows the length of the
                // previous month.
                cal.add(Calendar.MONTH, -1);
                activity.database.selection =
                        "timeStamp > " +
                                String.valueOf(cal.getTime().getTime());
                break;
            case 4: // all
                activity.database.selection = null;
                break;
        }

        try {
            activity.swipes = activity.database.getSwipes();
            activity.cachedSwipes = activity.database.getCachedSwipes(null);
            activity.runOnUiThread(new UpdateListRunnable(activity));
        } catch (Exception ex) {
            ErrorReporter.report(new Throwable("Error loading data for swipe list. See inner exception.", ex));
        }

        // Reached after a caught exception as well, so a failed query does not stop showData.
        return true;
    }

    static void showData(SwipesListActivity activity, Boolean res) {
        if (!AppUtils.isActivityAlive(activity)) return;

        // A null or false result (database already closed) leaves the current lists and adapters
        // untouched.
        if (res != null && res) {
            activity.listAdapter = new SwipeListAdapter(activity.getBaseContext(),
                    R.layout.swipe_listitem, activity.swipes);

            activity.cachedAdapter = new CachedSwipeListAdapter(activity.getBaseContext(),
                    R.layout.swipe_listitem_cached, activity.cachedSwipes);

            activity.swipeListView.setAdapter(activity.listAdapter);
            // Heights are recomputed after each setAdapter, because the row count changes with
            // every load.
            setListHeightToContent(activity.swipeListView);
            activity.cachedListView.setAdapter(activity.cachedAdapter);
            setListHeightToContent(activity.cachedListView);

            activity.listAdapter.notifyDataSetChanged();
            activity.cachedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs cachedSwipes loaded first. With no cached reads, the cached list and both section
     * titles are hidden, so the completed-reads title appears only alongside the cached section.
     */
    public static void refreshEmptyState(SwipesListActivity activity) {
        if (activity.cachedSwipes.size() == 0) {
            activity.cachedListView.setVisibility(View.GONE);
            activity.cachedTitle.setVisibility(View.GONE);
            activity.completedTitle.setVisibility(View.GONE);
        } else {
            activity.cachedListView.setVisibility(View.VISIBLE);
            activity.cachedTitle.setVisibility(View.VISIBLE);
            activity.completedTitle.setVisibility(View.VISIBLE);
        }

        activity.emptyMessage.setText("No card reads found");

        // Makes onCreateOptionsMenu run again, which shows or hides export based on the current
        // swipes list.
        activity.invalidateOptionsMenu(); // removes the 'Export data' entry
    }

    /**
     * Reached through DialogClickListener type 4 from the rejected-read dialog. A failed delete is
     * reported and the row stays, but the dialog is cancelled either way.
     */
    public static void deleteRejectedSwipe(SwipesListActivity activity, CachedSwipe swipeToDelete, DialogInterface dialog, int id) {
        try {
            activity.database.deleteCachedSwipe(swipeToDelete.id);
            activity.loadSwipes();
        } catch (Exception ex) {
            ErrorReporter.report(new Throwable("Error deleting a rejected card read from the local db. Item will persist in the list. See inner exception for more info.", ex));
        }
        dialog.cancel();
    }

    /**
     * position here indexes swipes, the completed list. The record is marked read before the
     * detail screen opens; any failure shows an error dialog with an empty title.
     */
    public static void onCachedItemClick(SwipesListActivity activity, AdapterView<?> parent, View view, int position, long id) {

        final long rowId = activity.swipes.get(position).rowId;
        try {
            activity.database.markSwipeRead(rowId);
            Intent intent = new Intent(activity, DisplayCardMainTabActivity.class);
            intent.putExtra("cardID", rowId);
            intent.putExtra("fromCardRead", false);
            intent.putExtra("offlineRead", true);
            intent.putExtra("EXTRA_CARD_FROM_HISTORY", true);
            activity.startActivity(intent);
        } catch (Exception ex) {
            activity.showError("", ex.getMessage());
        }
    }

    /**
     * A ticked box turns off future consent prompts. The consent dialog is dismissed before the
     * format dialog is shown.
     */
    public static void onExportConsentConfirmed(SwipesListActivity parentActivity, CheckBox consentCheckbox, DialogInterface dialog, int id) {
        boolean confirm = consentCheckbox.isChecked();
        if (confirm) {
            AppSettings.setPromptExportPermissionConfirmation(parentActivity, false);
        }

        dialog.dismiss();
        parentActivity.showExportFormatDialog();
    }

    /**
     * which is the index into sortLabels. Single-choice dialogs stay open after a selection, so
     * cancel closes it once the reload has started.
     */
    public static void onSortSelected(SwipesListActivity activity, DialogInterface dialog, int which) {
        activity.sortOrder = which;
        LoadDataTask task = activity.new LoadDataTask();
        task.execute(NONE);
        dialog.cancel();
    }

    /**
     * which is the index into filterLabels; the dialog is closed the same way as for sort.
     */
    public static void onFilterSelected(SwipesListActivity activity, DialogInterface dialog, int which) {
        activity.filterPeriod = which;
        LoadDataTask task = activity.new LoadDataTask();
        task.execute(NONE);
        dialog.cancel();
    }

    /**
     * Matches the tapped label exactly. A label matching neither string does nothing.
     */
    public static void onExportFormatSelected(SwipesListActivity activity, CharSequence[] formats, DialogInterface dialog, int which) {
        if (formats[which].toString().equals("XML")) {
            activity.exportFile("application/xml");
        } else if (formats[which].toString().equals("CSV")) {
            activity.exportFile("application/csv");
        }
    }

    /**
     * position indexes cachedSwipes. Rejected reads can only be removed. Others are resubmitted
     * only while online and while OfflineQueue's lock is free (the job then holds it), so one job
     * runs at a time.
     */
    public static void onSwipeItemClick(SwipesListActivity activity, AdapterView<?> parent, View view, int position, long id) {

        // position indexes cachedSwipes, so this list must be the one bound to the tapped view.
        CachedSwipe clickedItem = activity.cachedSwipes.get(position);
        if (clickedItem != null) {
            // A rejected read gets a dialog whose remove button deletes it through
            // DialogClickListener type 4. The OK button just closes it.
            if (clickedItem.status == enumCachedSwipeStatus.REJECTED) {
                String buttonLabel = activity.getResources().getString(R.string.remove_from_list);

                DialogHelper.showConfirmDialog(activity, activity.getResources().getString(R.string.read_rejected),
                        activity.getResources().getString(R.string.card_refused_reason, clickedItem.statusMessage, buttonLabel), buttonLabel,
                        new DialogClickListener(activity, clickedItem), activity.getResources().getString(R.string.ok),
                        DialogButtonListener.SWIPES_CANCEL, null);
            } else if (!AppUtils.isNetworkConnected(activity)) {
                // perform checks before allowing resubmit
                DialogHelper.showToast(activity, activity.getResources().getString(R.string.unable_to_check_qr_offline), true);
            } else if (!OfflineQueue.tryLock()) {
                // something's occurring in the background
                DialogHelper.showToast(activity, activity.getResources().getString(R.string.verifying_pending_reads), true);
            } else {

                // initiate the task
                ProgressBar progress = view.findViewById(R.id.offlineSwipeSpinner);
                // The spinner is shown on the tapped row; the reload after completion rebuilds the
                // list adapters.
                progress.setVisibility(View.VISIBLE);

                long swipeId = clickedItem.id;
                // Set before enqueuing, so onDestroy frees the lock if the activity goes away
                // before the completion broadcast arrives.
                activity.resubmitPending = true;

                Intent worker = new Intent(activity, SubmitOfflineQRCodeReadTask.class);
                worker.putExtra("EXTENDED_OFFLINE_QRCODE_SWIPE_ID", swipeId);
                // The receiver reads this caller id back from the completion broadcast to
                // recognise its own job.
                worker.putExtra("EXTENDED_OFFLINE_QRCODE_CALLER_ID", activity.callerId);

                // submit
                JobIntentService.enqueueWork(activity, SubmitOfflineQRCodeReadTask.class, 1660, worker);

                // Note that _we're_ not responsible for tracking individual tasks - the background
                // process does that so we will just register a local receiver
            } // not rejected?
        } // clicked item != null

    }

    /**
     * Handles job-completion broadcasts while the activity exists. It frees the lock for this
     * activity's own jobs, toasts failures only for those, and reloads the lists after every
     * completion, whoever sent it.
     */
    private class OfflineReadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Timber.tag("BKG").d("Received broadcast %s", action);

            assert action != null; // shouldn't happen
            switch (action) {
                case "BROADCAST_ACTION_OFFLINE_QRCODE_TASK_COMPLETED": {

                    // Defaults to 0 when the extra is missing, which never equals this activity's
                    // callerId of 200.
                    int callerId = intent.getIntExtra("EXTENDED_OFFLINE_QRCODE_CALLER_ID", 0);
                    // -1 when absent, which routes to the processing-result branch below.
                    int reply = intent.getIntExtra("EXTENDED_OFFLINE_QRCODE_RESULT", -1);

                    // The lock is freed before the result is examined, so a new resubmit can start
                    // whatever the outcome.
                    if (callerId == SwipesListActivity.this.callerId) {
                        resubmitPending = false;
                        OfflineQueue.release();
                    }

                    if (reply >= 0) {

                        // reply is used as an enum ordinal; a value past the last constant makes
                        // values() indexing throw.
                        enumQRCodeReadResult qrCodeResult = enumQRCodeReadResult.values()[reply];

                        // Only these four results produce a toast, and only for this activity's
                        // own job; any other result stays silent.
                        switch (qrCodeResult) {
                            case SERVICE_ERROR:
                            case RETRY_LATER:
                            case TIMEOUT:
                            case OFFLINE:

                                if (callerId == SwipesListActivity.this.callerId) {
                                    DialogHelper.showToast(SwipesListActivity.this, getResources().getString(R.string.not_possible_to_read_qr), false);
                                }
                                break;
                        }
                    } else {

                        if (callerId == SwipesListActivity.this.callerId) {

                            // A missing extra defaults to ERROR, so a broadcast with neither
                            // result extra still shows the failure toast.
                            int processingResult = intent.getIntExtra("EXTENDED_OFFLINE_QRCODE_PROCESSING_RESULT", enumOfflineProcessingResult.ERROR.ordinal());

                            if (processingResult == enumOfflineProcessingResult.ERROR.ordinal()) {
                                DialogHelper.showToast(SwipesListActivity.this, getResources().getString(R.string.not_possible_to_read_qr), false);
                            }
                        }
                    }

                    // refresh list
                    SwipesListActivity.this.loadSwipes();

                    break;
                } // switch case
            } // switch
        } // onReceive
    } // class

}
