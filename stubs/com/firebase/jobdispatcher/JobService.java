/*
 * Stand-in for firebase-jobdispatcher's JobService (com.firebase:firebase-jobdispatcher, not to be
 * had here). What it really is here: an android.app.Service with the two job callbacks the app's
 * MyJobService overrides. There is no dispatcher here to schedule or bind jobs, so nothing calls
 * them and onBind offers no binding.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
