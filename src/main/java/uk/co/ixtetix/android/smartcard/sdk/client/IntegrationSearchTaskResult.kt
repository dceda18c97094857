package uk.co.ixtetix.android.smartcard.sdk.client

/**
 * Holds an integration search response as one string; only code in this module can build it.
 */
class IntegrationSearchTaskResult internal constructor(
        val response: String)
