/*
 * Binds each CertificateRecord to a row, showing its name and a formatted issue date. Each row
 * also gets a click listener that passes the record's certificate list to the OnShowCSCertificates
 * given at construction.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.smartcard.CertificateRecord;
import quaveria.interfaces.OnShowCSCertificates;
import quaveria.reader.R;

/**
 * One row per CourseSight outcome: its name and issue date; a tapped row with files shows them.
 */
public class CourseSightAdapter extends ArrayAdapter<CertificateRecord> {
    private final int rowResourceId;
    private final OnShowCSCertificates listener;

    public CourseSightAdapter(Context context, int rowResourceId, ArrayList<CertificateRecord> records, OnShowCSCertificates listener) {
        super(context, rowResourceId, records);
        this.rowResourceId = rowResourceId;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowResourceId, parent, false);
        // A null issue date shows as an empty string instead of reaching the formatter. Dates use
        // English month abbreviations whatever the device locale, e.g. "05 Mar 2024".
        final CertificateRecord record = getItem(position);
        ((TextView) row.findViewById(R.id.txtCourseTitle)).setText(record.name);
        ((TextView) row.findViewById(R.id.txtAchievementDate)).setText(record.issueDate == null ? "" : new SimpleDateFormat("dd MMM yyyy", new Locale("en")).format(record.issueDate));
        // The listener is replaced on every bind, so a recycled row acts on the record it now
        // shows. Tapping a record with an empty certificate list does nothing.
        row.setOnClickListener(v -> {
            if (!record.certificates.isEmpty()) {
                listener.ShowCertificates(record.certificates);
            }
        });
        return row;
    }
}
