package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import quaveria.enums.enumCardReadMethod;
import quaveria.reader.R;

import java.util.ArrayList;
import java.util.List;

import swipe.SwipeRecord;

/**
 * Custom ArrayAdapter to manage the relationship
 * between the swipe history array list and the
 * custom ListView which is used to display the
 * swipes made in the card list.
 */
public class SwipeListAdapter extends ArrayAdapter<SwipeRecord> {

    /**
     * Same list object that is passed to the superclass; rows are read from it by position.
     */
    private ArrayList<SwipeRecord> items;
    private LayoutInflater inflater;

    public SwipeListAdapter(Context context, int rowResourceId, List<SwipeRecord> objects) {
        // The objects argument must be an ArrayList, or the cast below fails.
        super(context, rowResourceId, objects);

        // set the items list
        this.items = (ArrayList<SwipeRecord>) objects;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Each call inflates a new row instead of reusing convertView, so every property below starts
     * from layout defaults.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // initiate the view
        View currentView = inflater.inflate(R.layout.swipe_listitem, null);

        // look up the row's views
        TextView nameView = currentView.findViewById(R.id.txtName);
        TextView timeView = currentView.findViewById(R.id.txtSwipeTime);
        ImageView readMethodIconView = currentView.findViewById(R.id.cardReadMethodIcon);
        ImageView cardImageView = currentView.findViewById(R.id.imgCard);
        ImageView readStatusView = currentView.findViewById(R.id.imgReadStatus);

        // For a null record the freshly inflated row is returned as it is, with no tag set.
        final SwipeRecord record = items.get(position);
        if (record != null){
            // set the relevant view properties
            byte[] imageBytes = record.cardImageSmall;
            // Null image bytes clear the card image. BitmapFactory also yields null for bytes it
            // cannot decode.
            if (imageBytes != null){
                Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                cardImageView.setImageBitmap(decodedImage);
            }else{
                cardImageView.setImageBitmap(null);
            }

            timeView.setText(record.formatDateTime());

            // get the read method for image selection
            if (record.readMethod == enumCardReadMethod.SEARCH){
                readMethodIconView.setImageResource(R.drawable.ic_manual_search_list);
            }else{
                // Any read method other than SEARCH or NFC gets the QR code icon.
                int drawable = R.drawable.ic_qrcode_list;
                if (record.readMethod == enumCardReadMethod.NFC){
                    drawable = R.drawable.ic_contactless_list;
                }

                readMethodIconView.setImageResource(drawable);
            }

            // Set the card name data
            String cardName = record.title + " " + record.initial + " " + record.surname;
            // Parts are joined with single spaces. A null part appears as the text "null" through
            // string concatenation.
            nameView.setText(cardName);

            // A failed read shows the red cross whatever the method. A successful NFC read not yet
            // synced shows the other status icon. All other rows hide the icon.
            boolean hasReadSucceeded = record.isRead;

            // set the status icon
            if (!hasReadSucceeded ||
                    (record.readMethod == enumCardReadMethod.NFC && !record.syncPerformed)){
                // used for a contactless read that has not been synced
                int imageSrc = R.drawable.ic_sync_pending;
                // A failed read takes priority over the unsynced icon.
                if (!hasReadSucceeded){
                    imageSrc = R.drawable.ic_cross_red;
                }

                readStatusView.setImageResource(imageSrc);
                readStatusView.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the icon's space, so the rest of the row layout does not shift.
                readStatusView.setVisibility(View.INVISIBLE);
            }

            // set the tag data to the record's unique id
            currentView.setTag(record.rowId);
        }
        return currentView;
    }
}
