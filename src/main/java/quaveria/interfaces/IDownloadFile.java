package quaveria.interfaces;

/**
 * Provides functions for downloading files from coursesight
 */
public interface IDownloadFile {

    /**
     * Get the file id
     * @return the file id
     */
    String getFileId();

    /**
     * Get the desired filename to save the file as
     * @return the desired filename to save the file as
     */
    String getFilename();
}
