/*
 * Wraps an SDKStatus and gives the app only its connection status, keeping the logging flag out of
 * view.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;

/**
 * Result of getStatus.
 */
public class GetStatusTaskResult {
    private final SDKStatus sdkStatus;

    public GetStatusTaskResult(SDKStatus sdkStatus) {
        this.sdkStatus = sdkStatus;
    }

    public enumConnectionStatus getConnectionStatus() {
        // Read from the wrapped status on every call; a null SDKStatus passed to the constructor
        // throws here.
        return sdkStatus.connectionStatus;
    }
}
