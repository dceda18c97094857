/*
 * Android screen that lists stored swipe records so the user can tick them and delete them.
 * onCreate opens a SwipeDatabase, sets the defaults (sort 0, filter 4) and starts LoadSwipesTask.
 * That task's background step calls loadSwipes, which sets the database's sort and selection
 * fields from sortIndex and filterIndex and then reads the records into the shared swipes list.
 * Its post step wraps that list in a new SwipeListAdapter. Menu items tick or untick every record,
 * change the filter or sort (each choice reloads), or ask for confirmation and run
 * DeleteSwipesTask, which removes each ticked record by row id and then closes the screen.
 */
package quaveria.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tasks.UpdateListRunnable;
import swipe.SwipeDatabase;
import swipe.SwipeListAdapter;
import swipe.SwipeRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DeleteSwipesActivity extends AppCompatActivity {
    /**
     * Background deletion: doInBackground ignores its varargs and walks the activity's swipes
     * field directly, so that list must not be replaced while the task runs.
     */
    protected class DeleteSwipesTask extends AsyncTask<ArrayList<SwipeRecord>, Integer, Integer> {
        protected Integer doInBackground(ArrayList<SwipeRecord>... variablesToProcess) {
            Integer deleted = 0;
            for (int i = 0; i < swipes.size(); i++) {
                SwipeRecord s = swipes.get(i);
                // checked is a Boolean, so testing for null first avoids an unboxing
                // NullPointerException; a record never ticked counts as not selected.
                if (s.checked != null && s.checked == true) {
                    database.deleteSwipe(s.rowId);
                    ++deleted;
                }
            }
            return deleted;
        }

        protected void onPostExecute(Integer result) {
            showProgress(false, "");
            // The screen closes after deletion whatever the count, so the list is never redrawn
            // here.
            finish();
        }

        protected void onPreExecute() {
            showProgress(true, getResources().getString(R.string.deleting_swipes));
        }

        protected void onProgressUpdate(Integer... progress) {

        }
    }

    protected class LoadSwipesTask extends AsyncTask<Integer, Integer, Integer> {
        protected Integer doInBackground(Integer... variablesToProcess) {
            // Runs off the UI thread; loadSwipes assigns swipes and posts its own UI work back
            // with runOnUiThread.
            DeleteSwipesActivity.loadSwipes(DeleteSwipesActivity.this);
            return 0;
        }

        protected void onPostExecute(Integer result) {
            // Built from swipes as loadSwipes left it, which is an empty list if the first read
            // failed.
            SwipeListAdapter adapter = new SwipeListAdapter(getBaseContext(), R.layout.swipe_listitem, swipes);
            setAdapterAndFitHeight(adapter);
            showProgress(false, "");
        }

        protected void onPreExecute() {
            showProgress(true, getResources().getString(R.string.loading_data));
        }

        protected void onProgressUpdate(Integer... progress) {
        }
    }

    /** SwipeRecord list */
    private ArrayList<SwipeRecord> swipes;
    /**
     * Indexes into sortOptions (0 to 5) and filterOptions (0 to 4); the same numbers select the
     * cases in loadSwipes.
     */
    private int sortIndex;
    private int filterIndex;
    private TextView emptyView;
    private ListView listView;
    private ProgressDialog progressDialog;
    private SwipeDatabase database;
    CharSequence[] filterOptions;
    CharSequence[] sortOptions;

    /**
     * Sizes the list view to show every row at once: each row is measured with an unspecified spec
     * and the heights are summed, then one divider is added between each pair of rows. Example: 3
     * rows of 100 px with a 2 px divider give 300 + 2 * 2 = 304 px.
     */
    private void setAdapterAndFitHeight(SwipeListAdapter adapter) {
        listView.setAdapter(adapter);

        // Get the list adapter from the list view
        ListAdapter myListAdapter = listView.getAdapter();
        // getAdapter returns what was just set, so this only returns early when a null adapter was
        // passed in.
        if (myListAdapter == null) {
            return;
        }
        //get listview height
        int totalHeight = 0;
        for (int i = 0; i < myListAdapter.getCount(); i++) {
            View listItem = myListAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        //set the listview height to fit all items
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        params.height = totalHeight + (dividerHeight * (myListAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Sets the positive and negative button text to the accent colour. Callers run it after show()
     * because the buttons exist only then; a dialog without one of them returns null, hence the
     * checks.
     */
    private void colourDialogButtons(Context context, AlertDialog dialog) {
        int level = Build.VERSION.SDK_INT;
        final int BUTTON_COLOR = context.getColor(R.color.colorAccent);
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
            b.setTextColor(BUTTON_COLOR);
        }
        b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (b != null) {
            b.setTextColor(BUTTON_COLOR);
        }
    }

    public static void showEmptyList(DeleteSwipesActivity dataList) {
        dataList.emptyView.setText(R.string.msg_card_list_empty);
    }

    /**
     * The dialog cannot be cancelled by back or outside taps; only OK closes it.
     */
    private void showErrorDialog(String title, String message) {
        /** Display a simple modal dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(DeleteSwipesActivity.this, R.style.GoCardaDialogTheme);

        builder.setMessage(message).setTitle(title).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        colourDialogButtons(getBaseContext(), alertDialog);
    }

    /**
     * Called on the LoadSwipesTask background thread. It sets the public sortColumn, sortOrder and
     * selection fields of the database before calling getSwipes.
     */
    static void loadSwipes(final DeleteSwipesActivity dataList) {

        /** Sort options */
        switch (dataList.sortIndex) {
            // The case order matches sortOptions in onCreate: 0 and 1 sort by time, newest or
            // oldest first; 2 and 3 by surname, A to Z or Z to A; 4 and 5 by expiryDate,
            // descending or ascending. An index outside 0 to 5 leaves the earlier values in place.
            case 0:
                dataList.database.sortColumn = "timeStamp";
                dataList.database.sortOrder = "DESC";
                break;
            case 1:
                dataList.database.sortColumn = "timeStamp";
                dataList.database.sortOrder = "ASC";
                break;
            case 2:
                dataList.database.sortColumn = "surname";
                dataList.database.sortOrder = "ASC";
                break;
            case 3:
                dataList.database.sortColumn = "surname";
                dataList.database.sortOrder = "DESC";
                break;
            case 4:
                dataList.database.sortColumn = "expiryDate";
                dataList.database.sortOrder = "DESC";
                break;
            case 5:
                dataList.database.sortColumn = "expiryDate";
                dataList.database.sortOrder = "ASC";
                break;
        }
        /** Filter options */
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Cases 0 to 3 keep only records older than a cutoff in the default time zone: one, three
        // or seven calendar days, or one month, before now. Case 4 clears the selection.
        switch (dataList.filterIndex) {
            case 0:
                calendar.add(Calendar.DATE, -1);
                Date date = calendar.getTime();
                // Compared in epoch milliseconds. Example: if now is N ms and no clock change
                // falls in the last day, the selection is timeStamp < N - 86400000.
                dataList.database.selection = "timeStamp < " + date.getTime();
                break;
            case 1:
                calendar.add(Calendar.DATE, -3);
                date = calendar.getTime();
                dataList.database.selection = "timeStamp < " + date.getTime();
                break;
            case 2:
                calendar.add(Calendar.DATE, -7);
                date = calendar.getTime();
                dataList.database.selection = "timeStamp < " + date.getTime();
                break;
            case 3:
                calendar.add(Calendar.MONTH, -1);
                date = calendar.getTime();
                dataList.database.selection = "timeStamp < " + date.getTime();
                break;
            case 4:
                dataList.database.selection = null;
                break;
        }
        try {
            /** Retrieve swipes */
            dataList.swipes = dataList.database.getSwipes();
            // Posted to the UI thread because this method runs on a background thread.
            dataList.runOnUiThread(new UpdateListRunnable(dataList));
        } catch (final Exception e) {
            // Like the list update, the error dialog is posted to the UI thread. A first load that
            // fails shows an empty list, since onPostExecute builds its adapter from swipes.
            if (dataList.swipes == null) {
                dataList.swipes = new ArrayList<SwipeRecord>();
            }
            // The error dialog is posted for the same reason as the list update, and
            // e.getMessage() may be null.
            dataList.runOnUiThread(new Runnable() {
                public void run() {
                    dataList.showErrorDialog(dataList.getResources().getString(R.string.error), e.getMessage());
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requests portrait orientation every time a configuration change is delivered to this
        // activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of both arrays must match the cases in loadSwipes, since the dialog positions
        // become filterIndex and sortIndex.
        filterOptions = new CharSequence[]{getResources().getString(R.string.filter_one_day), getResources().getString(R.string.filter_three_day), getResources().getString(R.string.filter_one_week), getResources().getString(R.string.filter_one_month), getResources().getString(R.string.all)};
        sortOptions = new CharSequence[]{getResources().getString(R.string.sort_time_newest), getResources().getString(R.string.sort_time_oldest), getResources().getString(R.string.sort_surname_asc), getResources().getString(R.string.sort_surname_desc), getResources().getString(R.string.sort_expiry_newest), getResources().getString(R.string.sort_expiry_oldest)};
        try {
            // The datalist layout also holds cached-read views, which are hidden here; each lookup
            // is null-checked so a layout without that view still loads.
            setContentView(R.layout.datalist);
            /** Make certain we don't see these */
            TextView cachedReadsTitle = (TextView) this.findViewById(R.id.cachedReadsTitle);
            if (cachedReadsTitle != null) {
                cachedReadsTitle.setVisibility(View.GONE);
            }
            TextView completedReadsTitle = (TextView) this.findViewById(R.id.completedReadsTitle);
            if (completedReadsTitle != null) {
                completedReadsTitle.setVisibility(View.GONE);
            }
            ListView listCacheSwipes = (ListView) findViewById(R.id.listCacheSwipes);
            if (listCacheSwipes != null) {
                listCacheSwipes.setVisibility(View.GONE);
            }
            // Defaults are newest first and no filter; they must be set before the load task reads
            // them.
            sortIndex = 0;
            filterIndex = 4;
            database = new SwipeDatabase(this);
            // Opened before the load task starts, since loadSwipes and DeleteSwipesTask both use
            // this database.
            database.open();
            listView = (ListView) findViewById(android.R.id.list);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            emptyView = (TextView) findViewById(R.id.empty_card_read_list);
            listView.setEmptyView(emptyView);
            LoadSwipesTask loadSwipesTask = new LoadSwipesTask();
            // Loads asynchronously: swipes stays null until loadSwipes assigns it, and the menu
            // handlers that loop over swipes depend on that.
            loadSwipesTask.execute(0);
        } catch (Exception e) {
            // Any failure in the setup above shows an error dialog instead of ending the activity.
            showErrorDialog(getResources().getString(R.string.error), e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /** Inflate the menu; this adds items to the action bar if it is present. */
        getMenuInflater().inflate(R.menu.deleteswipesmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.optOptions:
                // Reports RESULT_OK and closes this screen before opening settings, so back from
                // settings does not return here.
                setResult(RESULT_OK);
                finish();
                Intent iOptions = new Intent(this, SettingsActivity.class);
                startActivity(iOptions);
                return true;
            case R.id.optCheckAll:
                // Marks every record, then builds a fresh adapter so each row redraws with its new
                // state and the height is measured again.
                for (int i = 0; i < swipes.size(); ++i) {
                    swipes.get(i).checked = true;
                }
                SwipeListAdapter adapter = new SwipeListAdapter(this, R.layout.swipe_listitem, swipes);
                setAdapterAndFitHeight(adapter);
                return true;
            case R.id.optUnCheckAll:
                for (int i = 0; i < swipes.size(); ++i) {
                    swipes.get(i).checked = false;
                }
                adapter = new SwipeListAdapter(this, R.layout.swipe_listitem, swipes);
                setAdapterAndFitHeight(adapter);
                return true;
            case R.id.optFilter:
                AlertDialog.Builder builder = new AlertDialog.Builder(DeleteSwipesActivity.this, R.style.GoCardaDialogTheme);
                builder.setTitle(getResources().getString(R.string.filter_by));
                // Opens with the current choice selected; picking an item stores it, reloads
                // through LoadSwipesTask and closes the dialog.
                builder.setSingleChoiceItems(filterOptions, filterIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        filterIndex = item;
                        LoadSwipesTask loadSwipesTask = new LoadSwipesTask();
                        loadSwipesTask.execute(0);
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                colourDialogButtons(getBaseContext(), alertDialog);
                return true;
            case R.id.optSort:
                builder = new AlertDialog.Builder(DeleteSwipesActivity.this, R.style.GoCardaDialogTheme);
                builder.setTitle(getResources().getString(R.string.sort));
                // Works like the filter dialog but sets sortIndex.
                builder.setSingleChoiceItems(sortOptions, sortIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        sortIndex = item;
                        LoadSwipesTask loadSwipesTask = new LoadSwipesTask();
                        loadSwipesTask.execute(0);
                        dialog.cancel();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                colourDialogButtons(getBaseContext(), alertDialog);

                return true;
            case R.id.optDelete:
                // One listener serves both buttons; only the positive button starts the deletion,
                // and the negative button simply closes the dialog.
                DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            deleteChecked();
                        }
                    }
                };
                builder = new AlertDialog.Builder(DeleteSwipesActivity.this, R.style.GoCardaDialogTheme);
                builder.setMessage(getResources().getString(R.string.this_will_delete_swipes)).setPositiveButton(getResources().getString(R.string.yes), deleteListener).setNegativeButton(getResources().getString(R.string.no), deleteListener);
                alertDialog = builder.create();
                alertDialog.show();
                colourDialogButtons(getBaseContext(), alertDialog);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void deleteChecked() {
        DeleteSwipesTask deleteTask = new DeleteSwipesTask();
        // Passes swipes as the task argument, though the task reads the field itself.
        deleteTask.execute(swipes);
    }

    /**
     * Shows an indeterminate dialog with an empty title. Hiding dismisses only the most recently
     * shown dialog, because each show replaces the stored reference.
     */
    public void showProgress(boolean show, String message) {
        if (show) {
            progressDialog = ProgressDialog.show(this, "", message, true);
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
