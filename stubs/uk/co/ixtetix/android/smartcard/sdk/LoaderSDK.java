// Stand-in for the SDK's native secret loader (a sibling of quaveria.implementation.LoaderGSR,
// whose library is not here): gives the values of our own settings, the system properties
// "sdk.loader.<index>" and "sdk.loader.primary-key" (set for the tests in pom.xml). A value that
// is not set reads as empty, as the native loader's failure does.
package uk.co.ixtetix.android.smartcard.sdk;

import java.nio.charset.StandardCharsets;

class LoaderSDK {

    static String getString(int index) {
        return System.getProperty("sdk.loader." + index, "");
    }

    static byte[] getKeyBytes(int index) {
        return getString(index).getBytes(StandardCharsets.UTF_8);
    }

    static String getPrimaryKey() {
        return System.getProperty("sdk.loader.primary-key", "");
    }
}
