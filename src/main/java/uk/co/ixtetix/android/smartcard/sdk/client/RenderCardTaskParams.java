/*
 * Mutable parameter bundle for rendering a card: a scheme ID, a string-keyed map of render data,
 * and optional rounding settings whose presence alone switches rounding on.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams;

public class RenderCardTaskParams {
    public String schemeID;
    public HashMap<String, String> renderCardDataMap;
    /* Determines whether rounding is applied - if not, pass in null - otherwise, create an instance with params */
    public CardRenderRoundingParams roundingParams = null;

    public RenderCardTaskParams(String schemeID, HashMap<String, String> renderCardDataMap) {
        this.schemeID = schemeID;
        this.renderCardDataMap = renderCardDataMap;
    }

    public RenderCardTaskParams(String schemeID, HashMap<String, String> renderCardDataMap, CardRenderRoundingParams roundingParams) {
        this.schemeID = schemeID;
        this.renderCardDataMap = renderCardDataMap;
        this.roundingParams = roundingParams;
    }

    /**
     * Rounding is on exactly when roundingParams is non-null, so the two-argument constructor
     * always yields no rounding.
     */
    public boolean isApplyRounding() {
        return roundingParams != null;
    }
}
