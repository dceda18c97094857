/*
 * Holds a file id and file name and exposes them through the IDownloadFile getters; the fields are
 * public, so later assignments show up in the getters.
 */
package app.smartcard;

import quaveria.interfaces.IDownloadFile;

public class DownloadFile implements IDownloadFile {

    public String fileId;
    public String fileName;

    public DownloadFile(String fileId, String fileName) {
        this.fileId = fileId;
        this.fileName = fileName;
    }

    @Override
    public String getFileId() {
        return fileId;
    }

    @Override
    public String getFilename() {
       return fileName;
    }

}
