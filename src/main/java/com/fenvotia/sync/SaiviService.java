/*
 * JobService that receives the job queued by JobSaivi; onStartJob runs one Sync pass and then
 * reports the job as finished.
 */
package com.fenvotia.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

import java.util.Date;

public class SaiviService extends JobService {

    private Context mContext;
    private static final String TAG = "SaiviService";

    public SaiviService() {
        mContext = this;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Date mydate = new Date();
        Log.i(TAG,"Iniciando Sync..."+ mydate.toString());

        Sync sync =  new Sync(mContext);

        // Called synchronously on the thread that delivers onStartJob, which is the app's main
        // thread.
        sync.iniciaSync();


        jobFinished(jobParameters, false);

        return true;
    }



    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG,"Se detuvo la Sync. No se reunen las condiciones de execución");

        // Returning false asks the system not to reschedule the job when its conditions are lost.
        return false;
    }
}
