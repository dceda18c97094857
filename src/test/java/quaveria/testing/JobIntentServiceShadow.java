package quaveria.testing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's job scheduler keeps work enqueued for a JobIntentService without running it. With
 * this shadow the work is run as the platform would: the service is created, and its onHandleWork
 * runs on one background thread, one work item at a time.
 */
@Implements(JobIntentService.class)
public class JobIntentServiceShadow {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final AtomicInteger running = new AtomicInteger();

    @Implementation
    protected static void enqueueWork(Context context, Class<? extends JobIntentService> cls, int jobId, Intent work) {
        running.incrementAndGet();
        Runnable start = () -> {
            JobIntentService service = Robolectric.buildService(cls, work).create().get();
            worker.execute(() -> {
                try {
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    onHandleWork.invoke(service, work);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    running.decrementAndGet();
                }
            });
        };
        // a service is created on the main thread, whichever thread enqueues its work
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
    }

    /** True when no enqueued work is waiting or running. */
    public static boolean isIdle() {
        return running.get() == 0;
    }
}
