/*
 * Displays a caller-supplied list of IDownloadFile items in a dialog. The certificates and context
 * fields must be set before the view is built, because onCreateView passes both straight to a
 * CertificateListAdapter on the lvCertificates list.
 */
package quaveria.reader;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import adapters.CertificateListAdapter;
import quaveria.interfaces.IDownloadFile;

import java.util.List;

public class CertificatesDialogFragment extends DialogFragment {

    public List<IDownloadFile> certificates;
    public Context context;

    private ListView certificateList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.certificatesdialogfragment, container, false);

        // Retaining the instance keeps this same object, and so the certificates and context
        // already set, across configuration changes; onDestroyView checks this flag.
        setRetainInstance(true);
        certificateList = view.findViewById(R.id.lvCertificates);

        CertificateListAdapter certificateListAdapter = new CertificateListAdapter(context, R.layout.certificate_listitem, certificates);
        certificateList.setAdapter(certificateListAdapter);

        getDialog().setTitle(R.string.dlg_certificates_title);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clear the dialog's dismiss message before the view goes away
        if ((getDialog() != null) && (getRetainInstance()))
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
