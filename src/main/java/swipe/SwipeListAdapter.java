package swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import quaveria.reader.CheckedChangeListener;
import quaveria.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe list adapter to handle each swipe item.
 */
public class SwipeListAdapter extends ArrayAdapter<SwipeRecord> {

  private ArrayList<SwipeRecord> items;
  private LayoutInflater inflater;

  /**
   * The list is cast to ArrayList, so any other List type throws ClassCastException here. items is
   * the same list the ArrayAdapter was given, so onItemCheckedChanged writes straight into the
   * adapter's data.
   */
  public SwipeListAdapter(Context context, int resource, List<SwipeRecord> records) {
    super(context, resource, records);
    items = (ArrayList<SwipeRecord>) records;
    inflater = LayoutInflater.from(context);
  }

  /**
   * Copies a check box change into the record at the position held in the box's tag. A box with no
   * tag yet is ignored.
   */
  public static void onItemCheckedChanged(SwipeListAdapter sa, CompoundButton chkDelete,
      boolean isChecked) {
    if (chkDelete.getTag() != null) {
      // retrieved the position of the deleted check box
      int pos = (Integer) chkDelete.getTag();
      // we set deleted true or false to the arraylist items.
      sa.items.get(pos).checked = isChecked;
    }
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {

    View listItem = inflater.inflate(R.layout.delete_listitem, null); // get the reference

    ViewHolder holder = new ViewHolder();
    holder.nameView = (TextView) listItem.findViewById(R.id.txtName);
    holder.timeView = (TextView) listItem.findViewById(R.id.txtSwipeTime);
    holder.cardImageView = (ImageView) listItem.findViewById(R.id.imgCard);
    holder.deleteCheckBox = (CheckBox) listItem.findViewById(R.id.chkDelete);
    holder.deleteCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this));
    listItem.setTag(holder);

    SwipeRecord swipeRecord = items.get(position); // get the items at each position
    if (swipeRecord != null) {

      Bitmap bitmap = null;
      if (swipeRecord.cardImageSmall != null) {
        // A null array, or one that cannot be decoded into a bitmap, leaves bitmap null and clears
        // the image.
        bitmap = BitmapFactory.decodeByteArray(swipeRecord.cardImageSmall, 0, swipeRecord.cardImageSmall.length);
      }
      holder.cardImageView.setImageBitmap(bitmap);    // Set the Image in ImageView

      // Check that the list item is checked and proceed accordingly.
      if (swipeRecord.checked != null) {
        holder.deleteCheckBox.setChecked(swipeRecord.checked);
      } else {
        holder.deleteCheckBox.setChecked(false);
      }

      // The tag is set only after setChecked, so while setChecked runs on this newly inflated box
      // it has no tag, and onItemCheckedChanged skips boxes without one.
      holder.deleteCheckBox.setTag(Integer.valueOf(position));
      // get check box at each position and set the positon as the tag
      // this setTag() is using for indentify the position of each item.

      holder.timeView.setText(swipeRecord.formatDateTime());     // Set the read time text
      // A null title, initial or surname shows as the text "null".
      holder.nameView
          .setText(swipeRecord.title + " " + swipeRecord.initial + " " + swipeRecord.surname);    // Set the name text
    }

    return listItem;
  }

  static class ViewHolder {
    TextView nameView;
    TextView timeView;
    ImageView cardImageView;
    CheckBox deleteCheckBox;
  }
}
