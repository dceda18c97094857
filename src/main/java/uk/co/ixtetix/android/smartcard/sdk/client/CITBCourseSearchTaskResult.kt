package uk.co.ixtetix.android.smartcard.sdk.client

/**
 * Course records found by a course search; only code in this module can create one.
 */
class CITBCourseSearchTaskResult internal constructor(
        val resultList: List<CITBCourseData>)
