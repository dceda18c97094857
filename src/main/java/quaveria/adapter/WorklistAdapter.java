/*
 * Binds each WorklistItem into the platform simple_list_item_2 layout, with the title in text1 and
 * the provider in text2. A recycled view is reused when one is offered.
 */
package quaveria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import quaveria.model.WorklistItem;

import java.util.ArrayList;

/**
 * SkillSight worklist courses: title, then provider.
 */
public class WorklistAdapter extends ArrayAdapter<WorklistItem> {

	public WorklistAdapter(Context context, ArrayList<WorklistItem> items) {
		super(context, android.R.layout.simple_list_item_2, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing a recycled view works because both text views are rewritten on every bind. Rows
		// get no click handling.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		WorklistItem item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
		((TextView) view.findViewById(android.R.id.text2)).setText(item.provider);
		return view;
	}
}
