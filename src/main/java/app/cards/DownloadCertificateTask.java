/*
 * Downloads one certificate file in the background and wraps its bytes in a Certificate. The
 * constructor prepares the authorization value. doInBackground fetches the file and stores either
 * the certificate or an error in public fields. onPostExecute only signals the callback, so the
 * caller must read those fields to learn the outcome.
 */
package app.cards;

import android.content.Context;
import android.os.AsyncTask;

import quaveria.reader.sync.HttpsURLConnectionClient;
import quaveria.reader.sync.JSONServiceException;
import quaveria.interfaces.OnTaskCompleted;
import quaveria.model.coursesight.Certificate;

import app.util.StringUtil;

public class DownloadCertificateTask extends AsyncTask<String, Void, String> {

    private OnTaskCompleted callback;
    public Certificate certificate;

    public JSONServiceException error;

    private String authorization;
    private String certName;
    private String url;
    private String fileName;

    public DownloadCertificateTask(Context callingContext, String url, String certName, String apiKey, String fileName, OnTaskCompleted callback) {
        this.callback = callback;
        this.url = url;
        this.certName = certName;
        this.fileName = fileName;

        // With no API key, authorization stays null and that null is passed to the request.
        if (apiKey != null)
            this.authorization = StringUtil.concat("ApiKey ", apiKey);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Object downloadedAttachment = new HttpsURLConnectionClient().GetResponse(this.url, this.authorization, fileName);
            // Any response that is not a byte array, null included, counts as missing and returns
            // "nok" with certificate left null.
            if((downloadedAttachment == null) || !(downloadedAttachment instanceof byte[])) {
                this.error = new JSONServiceException("File not found.");
                return "nok";
            }

            // The size field is the byte count as a decimal string; for example, a 2048-byte
            // response gives "2048".
            this.certificate = new Certificate(this.certName, String.valueOf(((byte[])downloadedAttachment).length), this.url, fileName);
            this.certificate.FileData = (byte[])downloadedAttachment;
        } catch(JSONServiceException e) {
            // A service failure records the exception but still returns "ok", leaving certificate
            // null.
            this.error = e;
        }
        return "ok";
    }

    @Override
    protected void onPostExecute(String result) {

        callback.onTaskCompleted("DownloadCSCertificateTask");

    }
}
