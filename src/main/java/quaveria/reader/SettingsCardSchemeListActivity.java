/*
 * Lists the SDK's card schemes and, when any exist, its integrations. Each item is wrapped as a
 * SchemeInfo2 and shown in a ListView sized to its full content. loadSchemeList fills both lists
 * and the last-sync line, or starts SDK initialisation if no scheme list exists yet. Tapping a row
 * serialises that item to JSON and opens SettingsCardSchemeDetailsActivity with it. The refresh
 * menu item shows a progress bar and asks the SDK to update the scheme config, while
 * onSyncFinished hides the bar, reloads the lists after a success and reports the outcome in a
 * toast.
 */
package quaveria.reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.AppInfoSchemeAdapter;
import app.card.AppUtils;
import app.card.DialogHelper;
import app.card.FileUtils;
import app.smartcard.SchemeInfo2;

import quaveria.global.AppMain;

import java.util.ArrayList;
import java.util.Date;

import com.google.gson.Gson;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKSchemeList;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

/***
 * Lists the card schemes and integrations known to the smartcard SDK.
 */
public class SettingsCardSchemeListActivity extends AppCompatActivity
{
    public static final int DEFAULT_INT = 0x0;

    private TextView lastSyncView;

    LinearLayout integrationsContainer;
    ProgressBar progressBar;

    ListView schemesListView;
    ListView integrationsListView;


    /**
     * Does nothing once the activity is no longer alive, so a late result does not touch its
     * views. The list is reloaded only on success, and before the toast appears.
     */
    static void onSyncFinished(SettingsCardSchemeListActivity context, SmartcardClientResult result)
    {
        if (AppUtils.isActivityAlive(context))
        {
            if (result != null && result.isSuccess())
                context.loadSchemeList();

            // This default covers a null result and any failure other than OFFLINE. A success
            // replaces it with sync_complete, and an OFFLINE error replaces it with a fixed
            // English message.
            String messageText = context.getString(R.string.sync_incomplete);

            if (result != null)
            {
                if (result.isSuccess())
                    messageText = context.getString(R.string.sync_complete);
                else
                {
                    SmartcardClientError error = result.getError();
                    if (error != null && error.getSmartcardClientErrorType() != null)
                    {
                        if (error.getSmartcardClientErrorType() == enumSmartcardClientErrorType.OFFLINE)
                            messageText = "Device is offline - unable to sync";
                    }
                }
            }

            // The bar is hidden on every outcome, including failure.
            context.progressBar.setVisibility(View.GONE);
            DialogHelper.showToast(context, messageText, false);
        }
    }


    @SuppressLint("DefaultLocale")
    private void loadSchemeList()
    {
        Timber.d("get scheme list started...");
        SDKSchemeList schemeList = SmartcardClient.getSchemeList();
        Timber.d("get scheme list done");

        // With no list yet, the SDK is initialised with this activity's callback, and both lists
        // and the last-sync line stay unfilled.
        if (schemeList == null)
        {
            SmartcardClient.init(getApplicationContext(), new SettingsCardSchemeListInitCallback(this), AppMain.createInitParams(getApplicationContext()), AppMain.getPlatformHeaders());
        }
        else
        {
            // A single library-wide count is copied into every scheme, so all schemes show the
            // same second figure in their render counts.
            long imageLibraryCount = schemeList.getImageLibraryCount();

            // Schemes
            ArrayList<SchemeInfo2> schemes = new ArrayList<SchemeInfo2>();
            for (SchemeInfo schemeInfo : schemeList.getSchemeInfoList())
            {
                schemes.add(new SchemeInfo2(schemeInfo.getSchemeId(), schemeInfo.getSchemeName(), schemeInfo.getSchemeShortName(), schemeInfo.getLogoThumbnail(),
                        schemeInfo.getLogo(), schemeInfo.getDescription(), schemeInfo.getSupportNumber(), schemeInfo.getLastServerUpdatedDateUTC(), schemeInfo.getLastSyncErrorCode(),
                        schemeInfo.getRenderItemCount(), imageLibraryCount));
            }

            ArrayAdapter<SchemeInfo2> schemeArrayAdapter = new AppInfoSchemeAdapter(this, R.layout.app_info_scheme_list_item, schemes);
            schemesListView.setAdapter(schemeArrayAdapter);
            // The height is set after the adapter, so the measurement sees the new items.
            setListViewHeightToContent(schemesListView);
            schemeArrayAdapter.notifyDataSetChanged();


            // Integrations
            if (schemeList.getIntegrationInfoList() != null && schemeList.getIntegrationInfoList().size() > 0)
            {
                ArrayList<SchemeInfo2> integrations = new ArrayList<SchemeInfo2>();
                for (IntegrationInfo integrationInfo : schemeList.getIntegrationInfoList())
                {
                    // Integrations use the shorter SchemeInfo2 constructor, which has no short
                    // name, render count or library count argument.
                    integrations.add(new SchemeInfo2(integrationInfo.getIntegrationId(), integrationInfo.getIntegrationName(), integrationInfo.getLogoThumbnail(), integrationInfo.getLogo(),
                            integrationInfo.getDescription(),integrationInfo.getSupportNumber(),integrationInfo.getLastServerUpdatedDateUTC(), integrationInfo.getLastSyncErrorCode()));
                }

                ArrayAdapter<SchemeInfo2> integrationArrayAdapter = new AppInfoSchemeAdapter(this, R.layout.app_info_scheme_list_item, integrations);
                integrationsContainer.setVisibility(View.VISIBLE);
                integrationsListView.setAdapter(integrationArrayAdapter);
                setListViewHeightToContent(integrationsListView);
                integrationArrayAdapter.notifyDataSetChanged();
            }
            else
            {
                integrationsContainer.setVisibility(View.INVISIBLE);
            }


            Date lastAttempt = schemeList.getLastSyncAttemptDateLocal();
            enumSyncErrorCode lastSyncErrorCode = schemeList.getLastSyncErrorCode();

            String lastSyncAttemptDate = FileUtils.formatDate(lastAttempt, null);
            String lastSyncErrorMessage = AppUtils.getSyncErrorMessage(getBaseContext(), lastSyncErrorCode);

            // An empty error message shows the date alone. Otherwise the line is the date followed
            // by " - [sync failed: ", then the message and "]".
            if (TextUtils.isEmpty(lastSyncErrorMessage))
            {
                lastSyncView.setText(lastSyncAttemptDate);
            } else
            {
                lastSyncView.setText(String.format("%s - [sync failed: %s]", lastSyncAttemptDate, lastSyncErrorMessage));
            }
        }
    }

    /**
     * One listener class serves both lists, and source picks the handler. Both handlers open the
     * tapped item's details the same way, and a source other than the two constants does nothing.
     */
    private static class SettingsCardSchemeListItemClickListener implements AdapterView.OnItemClickListener
    {
        private final SettingsCardSchemeListActivity activity;

        private static final int SOURCE_SCHEMES_LIST_VIEW = 0x0;
        private static final int SOURCE_INTEGRATIONS_LIST_VIEW = 0x1;

        private final int source;

        public SettingsCardSchemeListItemClickListener(SettingsCardSchemeListActivity activity, int source)
        {
            this.activity = activity;
            this.source = source;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            switch (source)
            {
                case SOURCE_SCHEMES_LIST_VIEW:
                    onSchemeItemClick(activity, parent, view, position, id);
                    break;
                case SOURCE_INTEGRATIONS_LIST_VIEW:
                    onIntegrationItemClick(activity, parent, view, position, id);
                    break;
            }
        }
    }

    public static void onSchemeItemClick(SettingsCardSchemeListActivity activity, AdapterView<?> parent, View view, int position, long id)
    {
        // The cast relies on the list's adapter holding SchemeInfo2 items, as loadSchemeList sets
        // up.
        SchemeInfo2 schemeInfo = (SchemeInfo2) parent.getItemAtPosition(position);
        activity.openSchemeDetails(schemeInfo);
    }

    public static void onIntegrationItemClick(SettingsCardSchemeListActivity activity, AdapterView<?> parent, View view, int position, long id)
    {
        SchemeInfo2 integrationInfo = (SchemeInfo2) parent.getItemAtPosition(position);
        activity.openSchemeDetails(integrationInfo);
    }

    private void openSchemeDetails(SchemeInfo2 schemeInfo)
    {
        Intent intent = new Intent(SettingsCardSchemeListActivity.this, SettingsCardSchemeDetailsActivity.class);

        // A null item or a failed serialisation sends a null extra, and
        // SettingsCardSchemeDetailsActivity answers that with its error dialog.
        String json = null;
        if (schemeInfo != null)
        {
            try
            {
                json = new Gson().toJson(schemeInfo);
            }
            catch (Exception e)
            {
                // details activity reports missing details itself
            }
        }

        intent.putExtra("INTENT_EXTRA_SCHEME_INTEGRATION_INFO_JSON", json);

        startActivity(intent);
    }

    /***
     * Sets the height of a ListView so that all of its items fit, plus some padding.
     *
     * @param listView listview to be resized
     */
    public static void setListViewHeightToContent(ListView listView)
    {
        // A list without an adapter keeps its current height.
        ListAdapter l = listView.getAdapter();
        if (l == null)
            return;
        int totalHeight = 0;
        for (int i = 0; i < l.getCount(); i++)
        {
            // Each row is built afresh, with no recycled view. It is then measured with a
            // MeasureSpec of 0, which is UNSPECIFIED, so the row takes its natural height.
            View item = l.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        // Adds the row heights, one divider between each pair of rows and 30 px extra. For
        // example, three 100 px rows with a 2 px divider give 300 + 4 + 30 = 334. With no rows the
        // divider term is negative, so a 2 px divider gives 0 - 2 + 30 = 28.
        lp.height = totalHeight + (listView.getDividerHeight() * (l.getCount() - 1)) + 30; //30 - padding
        listView.setLayoutParams(lp);
    }

    /***
     * Binds the views and loads the scheme list.
     *
     * @param savedInstanceState The saved instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_card_scheme_list);

        lastSyncView = (TextView) findViewById(R.id.tv_app_info_last_sync);

        schemesListView = (ListView) findViewById(R.id.app_info_schemes_list_view);
        schemesListView.setOnItemClickListener(new SettingsCardSchemeListItemClickListener(this, SettingsCardSchemeListItemClickListener.SOURCE_SCHEMES_LIST_VIEW));

        integrationsListView = (ListView) findViewById(R.id.app_info_integrations_list_view);
        integrationsListView.setOnItemClickListener(new SettingsCardSchemeListItemClickListener(this, SettingsCardSchemeListItemClickListener.SOURCE_INTEGRATIONS_LIST_VIEW));

        progressBar = (ProgressBar) findViewById(R.id.scheme_list_progress_bar);
        integrationsContainer = (LinearLayout) findViewById(R.id.app_info_integrations);

        // Runs last because it writes to the text view, list views, container and progress bar
        // bound above.
        loadSchemeList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_app_info_scheme_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // get menu item identifier
        int id = item.getItemId();

        switch (id)
        {
            case R.id.app_info_scheme_refresh:

                // onSyncFinished is where this bar is hidden again.
                progressBar.setVisibility(View.VISIBLE);

                SmartcardClient.updateSchemeConfig(getApplicationContext(), new SettingsCardSchemeUpdateCallback(SettingsCardSchemeListActivity.this));

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
