package app.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import quaveria.reader.R;

import java.util.ArrayList;

import swipe.CachedSwipe;

/**
 * Rows of the swipe list's cached (offline) QR code reads: the cardholder's name and the time of
 * the read. The row's tag is the cached read's id.
 */
public class CachedSwipeListAdapter extends ArrayAdapter<CachedSwipe> {

    private final ArrayList<CachedSwipe> items;
    private final LayoutInflater inflater;
    private final int rowResourceId;

    public CachedSwipeListAdapter(Context context, int rowResourceId, ArrayList<CachedSwipe> objects) {
        super(context, rowResourceId, objects);
        this.items = objects;
        this.rowResourceId = rowResourceId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = inflater.inflate(rowResourceId, null);

        TextView nameView = currentView.findViewById(R.id.txtName);
        TextView timeView = currentView.findViewById(R.id.txtSwipeTime);

        CachedSwipe swipe = items.get(position);
        nameView.setText(swipe.fullName);
        // Read time as the history rows show it, e.g. "05 Mar 2024 at 9:05:07".
        timeView.setText(String.format("%s at %s",
                DateFormat.format("dd MMM yyyy", swipe.cardReadInfo.cardReadSwipeDateTime),
                DateFormat.format("k:mm:ss", swipe.cardReadInfo.cardReadSwipeDateTime)));
        currentView.setTag(swipe.id);
        return currentView;
    }
}
