/*
 * Supplies ListView rows for a list of SchemeInfo2 entries, each showing the scheme's name and,
 * when a logo string is present, that logo decoded from Base64 into a bitmap with rounded corners.
 * Rows are recycled: the first use of a row inflates the layout and stores its two child views in
 * a holder on the view's tag, and later uses read that holder back instead of searching the layout
 * again.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.smartcard.SchemeInfo2;
import quaveria.reader.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

public class AppInfoSchemeAdapter extends ArrayAdapter<SchemeInfo2> {
    ArrayList<SchemeInfo2> items;
    private LayoutInflater inflater;
    Context context = null;

    static class AppInfoViewHolder{
        ImageView logoView;
        TextView nameView;
    }

    public AppInfoSchemeAdapter(Context context, int rowResourceId, List<SchemeInfo2> objects){
        super(context, rowResourceId, objects);

        // The cast makes an ArrayList a precondition; passing any other List type throws
        // ClassCastException here.
        items = (ArrayList<SchemeInfo2>) objects;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }


    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View currentView = convertView;
        final AppInfoViewHolder viewHolderClass;


        // A null convertView means no row is available for reuse, so a fresh layout is inflated;
        // otherwise the holder stored on the tag is read back.
        if (convertView == null){
            currentView = inflater.inflate(R.layout.app_info_scheme_list_item, null);
            viewHolderClass = new AppInfoViewHolder();
            viewHolderClass.logoView = (ImageView) currentView.findViewById(R.id.app_info_list_logo_thumbnail);
            viewHolderClass.nameView = (TextView) currentView.findViewById(R.id.app_info_list_scheme_name);

            currentView.setTag(viewHolderClass);
        }else{
            viewHolderClass = (AppInfoViewHolder) currentView.getTag();
        }



        final SchemeInfo2 scheme = items.get(position);
        viewHolderClass.nameView.setText(scheme.name);

        if (!TextUtils.isEmpty(scheme.logoBase64)) {
            androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(),ByteUtils.byteArrayToBitmap(ByteUtils.base64StringToByteArray(scheme.logoBase64)));
            roundedDrawable.setCornerRadius(12.0F);
            viewHolderClass.logoView.setImageDrawable(roundedDrawable);
        } else {
            // Clearing the image matters on recycled rows, which would otherwise keep showing the
            // previous scheme's logo.
            viewHolderClass.logoView.setImageDrawable(null);
        }

        return currentView;
    }

}
