/*
 * Callback interface whose single method takes a URL and a file name.
 */
package quaveria.interfaces;

public interface OnDownloadFile {
    public void DownloadFile(String url, String fileName);
}
