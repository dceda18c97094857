package quaveria.interfaces;

import java.util.List;

import app.smartcard.DownloadFile;

/**
 * Provides functions for processing file attachments on card data
 */
public interface ICardDataFileAttachmentHandler {

    /**
     * Download a file
     * @param fileid the id of the file to download
     * @param filename the desired filename to save the file as
     */
    void downloadFile(String fileid, String filename);

    /**
     * Handle click on file attachments on card data
     * @param files the file attachments on the card data
     */
    void onFileAttachmentsClicked(List<DownloadFile> files);
}
