/*
 * Pairs the servers' connection status with a message-logging flag.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;

/**
 * Connection status of the SDK's servers.
 */
public class SDKStatus {
    public boolean logMessages;
    /**
     * Public and mutable; GetStatusTaskResult reads it on every call, so a later change here shows
     * through.
     */
    public enumConnectionStatus connectionStatus;

    public SDKStatus(boolean logMessages, enumConnectionStatus connectionStatus) {
        this.logMessages = logMessages;
        this.connectionStatus = connectionStatus;
    }
}
