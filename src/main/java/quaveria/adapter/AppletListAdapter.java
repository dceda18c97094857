/*
 * Binds each TrainingItem into the platform two-line list item, with the title in text1 and the
 * provider plus an optional expiry in text2. Tapping a row depends on the hosting context
 * implementing OnShowCertificates.
 */
package quaveria.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import quaveria.interfaces.OnShowCertificates;
import quaveria.model.TrainingItem;

import java.util.ArrayList;

/**
 * SkillSight qualifications: title, then provider and expiry. Tapping one that has certificate
 * files asks the context (an OnShowCertificates) to show them.
 */
public class AppletListAdapter extends ArrayAdapter<TrainingItem> {

	public AppletListAdapter(Context context, ArrayList<TrainingItem> items) {
		super(context, android.R.layout.simple_list_item_2, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		// With no expiry date the second line is just the provider. With one it gains a second
		// line such as "Expires 31/12/2025".
		final TrainingItem item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
		((TextView) view.findViewById(android.R.id.text2)).setText(item.expiryDate == null ? item.provider
				: item.provider + "\nExpires " + DateFormat.format("dd/MM/yyyy", item.expiryDate));
		// A new listener per bind captures this position's item, so a recycled view acts on what
		// it now shows. The context cast is reached only when the item has certificates.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!item.certificates.isEmpty()) {
					((OnShowCertificates) getContext()).ShowCertificates(item.certificates);
				}
			}
		});
		return view;
	}
}
