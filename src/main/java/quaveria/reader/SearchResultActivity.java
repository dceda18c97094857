/*
 * Runs an SDK card search as soon as the screen is created, using the RegNo and Surname extras
 * within the SchemeId scheme. A successful, non-empty result list is handed to ParseAndRenderTask,
 * and its completion arrives through onTaskCompleted, which tells the two tasks apart by tag. The
 * parsed results fill the list, and tapping one starts SaveSearchResultTask, whose saved id opens
 * DisplayCardMainTabActivity. results is the state shared by the parse step, the list adapter and
 * the tap handler.
 */
package quaveria.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapters.SearchResultAdapter;
import app.card.DialogHelper;
import app.cards.ParseAndRenderTask;
import app.cards.SaveSearchResultTask;
import quaveria.interfaces.OnTaskCompleted;
import quaveria.model.coursesight.ParsedSearchResult;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;

/**
 * Searches the chosen scheme for a registration number and surname, shows the cards found, and
 * saves and shows the one tapped.
 */
public class SearchResultActivity extends AppCompatActivity implements OnTaskCompleted {

    private ParseAndRenderTask parseTask;
    private SaveSearchResultTask saveTask;
    /**
     * Starts empty so showResults can show the no-results label when the search fails or finds
     * nothing; it is replaced, not appended to, when parsing ends.
     */
    private ArrayList<ParsedSearchResult> results = new ArrayList<>();

    /**
     * position indexes results, the same list the adapter was built from, and the progress bar
     * stays visible until the save task reports back.
     */
    static void onCardItemClick(SearchResultActivity activity, AdapterView adapterView, View view, int position, long id) {
        activity.findViewById(R.id.search_progress_bar).setVisibility(View.VISIBLE);
        activity.saveTask = new SaveSearchResultTask(activity, activity.results.get(position), activity);
        activity.saveTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        setTitle(getIntent().getStringExtra("SchemeDisplayName"));

        HashMap<String, String> fields = new HashMap<>();
        fields.put("regno", getIntent().getStringExtra("RegNo"));
        fields.put("surname", getIntent().getStringExtra("Surname"));
        SmartcardClient.cardSearch(getApplicationContext(), new ISmartcardClientEventHandler<CardSearchTaskResult>() {
            @Override
            public void onPostExecute(SmartcardClientResult<CardSearchTaskResult> result) {
                // Both a failure and an empty list call showResults with results still empty,
                // which hides the progress bar and shows the no-results label. A failure also
                // shows the SDK's error message, with the no-results text as its fallback.
                if (!result.isSuccess()) {
                    showResults();
                    DialogHelper.showMessage(SearchResultActivity.this, getString(R.string.error), Helpers.getSmartcardClientResultErrMsg(result, getString(R.string.label_no_search_results)));
                } else if (result.getResult().getResultList().isEmpty()) {
                    showResults();
                } else {
                    parseTask = new ParseAndRenderTask(SearchResultActivity.this, result.getResult().getResultList(), SearchResultActivity.this);
                    parseTask.execute();
                }
            }

            @Override
            public void onProgressUpdate(String message) {
            }
        }, new CardSearchTaskParams(getIntent().getStringExtra("SchemeId"), fields));
    }

    @Override
    public void onTaskCompleted(String tag) {
        if ("SaveSearchResultTask".equals(tag)) {
            findViewById(R.id.search_progress_bar).setVisibility(View.GONE);
            // A saved id of zero or below means the save failed, so the message is shown and no
            // card screen opens.
            if (saveTask.getSavedId() <= 0) {
                DialogHelper.showMessage(this, getString(R.string.error), getString(R.string.unable_to_save_card));
                return;
            }
            Intent intent = new Intent(this, DisplayCardMainTabActivity.class);
            intent.putExtra("cardID", saveTask.getSavedId());
            intent.putExtra("syncError", "");
            intent.putExtra("EXTRA_CARD_FROM_SEARCHRESULTS", true);
            startActivity(intent);
        } else {
            // Any tag other than the save task's is taken as the parse task finishing; parseTask
            // is assigned before that task is executed, so it is set by the time this runs.
            results = new ArrayList<>(parseTask.getResults());
            showResults();
        }
    }

    private void showResults() {
        findViewById(R.id.search_progress_bar).setVisibility(View.GONE);
        findViewById(R.id.txtNoSearchResults).setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        ListView listView = findViewById(R.id.listSearchResults);
        listView.setAdapter(new SearchResultAdapter(this, R.layout.searchresult_listitem, results));
        listView.setOnItemClickListener(new SearchListItemClickListener(this));
    }
}
