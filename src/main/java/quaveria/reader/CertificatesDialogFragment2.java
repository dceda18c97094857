/*
 * Shows a dialog that lists certificates through CertificateListAdapter and passes download
 * requests to the given listener. The caller must set context, certificates and downloadListener
 * before the view is created, because onCreateView hands all three straight to the adapter.
 */
package quaveria.reader;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import adapters.CertificateListAdapter;
import quaveria.interfaces.IOnDownloadFile;
import quaveria.model.coursesight.Certificate;

import java.util.ArrayList;

public class CertificatesDialogFragment2 extends androidx.fragment.app.DialogFragment {
    public ArrayList<Certificate> certificates;
    public Context context;
    private ListView certificatesList;
    public IOnDownloadFile downloadListener;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.certificatesdialogfragment, viewGroup, false);
        // Retaining the instance keeps the public fields across configuration changes, so a
        // recreated view rebuilds the adapter over the same list.
        setRetainInstance(true);
        ListView listView = (ListView) inflate.findViewById(R.id.lvCertificates);
        this.certificatesList = listView;
        CertificateListAdapter adapter = new CertificateListAdapter(this.context, R.layout.certificate_listitem, this.certificates, this.downloadListener);
        this.certificatesList.setAdapter(adapter);
        getDialog().setTitle((int) R.string.dlg_certificates_title);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message stops the dialog from sending its
        // dismiss notification while the view is being destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
