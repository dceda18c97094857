/*
 * Builds the list of the SDK's schemes when the screen is created, copying each SDK SchemeInfo
 * into a SchemeInfo2 that also carries the list-wide image library count, and shows them through
 * SearchSchemeAdapter. Taps go to SearchListItemClickListener. handleSchemeClick then starts
 * SearchActivity with the tapped scheme's id and with the RegNo and Surname extras this screen was
 * opened with, and finishes this screen.
 */
package quaveria.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.adapters.SearchSchemeAdapter;
import app.smartcard.SchemeInfo2;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKSchemeList;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;

/**
 * Lists the schemes the SDK knows; the chosen one goes back to the search screen with the
 * registration number and surname typed there.
 */
public class SearchCardSchemeListActivity extends AppCompatActivity {

    /**
     * The adapter is built over this same list, so the position passed to handleSchemeClick
     * indexes the item the row shows.
     */
    private final ArrayList<SchemeInfo2> schemes = new ArrayList<>();

    static void handleSchemeClick(SearchCardSchemeListActivity activity, AdapterView adapterView, View view, int position, long id) {
        Intent intent = new Intent(activity, SearchActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back a SearchActivity already in the task and clears the
        // activities above it, rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SchemeId", activity.schemes.get(position).id);
        intent.putExtra("RegNo", activity.getIntent().getStringExtra("RegNo"));
        intent.putExtra("Surname", activity.getIntent().getStringExtra("Surname"));
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_card_scheme_list);

        SDKSchemeList schemeList = SmartcardClient.getSchemeList();
        // A null scheme list leaves schemes empty, so the list view shows no rows rather than
        // failing.
        if (schemeList != null) {
            for (SchemeInfo schemeInfo : schemeList.getSchemeInfoList()) {
                schemes.add(new SchemeInfo2(schemeInfo.getSchemeId(), schemeInfo.getSchemeName(), schemeInfo.getSchemeShortName(), schemeInfo.getLogoThumbnail(),
                        schemeInfo.getLogo(), schemeInfo.getDescription(), schemeInfo.getSupportNumber(), schemeInfo.getLastServerUpdatedDateUTC(), schemeInfo.getLastSyncErrorCode(),
                        schemeInfo.getRenderItemCount(), schemeList.getImageLibraryCount()));
            }
        }
        ListView listView = findViewById(R.id.search_schemes_list_view);
        listView.setAdapter(new SearchSchemeAdapter(this, R.layout.search_schemes_list_item, schemes));
        listView.setOnItemClickListener(new SearchListItemClickListener(this));
    }
}
