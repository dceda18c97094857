package uk.co.ixtetix.android.smartcard.sdk.client

/**
 * Wraps a list of course records as a single value.
 */
data class CITBCourseList(val courses: List<CITBCourseData>) {
}
