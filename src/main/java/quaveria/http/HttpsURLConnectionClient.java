package quaveria.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file's bytes with a GET.
 */
public class HttpsURLConnectionClient {

    /**
     * Returns the body of the file at url, or null when the server has no such file.
     */
    public Object GetResponse(String url, String authorization, String fileName) throws WebServiceException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (authorization != null)
                connection.setRequestProperty("Authorization", authorization);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                return null;
            if (connection.getResponseCode() >= 300)
                throw new WebServiceException("Error downloading " + fileName + ": HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                return out.toByteArray();
            }
        } catch (java.io.IOException e) {
            throw new WebServiceException("Error downloading " + fileName + ": " + e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
