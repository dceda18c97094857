/*
 * Parses a version string into three numeric parts plus dot-separated pre-release identifiers,
 * dropping anything after '+', and orders instances by those parts.
 */
package uk.co.ixtetix.android.smartcard.sdk.helpers;

/**
 * A semantic version (major.minor.patch[-pre-release][+build]) ordered as semver 2.0 orders them;
 * build metadata is ignored. An unreadable version throws IllegalArgumentException.
 */
public class VersionChecker implements Comparable<VersionChecker> {

    private final long[] numbers = new long[3];
    private final String[] preRelease;

    public VersionChecker(String version) {
        String core = version.trim();
        // Build metadata is cut first, so a '-' inside it, as in 1.0.0+build-5, is not taken as a
        // pre-release.
        int plus = core.indexOf('+');
        if (plus >= 0) {
            core = core.substring(0, plus);
        }
        int dash = core.indexOf('-');
        // Everything after the first '-' becomes identifiers: 1.2.3-beta.2 gives {beta, 2}, and an
        // empty array marks a release.
        preRelease = dash >= 0 ? core.substring(dash + 1).split("\\.") : new String[0];
        if (dash >= 0) {
            core = core.substring(0, dash);
        }
        String[] parts = core.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a semantic version: " + version);
        }
        for (int i = 0; i < 3; i++) {
            // Long.parseLong throws NumberFormatException, a subclass of IllegalArgumentException,
            // for empty or non-digit parts such as the x in 1.x.3.
            numbers[i] = Long.parseLong(parts[i]);
        }
    }

    @Override
    public int compareTo(VersionChecker other) {
        for (int i = 0; i < 3; i++) {
            if (numbers[i] != other.numbers[i]) {
                return Long.compare(numbers[i], other.numbers[i]);
            }
        }
        // a pre-release comes before its release
        if (preRelease.length == 0 || other.preRelease.length == 0) {
            // When only one side has no identifiers, that side is the release and sorts higher:
            // 1.0.0 against 1.0.0-rc gives Boolean.compare(true, false) = 1.
            return Boolean.compare(preRelease.length == 0, other.preRelease.length == 0);
        }
        for (int i = 0; i < Math.min(preRelease.length, other.preRelease.length); i++) {
            int result = comparePart(preRelease[i], other.preRelease[i]);
            if (result != 0) {
                return result;
            }
        }
        // If every shared identifier is equal, the longer list wins, so 1.0.0-alpha.1 follows
        // 1.0.0-alpha.
        return Integer.compare(preRelease.length, other.preRelease.length);
    }

    private static int comparePart(String a, String b) {
        boolean aNumeric = a.matches("\\d+");
        boolean bNumeric = b.matches("\\d+");
        if (aNumeric && bNumeric) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        if (aNumeric != bNumeric) {
            // Numeric identifiers rank below alphanumeric ones, so 1.0.0-1 precedes 1.0.0-alpha.
            return aNumeric ? -1 : 1;
        }
        return a.compareTo(b);
    }
}
