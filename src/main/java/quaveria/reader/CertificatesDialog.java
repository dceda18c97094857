package quaveria.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import quaveria.interfaces.OnDownloadFile;
import quaveria.model.Certificate;

import java.util.ArrayList;

/**
 * Lists a qualification's certificate files; choosing one hands it to downloadListener and
 * closes the list. certificates and downloadListener must be set before the dialog is shown; the
 * file ids and names are kept in the saved state.
 */
public class CertificatesDialog extends DialogFragment {
	public ArrayList<Certificate> certificates;
	public OnDownloadFile downloadListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created by the system (e.g. after rotation): the list comes back from the saved
		// state, and a chosen file goes to the re-created screen.
		if (savedInstanceState != null) {
			String[] ids = savedInstanceState.getStringArray("fileIds");
			String[] names = savedInstanceState.getStringArray("fileNames");
			certificates = new ArrayList<Certificate>();
			for (int i = 0; i < ids.length; i++) {
				Certificate certificate = new Certificate();
				certificate.fileId = ids[i];
				certificate.fileName = names[i];
				certificates.add(certificate);
			}
			downloadListener = (OnDownloadFile) getActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String[] ids = new String[certificates.size()];
		String[] names = new String[certificates.size()];
		for (int i = 0; i < certificates.size(); i++) {
			ids[i] = certificates.get(i).fileId;
			names[i] = certificates.get(i).fileName;
		}
		outState.putStringArray("fileIds", ids);
		outState.putStringArray("fileNames", names);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.certificatesdialogfragment, container, false);
		ArrayList<String> names = new ArrayList<String>();
		for (Certificate certificate : certificates) {
			names.add(certificate.fileName);
		}
		ListView list = (ListView) view.findViewById(R.id.lvCertificates);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.certificate_listitem, R.id.txtCertifcateName, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				Certificate certificate = certificates.get(position);
				downloadListener.DownloadFile(certificate.fileId, certificate.fileName);
				dismiss();
			}
		});
		getDialog().setTitle(R.string.dlg_certificates_title);
		return view;
	}
}
