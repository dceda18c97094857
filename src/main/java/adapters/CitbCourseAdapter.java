/*
 * Binds each CITBCourseData in the list to a row, writing its title and award date into two text
 * views. The row layout passed to the constructor must contain txtCourseTitle and
 * txtAchievementDate.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import quaveria.reader.R;
import uk.co.ixtetix.android.smartcard.sdk.client.CITBCourseData;

/**
 * One row per CITB course: its title and date of award.
 */
public class CitbCourseAdapter extends ArrayAdapter<CITBCourseData> {
    private final int rowResourceId;

    public CitbCourseAdapter(Context context, int rowResourceId, List<CITBCourseData> courses) {
        super(context, rowResourceId, courses);
        this.rowResourceId = rowResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, because both text views are rewritten below.
        // Inflating against the parent without attaching it gives the row the parent's layout
        // params without adding it twice.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowResourceId, parent, false);
        CITBCourseData course = getItem(position);
        ((TextView) row.findViewById(R.id.txtCourseTitle)).setText(course.getTitle());
        ((TextView) row.findViewById(R.id.txtAchievementDate)).setText(course.getDateOfAward());
        return row;
    }
}
