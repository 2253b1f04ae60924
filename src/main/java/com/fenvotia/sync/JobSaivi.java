/*
 * Schedules, cancels and checks a single JobScheduler job that runs SaiviService when Wi-Fi is
 * available, and every method uses JOB_ID 1 for it. Each method fetches the scheduler from the
 * application context. The shared id is what lets cancelaJob and isJobServiceOn find the job that
 * calendarizaJob queued.
 */
package com.fenvotia.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JobSaivi {

    private final static String TAG = "JobSaivi";
    /**
     * Scheduling again with this id replaces any pending job that has it, rather than adding a
     * second one.
     */
    private final static  int JOB_ID = 1;





    public static void calendarizaJob(Context mContext) {

        JobScheduler mJobScheduler;
           mJobScheduler = (JobScheduler) mContext.getApplicationContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);


            ComponentName componentName = new ComponentName(mContext, SaiviService.class);

            // Requires a network with Wi-Fi transport before the job runs.
            NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();

            // setImportantWhileForeground exists only from API 28, so on older releases nothing is
            // scheduled and only a log line is written.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {

                // The 180000 ms override deadline makes the job run within 3 minutes even if no
                // Wi-Fi network appears.
                JobInfo jobInfo = new JobInfo.Builder(JOB_ID, componentName)
                        .setOverrideDeadline(180000)
                        .setImportantWhileForeground(true)
                        .setRequiredNetwork(networkRequest)
                        .build();
                int resultCode = mJobScheduler.schedule(jobInfo);
                if (resultCode == JobScheduler.RESULT_FAILURE) {
                    Log.i(TAG, "El trabajo de sync no fue planificado.");

                } else {

                    Log.i("Saivi:","El trabajo de sync ha sido planificado a las:" + new Date().toString());

                    Log.i(TAG,"JobId:"+jobInfo.getId());
                    // No minimum latency is set, so this logs [0-3]: 0 ms and 180000 ms converted
                    // to whole minutes.
                    Log.i(TAG,"Job Execution window(minutes):[" + TimeUnit.MILLISECONDS.toMinutes(jobInfo.getMinLatencyMillis())+"-" + TimeUnit.MILLISECONDS.toMinutes(jobInfo.getMaxExecutionDelayMillis())+"]");
                    Log.i(TAG,"Job Component:" + jobInfo.getService().getClassName());

                }

            }else {
                Log.i("Saivi:","JobScheduler no esta soportado!!!");
            }
        }





    public static void cancelaJob(Context mContext) {

        JobScheduler mJobScheduler;
        mJobScheduler = (JobScheduler) mContext.getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Cancelling an id with no pending job does nothing, and the log line below is written
        // either way.
        mJobScheduler.cancel(JOB_ID);
        Log.i("Saivi:","El trabajo de sync ha sido cancelado.");
    }


    public static boolean isJobServiceOn(Context mContext){

        boolean  hasBeenScheduled = false;

        JobScheduler mJobScheduler;
        mJobScheduler = (JobScheduler) mContext.getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        List<JobInfo>  allJobs = mJobScheduler.getAllPendingJobs();

        for(JobInfo jobInfo: allJobs){

            // Stops at the first match; with no pending jobs the loop is skipped and false is
            // returned.
            if (jobInfo.getId()== JOB_ID){

                hasBeenScheduled = true;
                Log.i(TAG,"JobId:"+jobInfo.getId());
                Log.i(TAG,"Job Execution window(minutes):[" + TimeUnit.MILLISECONDS.toMinutes(jobInfo.getMinLatencyMillis())+"-" + TimeUnit.MILLISECONDS.toMinutes(jobInfo.getMaxExecutionDelayMillis())+"]");
                Log.i(TAG,"Job Component:" + jobInfo.getService().getClassName());
                break;
            }

        }

        return hasBeenScheduled;

    }
}
