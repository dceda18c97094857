package quaveria.reader.sync;

/**
 * No constructor is declared, so only the implicit no-argument one exists.
 */
public class JSONResponse_GetQRReaderConfig {
    public String serverDateTimeUTC;
    public long timeWarningThresholdSeconds;
}
