package uk.co.ixtetix.android.smartcard.sdk.client

/**
 * Holds one course record, with its award and expiry dates kept as strings.
 */
data class CITBCourseData(
        val courseCode: String,
        val scheme: String,
        val title: String,
        val dateOfAward: String,
        val dateOfExpiry: String) {
}
