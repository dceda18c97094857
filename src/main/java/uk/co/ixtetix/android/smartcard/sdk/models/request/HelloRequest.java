/*
 * Request body with one flag saying whether this client can check QR codes.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.request;

/**
 * Body of POST /hello.
 */
public class HelloRequest {
    public boolean supportsQRCodeVerification;

    public HelloRequest(boolean supportsQRCodeVerification) {
        this.supportsQRCodeVerification = supportsQRCodeVerification;
    }
}
