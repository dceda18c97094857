/*
 * Abstract JobIntentService base that, after the platform's own lifecycle step, makes two static
 * calls on creation and one on destruction.
 */
package com.dalrevex.dalrevex4android.services;

import androidx.core.app.JobIntentService;

public abstract class DalrevexPostService extends JobIntentService {
    @Override
    public void onCreate() {
        super.onCreate();

        b3.b_2.a();
        b3.a_2.c("onCreate() in DalrevexPostService executed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        b3.a_2.c("onDestroy() in DalrevexPostService executed");
    }
}
