package quaveria.enums;

/**
 * Outcome of one SubmitOfflineQRCodeReadTask job, broadcast as its ordinal.
 */
public enum enumOfflineProcessingResult {
    ERROR,
    NOT_FOUND,
    SUCCESS,
    THROTTLED
}
