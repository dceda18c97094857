/*
 * Turns raw card data into parsed search results and waits for each result's rendered card images.
 * doInBackground parses every CardData and drops cancelled cards and parse failures. It then
 * removes duplicates, sorts by expiry date and launches one asynchronous render per result.
 * Finally it polls until each result has a render result or about twelve seconds pass.
 * RenderResultHandler fills in each render result, and getResults exposes the list once the
 * listener has been notified.
 */
package app.cards;

import android.content.Context;
import android.os.AsyncTask;

import quaveria.implementation.LoaderGSR;
import quaveria.interfaces.OnTaskCompleted;
import quaveria.model.coursesight.ParsedSearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataException;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingBorder;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams;

public class ParseAndRenderTask extends AsyncTask<String, Void, String> {

    private List<CardData> cardDataList;
    Context context;
    /**
     * Replaced by a deduplicated copy during doInBackground, so callers should read getResults
     * only after completion.
     */
    private List<ParsedSearchResult> results = new ArrayList<>();
    private OnTaskCompleted listener;

    public ParseAndRenderTask(Context context, List<CardData> cardDataList, OnTaskCompleted listener) {
        this.context = context;
        this.listener = listener;
        this.cardDataList = cardDataList;
    }

    public List<ParsedSearchResult> getResults() {
        return results;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Rounding and border settings for the rendered cards
        final CardRenderRoundingParams renderBackground = new CardRenderRoundingParams(12, -16777216, null, new CardRenderRoundingBorder(-16777216, 1));

        CSCSMetadata cscsMetadata = new CSCSMetadata();

        // parse results

        for (CardData cardData : cardDataList) {
            try {
                // A card that fails to parse is logged and skipped, and the loop goes on with the
                // rest.
                CSCSCardInfo cardInfo = (CSCSCardInfo) cscsMetadata.getCardInfo(cardData);
                if (!cardInfo.isCancelled()) {
                    ParsedSearchResult parsedSearchResult = new ParsedSearchResult(cardData, cardInfo);
                    results.add(parsedSearchResult);
                }
            } catch (CardDataException unused) {
                Timber.e(unused, "Failed parsing search result", new Object[0]);
            }
        }

        // deduplicate
        final LinkedHashSet linkedHashSet = new LinkedHashSet<>(results);
        // LinkedHashSet keeps the first of any equal results in parse order, before sorting
        // reorders them.
        results = new ArrayList(linkedHashSet);

        // sort by expiry date
        Collections.sort(results, ExpiryDateComparator.INSTANCE);

        // launch card renders
        for (ParsedSearchResult parsedSearchResult2 : results) {
            try {
                final HashMap<String, String> renderData = cscsMetadata.getRenderData(parsedSearchResult2.getCardData());
                renderData.put("app_name", LoaderGSR.decodeString(0));
                // Each render gets its own handler bound to its result. A render that throws when
                // launched is logged, and the loop moves on to the next result.
                SmartcardClient.renderCard(this.context, new RenderResultHandler(this, parsedSearchResult2), new RenderCardTaskParams(parsedSearchResult2.getCardData().scheme.identifier, renderData, renderBackground));
            } catch (Exception unused2) {
                Timber.e(unused2, "Failure rendering card", new Object[0]);
            }
        }

        // wait for all card renders
        boolean finishedRendering;
        final long currentTimeMillis = System.currentTimeMillis();
        // Polls every 500 ms. finishedRendering ends true only if every result has a non-null
        // render result, and an empty list finishes at once. For example, renders done at 3.2 s
        // are seen on the poll after about 3.5 s. Otherwise the loop stops once more than 12000 ms
        // have passed.
        do {
            final Iterator iterator2 = this.results.iterator();
            while (true) {
                finishedRendering = true;
                if (!iterator2.hasNext()) {
                    break;
                }
                if (((ParsedSearchResult) iterator2.next()).getRenderResult() == null) {
                    finishedRendering = false;
                    break;
                }
            }
            if (finishedRendering) {
                break;
            }
            Timber.d("Waiting for card renders..", new Object[0]);
            try {
                // An interrupt only cuts the sleep short, and polling continues until the
                // deadline.
                Thread.sleep(500L);
            } catch (InterruptedException unused3) {
            }
        } while (System.currentTimeMillis() - currentTimeMillis <= 12000L);
        if (!finishedRendering) {
            Timber.d("Given up waiting for card renders", new Object[0]);
        }

        // Returns "ok" whether or not every render finished.
        return "ok";
    }

    @Override
    protected void onPostExecute(String result) {

        // Runs on the main thread after the wait and reports completion with the tag string shown.
        listener.onTaskCompleted("DownloadCSCertificateTask");

    }
}
