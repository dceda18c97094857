package uk.co.ixtetix.android.smartcard.sdk.interfaces;

/**
 * Events the SDK raises while it runs.
 */
public interface ISDKEvents {
    void SDKInitialised();
}
