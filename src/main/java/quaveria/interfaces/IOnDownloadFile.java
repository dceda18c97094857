package quaveria.interfaces;

/**
 * Provides functions for working with download file result
 */
public interface IOnDownloadFile {
    /**
     * Download the file
     * @param fileid the id of the file to download
     * @param filename the desired filename to save the file as
     * @param errorMessage the error message to return if the file downloader failed
     */
    void DownloadFile(String fileid, String filename, String errorMessage);
}
