/*
 * A single shared, stateless comparator; FileListing uses it to order qualification files before
 * wrapping them. It is a raw Comparator, so it casts both arguments and throws ClassCastException
 * for other types.
 */
package app.smartcard;

import java.util.Comparator;

import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSQualificationFile;

public final class FileNameComparator implements Comparator {
    public static final FileNameComparator INSTANCE = new FileNameComparator();

    private FileNameComparator() {
    }

    // Orders qualification files by file name, ignoring case.
    @Override
    public final int compare(Object first, Object second) {
        CSCSQualificationFile firstFile = (CSCSQualificationFile) first;
        CSCSQualificationFile secondFile = (CSCSQualificationFile) second;
        // Lowercases with the default locale, then compares by UTF-16 code units, so "A.pdf" sorts
        // before "b.pdf"; a null FileName throws NullPointerException.
        return firstFile.FileName.toLowerCase().compareTo(secondFile.FileName.toLowerCase());
    }
}
