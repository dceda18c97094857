/*
 * Records, on the thread that constructs it, whether that thread has a Looper and whether it is an
 * IntentService worker. a() returns true only when a looper exists and the thread is not an
 * IntentService. b() throws IllegalStateException naming whichever condition fails.
 */
package app.realm;

import android.os.Looper;
import android.support.v4.media.d_2;

public class LooperThreadChecker implements io.realm.internal.a_2 {
    private final boolean isIntentService;
    /**
     * Looper.myLooper() reads the current thread, so the object must be built on the thread being
     * checked.
     */
    private final Looper looper = Looper.myLooper();

    public LooperThreadChecker() {
        String name = Thread.currentThread().getName();
        this.isIntentService = name != null && name.startsWith("IntentService[");
    }

    @Override // io.realm.internal.a_2
    public boolean a() {
        return this.looper != null && !this.isIntentService;
    }

    @Override // io.realm.internal.a_2
    public void b(String str) {
        // The looper check comes first, so a thread that fails both checks gets the looper
        // message.
        if (this.looper == null) {
            // A null str gives the explanation alone.
            throw new IllegalStateException(str != null ? d_2.a(str, " ", "Realm cannot be automatically updated on a thread without a looper.") : "Realm cannot be automatically updated on a thread without a looper.");
        } else if (this.isIntentService) {
            throw new IllegalStateException(str != null ? d_2.a(str, " ", "Realm cannot be automatically updated on an IntentService thread.") : "Realm cannot be automatically updated on an IntentService thread.");
        }
    }
}
