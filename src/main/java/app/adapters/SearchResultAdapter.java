/*
 * Fills search result rows with each ParsedSearchResult's card type text and its rendered card
 * front image. The first time a row is built, its views are looked up and cached in a
 * SearchResultViewHolder set as the view's tag, and recycled rows reuse that holder. The holder
 * also keeps the result currently shown, so code holding a row view can reach it through getTag
 * and getResult.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import quaveria.model.coursesight.ParsedSearchResult;
import quaveria.reader.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<ParsedSearchResult> {
    private ArrayList<ParsedSearchResult> results;
    private LayoutInflater inflater;

    public static class SearchResultViewHolder {
        ParsedSearchResult result;

        transient TextView cardTypeView;
        transient ImageView cardImageView;

        public ParsedSearchResult getResult() {
            return result;
        }
    }

    public SearchResultAdapter(Context context, int rowResourceId, List<ParsedSearchResult> objects) {
        super(context, rowResourceId, objects);
        // Callers must pass an ArrayList, or this cast throws ClassCastException during
        // construction.
        this.results = (ArrayList<ParsedSearchResult>) objects;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View currentView = convertView;
        SearchResultViewHolder viewHolderClass;

        if (convertView == null){
            currentView = inflater.inflate(R.layout.searchresult_listitem, null);
            viewHolderClass = new SearchResultViewHolder();
            viewHolderClass.cardTypeView = (TextView) currentView.findViewById(R.id.txtCardType);
            viewHolderClass.cardImageView = (ImageView) currentView.findViewById(R.id.imgCard);

            currentView.setTag(viewHolderClass);
        }else{
            viewHolderClass = (SearchResultViewHolder) currentView.getTag();
        }

        // Clearing the holder and both views first stops a recycled row from showing the previous
        // result when the new entry is null, lacks card info or render output, or its lookup
        // fails.
        viewHolderClass.result = null;
        viewHolderClass.cardTypeView.setText(null);
        viewHolderClass.cardImageView.setImageBitmap(null);

        // Any exception while reading the result, such as a position outside the list, is
        // swallowed and leaves the row blank.
        try{
            ParsedSearchResult result = results.get(position);
            if (result != null){
                viewHolderClass.result = result;
                viewHolderClass.cardTypeView.setText(result.getCardInfo() != null ? result.getCardInfo().type : null);
                viewHolderClass.cardImageView.setImageBitmap(result.getRenderResult() != null ? result.getRenderResult().cardFront : null);
            }
        }catch (Exception e){
        }

        return currentView;
    }
}
