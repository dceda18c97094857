/*
 * Builds one list row per FileListing. An item with active set becomes a section header showing
 * its folder; other items show their name, an attachment link when their file list is non-empty,
 * and an expiry date styled as expired or still valid. The context must be an Activity that also
 * implements ICardDataFileAttachmentHandler, since it is cast to both.
 */
package ui.qualifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.smartcard.FileListing;

import quaveria.interfaces.ICardDataFileAttachmentHandler;
import quaveria.reader.R;

import java.util.Date;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;

public class QualificationListAdapter extends ArrayAdapter<FileListing> {  
    private Context context;  
    private ICardDataFileAttachmentHandler attachmentHandler;
    int layoutResID;  
    List<FileListing> itemList;  
  
    public QualificationListAdapter(Context context, int layoutResource, List<FileListing> objects) {  
        super(context, layoutResource, objects);  
  
        this.context = context;  
        this.itemList = objects;  
        this.layoutResID = layoutResource;  
        
        // Throws ClassCastException here if the context does not implement the handler interface.
        this.attachmentHandler = (ICardDataFileAttachmentHandler) context;

    }

    @SuppressLint("DefaultLocale")
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	
        // A fresh row is inflated on every call and convertView is not used, so each visibility
        // change below starts from the layout's defaults.
        View row = ((Activity)this.context).getLayoutInflater().inflate(layoutResID, parent, false);  
                       
        LinearLayout filesContainer = (LinearLayout)row.findViewById(R.id.file_attachments_container);
        ImageView filesIcon = (ImageView)row.findViewById(R.id.file_attachments_icon);
        TextView fileMessage = (TextView)row.findViewById(R.id.file_attachments_download_msg);
        TextView qualificationName = (TextView)row.findViewById(R.id.card_qual_list_title);
        View separatorView = (View) row.findViewById(R.id.qual_item_separator);
        
        // A header row hides the name, expiry, attachments and separator, then returns before any
        // other field is filled in.
        if (itemList.get(position).active) {
        	TextView headerTitle = (TextView)row.findViewById(R.id.card_qual_list_header_title);
        	headerTitle.setText(itemList.get(position).folder);
            row.findViewById(R.id.card_qual_list_header_title_layout).setVisibility(View.VISIBLE);
            qualificationName.setVisibility(View.GONE);
            row.findViewById(R.id.expiry_date_container).setVisibility(View.GONE);
            filesContainer.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
            return row;  
        }

        // A null or empty file list hides the attachment area.
        if (itemList.get(position).files == null || itemList.get(position).files.size() <= 0) {
			filesContainer.setVisibility(View.GONE);
		} else {
			int fileCount = itemList.get(position).files.size();
			// One file gives "1 attachment" and three give "3 attachments"; %d follows the default
			// locale, hence the lint suppression.
			fileMessage.setText(String.format("%d attachment%s", fileCount, fileCount > 1 ? "s" : ""));
			// ORing in the underline flag keeps the paint flags already set.
			fileMessage.setPaintFlags(fileMessage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			filesIcon.setImageResource(itemList.get(position).files.size() == 1 ? R.drawable.ic_files_single : R.drawable.ic_files_multiple);
			// The position is read again at click time, so the list must still hold that index
			// when the row is tapped.
			filesContainer.setOnClickListener(v -> attachmentHandler.onFileAttachmentsClicked(itemList.get(position).files));
			filesContainer.setVisibility(View.VISIBLE);
		}

    	String itemText = itemList.get(position).name;
    	// A null name is shown as empty text.
    	itemText = itemText == null ? "" : itemText;
    	qualificationName.setText(itemText);
        
        TextView expDateTitle = (TextView)row.findViewById(R.id.card_qual_list_expiry_date_title);
        TextView expDate = (TextView)row.findViewById(R.id.card_qual_list_expiry_date);
        ImageView expIcon = (ImageView) row.findViewById(R.id.imgExpiryWarning);
        // Hidden by default and shown only for an expired date.
        expIcon.setVisibility(View.GONE);
        Date qualExpiryDate = itemList.get(position).date;
        if (qualExpiryDate != null) {
        	// Formatted as a two-digit day, abbreviated month and four-digit year.
        	expDate.setText(DateUtils.getDateString(qualExpiryDate, "dd MMM yyyy"));

			// An expired date turns the title and date the warning color and shows the icon;
			// otherwise the title reads as an upcoming expiry.
			if (DateUtils.hasLocalDateExpired(qualExpiryDate.getTime())) {
				int redColor = this.context.getColor(R.color.textWarning);
				expDateTitle.setText(R.string.expired);
				expDateTitle.setTextColor(redColor);
				expDate.setTextColor(redColor);
				expIcon.setVisibility(View.VISIBLE);
			} else {
				expDateTitle.setText(R.string.other_data_qual_expires);
			}
			
			expDateTitle.setVisibility(View.VISIBLE);
			expDate.setVisibility(View.VISIBLE);
		} else {
			// With no date, both the title and the date are hidden.
			expDateTitle.setVisibility(View.GONE);
			expDate.setVisibility(View.GONE);
		}
       
        return row;  
    }

}
