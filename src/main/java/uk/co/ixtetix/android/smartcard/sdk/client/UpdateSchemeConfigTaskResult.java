package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * Result of updateSchemeConfig; the updated schemes are read back with getSchemeList.
 */
public class UpdateSchemeConfigTaskResult {
}
