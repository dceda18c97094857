package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quaveria.interfaces.ICardDataFileAttachmentHandler;
import quaveria.interfaces.IDownloadFile;
import quaveria.interfaces.IOnDownloadFile;
import quaveria.model.coursesight.Certificate;
import quaveria.reader.R;

/**
 * Lists file names; a tapped row downloads its file: a card data attachment through the context
 * (an ICardDataFileAttachmentHandler), a CourseSight certificate through the download listener.
 */
public class CertificateListAdapter extends ArrayAdapter<Object> {
    private final int rowResourceId;
    private final IOnDownloadFile downloadListener;

    public CertificateListAdapter(Context context, int rowResourceId, List<IDownloadFile> files) {
        super(context, rowResourceId, new ArrayList<Object>(files));
        this.rowResourceId = rowResourceId;
        this.downloadListener = null;
    }

    public CertificateListAdapter(Context context, int rowResourceId, ArrayList<Certificate> certificates, IOnDownloadFile downloadListener) {
        super(context, rowResourceId, new ArrayList<Object>(certificates));
        this.rowResourceId = rowResourceId;
        this.downloadListener = downloadListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowResourceId, parent, false);
        final Object item = getItem(position);
        TextView name = row.findViewById(R.id.txtCertifcateName);
        if (item instanceof Certificate) {
            final Certificate certificate = (Certificate) item;
            name.setText(certificate.getFilename());
            // CourseSightFragment hands the second value on as the certificate's name and the third as
            // its content type (DownloadCertificateTask's Certificate(filename, size, url, contentType)).
            row.setOnClickListener(v -> downloadListener.DownloadFile(certificate.getFileUrl(), certificate.getFilename(), certificate.getContentType()));
        } else {
            final IDownloadFile file = (IDownloadFile) item;
            name.setText(file.getFilename());
            row.setOnClickListener(v -> ((ICardDataFileAttachmentHandler) getContext()).downloadFile(file.getFileId(), file.getFilename()));
        }
        return row;
    }
}
