package quaveria.implementation;

/**
 * Simple wrapper to hide the native calls
 */
public class LoaderGSR
{
	/**
	 * Set only after a load attempt returns without an exception, so a failed attempt leaves it
	 * false and a later call tries again.
	 */
	private static boolean loaded = false;

	/** Load library if not cached */
	public static synchronized void loadNativeLibrary() {
		//	Check if it has been loaded already
		if (loaded)
			return;
		//	Load it
		try {
			System.loadLibrary("gs-loader-lib");
		} catch (Exception e) {
			return;
		}
		//	Done
		loaded		= true;
	}

	/**
	 * Methods implemented in the native library; that library is not here, so GsLoaderLib
	 * (stubs/) gives them
	 */
	public static String tp323() { return GsLoaderLib.tp323(); }
	public static byte[] xz77(int seed) { return GsLoaderLib.xz77(seed); }

	/**
	 * Simple wrapper to convert the UTF-8 native data into a Java String (UTF-16)
	 * @param seed the value passed to the native layer
	 * @return the string obtained from the native layer, or an empty string on failure
	 */
	public static String decodeString(int seed) {
		byte[] b	= xz77(seed);
		// A null or empty result returns an empty string rather than throwing.
		if ( (b == null) || (b.length <= 0) )
			return "";
		//	Done
		try {
			// Any decoding failure falls through to the empty-string return below.
			return new String(b, "UTF-8");
		} catch (Exception e) {
		}
		//	Signal we failed the job
		return "";
	}
}
