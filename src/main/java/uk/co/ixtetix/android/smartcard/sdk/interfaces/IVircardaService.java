package uk.co.ixtetix.android.smartcard.sdk.interfaces;

import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenRequest;
import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetQRReaderConfigResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloVircardaResponse;

/**
 * The Vircarda (virtual card, QR code) server. Calls are synchronous.
 */
public interface IVircardaService {

    GetCardDataFromReadTokenResponse GetCardDataFromReadToken(GetCardDataFromReadTokenRequest request);

    HelloVircardaResponse hello();

    GetQRReaderConfigResponse getQRReaderConfig();

    /**
     * Wakes the service up; true when it answered.
     */
    Boolean ensureVrdService();
}
