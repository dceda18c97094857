/*
 * Saves one parsed and rendered search result to local storage in the background. doInBackground
 * opens a SwipeDatabase and a CardSession and clears earlier search results. It then stores the
 * card info, front and back images, screen size and custom fields through CardDataHelper, keeping
 * the returned id. onPostExecute then notifies the callback, after which getSavedId gives the
 * stored id.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import quaveria.enums.enumCardReadMethod;
import quaveria.interfaces.OnTaskCompleted;
import quaveria.model.coursesight.ParsedSearchResult;

import app.card.CardDataHelper;

import app.display.DisplayUtils;

import swipe.CardSession;
import swipe.SwipeDatabase;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;

public class SaveSearchResultTask extends AsyncTask<String, Void, String> {

    private Context context;
    private OnTaskCompleted callback;
    private ParsedSearchResult searchResult;
    /**
     * Stays -1 when saving fails at any step, so callers can tell a failed save by this value.
     */
    long savedId = -1;

    public SaveSearchResultTask(Context context, ParsedSearchResult searchResult, OnTaskCompleted callback) {
        this.context = context;
        this.callback = callback;
        this.searchResult = searchResult;
    }

    public long getSavedId() {
        return this.savedId;
    }

    @Override
    protected String doInBackground(String... strings) {
        Timber.d("saveCurrentSearchResult...");
        final CSCSCardInfo cardInfo = searchResult.getCardInfo();
        SwipeDatabase swipeDatabase = null;
        CardSession cardSession = null;
        try {
            swipeDatabase = new SwipeDatabase(context);
            swipeDatabase.open();
            // Old search results are deleted before the new one is added, so a failure later in
            // the try still loses the earlier ones.
            swipeDatabase.deleteSearchResults();
            cardSession = new CardSession(context);
            cardSession.open();
            final int screenWidth = DisplayUtils.getWidthDp(this.context);
            final int screenHeight = DisplayUtils.getHeightDp(this.context);
            final ParsedSearchResult parsedSearchResult2 = searchResult;
            // The search result must already hold a render result. If it is null, this line
            // throws, the exception is logged and savedId stays -1.
            final Bitmap cardFront = parsedSearchResult2.getRenderResult().cardFront;
            final Bitmap cardBack = this.searchResult.getRenderResult().cardBack;
            final enumCardReadMethod search = enumCardReadMethod.SEARCH;
            final long currentTimeMillis = System.currentTimeMillis();
            final String customFieldsToJson = CardDataHelper.customFieldsToJson(cardInfo);
            this.savedId = CardDataHelper.addSearchResult(swipeDatabase, cardSession, cardInfo, cardFront, cardBack, search, currentTimeMillis, (float) screenWidth, (float) screenHeight, true, true, null, 0L, customFieldsToJson);
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            // Closes whichever of the two were opened, session first, even when saving threw.
            if (cardSession != null) {
                cardSession.close();
            }
            if (swipeDatabase != null) {
                swipeDatabase.close();
            }
        }

        return "ok";
    }

    @Override
    protected void onPostExecute(String result) {

        callback.onTaskCompleted("SaveSearchResultTask");

    }
}
