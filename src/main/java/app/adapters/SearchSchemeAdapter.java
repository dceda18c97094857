/*
 * Adapts a list of SchemeInfo2 entries into search list rows that show the scheme's name and an
 * optional logo. A non-empty Base64 logo string is decoded to bytes, then to a bitmap, and wrapped
 * in a rounded drawable with a corner radius of 12 pixels. A recycled view is reused when one is
 * given, and each row keeps its looked-up child views in a holder on its tag.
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

public class SearchSchemeAdapter extends ArrayAdapter<SchemeInfo2> {
    ArrayList<SchemeInfo2> items;
    private LayoutInflater inflater;
    Context context = null;

    static  class SearchSchemeViewHolder{
        ImageView logoView;
        TextView nameView;
    }

    public SearchSchemeAdapter(Context context, int rowResourceId, List<SchemeInfo2> objects){
        super(context, rowResourceId, objects);
        // This cast makes an ArrayList a precondition; passing another List implementation fails
        // at construction.
        this.items = (ArrayList<SchemeInfo2>) objects;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }


    @Override
    public int getCount(){
        // The row count reads the same list object that was handed to super.
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View currentView = convertView;
        final SearchSchemeViewHolder viewHolderClass;

        // Testing currentView is equivalent to testing convertView here, since it was just
        // assigned from it.
        if (currentView == null){
            currentView = inflater.inflate(R.layout.search_schemes_list_item, null);
            viewHolderClass = new SearchSchemeViewHolder();
            viewHolderClass.logoView = (ImageView) currentView.findViewById(R.id.search_list_logo_thumbnail);
            viewHolderClass.nameView = (TextView) currentView.findViewById(R.id.search_list_scheme_name);

            currentView.setTag(viewHolderClass);
        }else{
            viewHolderClass = (SearchSchemeViewHolder) currentView.getTag();
        }

        final SchemeInfo2 scheme2 = items.get(position);
        viewHolderClass.nameView.setText(scheme2.name);

        if (!TextUtils.isEmpty(scheme2.logoBase64)) {
            androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(), ByteUtils.byteArrayToBitmap(ByteUtils.base64StringToByteArray(scheme2.logoBase64)));
            roundedDrawable.setCornerRadius(12.0F);
            viewHolderClass.logoView.setImageDrawable(roundedDrawable);
        } else {
            // Resetting to null keeps a reused row from displaying the logo of the scheme it
            // showed before.
            viewHolderClass.logoView.setImageDrawable(null);
        }

        return currentView;

    }

}
