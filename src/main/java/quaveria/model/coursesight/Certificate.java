package quaveria.model.coursesight;

/**
 * Plain holder for one certificate file; the filesize is kept as the string given and is never
 * parsed here.
 */
public class Certificate {

    /**
     * Public, so callers can assign it directly as well as through setFileData; the same array
     * reference is stored and returned.
     */
    public byte[] FileData;
    private String certificateNumber;
    private String contentType;
    private String filename;
    private String filesize;
    private String fileUrl;

    /**
     * Constructor
     *
     * @param filename the file name
     * @param filesize the file size
     * @param fileUrl the file url
     * @param contentType the type of content
     */
    public Certificate(String filename, String filesize, String fileUrl, String contentType) {
        // Only four fields are set here; certificateNumber and FileData stay null until their
        // setters are called.
        super();
        this.filename = filename;
        this.filesize = filesize;
        this.fileUrl = fileUrl;
        this.contentType = contentType;
    }

    /**
     * Get the certificate number
     *
     * @return the certificate number
     */
    public String getCertificateNumber() {
        return certificateNumber;
    }

    /**
     * Get the content type
     *
     * @return the content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get the file data
     *
     * @return the file data
     */
    public byte[] getFileData() {
        return FileData;
    }

    /**
     * Get the file url
     *
     * @return the file url
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Get the filename
     *
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Get the file size
     *
     * @return the file size
     */
    public String getFilesize() {
        return filesize;
    }

    /**
     * Set the certificate number
     *
     * @param certificateNumber the certificate number
     */
    public void setCertificateNumber(String certificateNumber) {
        this.certificateNumber = certificateNumber;
    }

    /**
     * Set the content type
     *
     * @param contentType the content type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Set the file data
     *
     * @param FileData the file data
     */
    public void setFileData(byte[] FileData) {
        this.FileData = FileData;
    }

    /**
     * Set the file url
     *
     * @param fileUrl the file url
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * Set the filename
     *
     * @param filename the filename
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Set the file size
     *
     * @param filesize the file size
     */
    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }
}
