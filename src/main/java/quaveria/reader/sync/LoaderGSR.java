package quaveria.reader.sync;

public class LoaderGSR {

    private static boolean done = false;

    /**
     * Once a load succeeds, later calls return at once. An Exception leaves done false, so the
     * next call tries again; an UnsatisfiedLinkError is an Error and reaches the caller.
     */
    public static synchronized void load() {
        if (done)
            return;

        try {
            System.loadLibrary("nativeloader-lib");
            done = true;
        } catch (Exception e) {

        }
    }

    public static byte[] loaderInfo(int keyWhat) {
        return xz77(keyWhat);
    }

    /**
     * Returns "" for a null or empty result or when decoding fails.
     */
    public static String loaderInfoStr(int keyWhat) {
        byte[] b = xz77(keyWhat);

        String msg = "";
        if (b != null && b.length > 0) {
            try {
                msg = new String(b, "UTF-8");
            } catch (Exception e) {
                msg = "";
            }
        }
        return msg;
    }

    /**
     * As a native method it needs load() to have succeeded first.
     */
    public static native byte[] xz77(int keyWhat);
}
