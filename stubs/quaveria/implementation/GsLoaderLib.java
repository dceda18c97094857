// Stand-in for the native library gs-loader-lib behind quaveria.implementation.LoaderGSR (the
// .so is not here). It decodes nothing: it gives the values of our own settings, the system
// properties "gsr.loader.password" (tp323, the swipe database's password) and
// "gsr.loader.<seed>" (xz77, the string for that seed, as UTF-8). A value that is not set reads as
// the native loader's failure: null.
package quaveria.implementation;

import java.nio.charset.StandardCharsets;

class GsLoaderLib {

    static String tp323() {
        return System.getProperty("gsr.loader.password");
    }

    static byte[] xz77(int seed) {
        String value = System.getProperty("gsr.loader." + seed);
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }
}
