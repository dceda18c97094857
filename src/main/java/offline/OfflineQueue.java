package offline;

/**
 * Lets one offline QR code submission run at a time, whether the background scheduler or the
 * swipe list started it: whoever takes the lock releases it when its work has finished.
 */
public class OfflineQueue {
    private static boolean locked = false;

    /**
     * Takes the lock; false when it is already held.
     */
    public static synchronized boolean tryLock() {
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    public static synchronized void release() {
        locked = false;
    }
}
