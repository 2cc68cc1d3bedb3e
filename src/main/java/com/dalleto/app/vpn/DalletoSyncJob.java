/*
 * Scheduled job that runs the app's headless React task while the VPN is off and then hands the
 * job back to JobScheduler. onStartJob stores the job parameters and then takes one of two paths.
 * When a React context exists, it starts the task at once on the UI thread; otherwise it registers
 * a StartupListener and starts React on the host's background executor. The job ends through
 * finishSync when the task whose id is in taskId finishes. A timeout of 330 000 ms is posted at
 * start and removed whenever the job ends or is stopped.
 */
package com.dalleto.app.vpn;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;
import com.facebook.react.runtime.ReactHostImpl;
import com.dalleto.app.MainApplication;

import unnamed.AuthenticateTask;
import unnamed.ModuleRunnable;
import unnamed.ReactStartTask;
import unnamed.ScheduledRunner;
import unnamed.StartupListener;

public final class DalletoSyncJob extends JobService implements HeadlessJsTaskEventListener {

    public static final int jobId = 0;

    /**
     * Main-thread handler used only for timeoutRunnable, so removeCallbacks on it cancels the
     * pending timeout.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * -1 means no task is tracked; onHeadlessJsTaskFinish ignores any id that does not match this
     * one.
     */
    public int taskId = -1;

    /**
     * Non-null while a job is in progress; finishSync and onStopJob clear it.
     */
    public JobParameters params;

    public HeadlessJsTaskContext activeSync;

    public final ModuleRunnable timeoutRunnable = new ModuleRunnable(24, this);

    @Override
    public final void onHeadlessJsTaskStart(int taskId) {
    }

    @Override
    public final void onHeadlessJsTaskFinish(int taskId) {
        if (taskId == this.taskId) {
            finishSync("done");
        }
    }

    public final void finishSync(String verdict) {
        JobParameters job = params;
        // Returning early when no job is held makes a second call do nothing, so the job is never
        // finished twice.
        if (job == null) {
            return;
        }
        params = null;
        taskId = -1;
        handler.removeCallbacks(timeoutRunnable);
        HeadlessJsTaskContext sync = activeSync;
        if (sync != null) {
            sync.listeners.remove(this);
        }
        activeSync = null;
        Log.i("DalletoVpn", "sync job: " + verdict);
        // false tells JobScheduler not to reschedule this run.
        jobFinished(job, false);
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        params.getClass();
        if (VpnUtilKt.isRunning()) {
            // Returning false ends the job at once, so no sync runs while the tunnel is up.
            return false;
        }
        Application app = getApplication();
        MainApplication application = app instanceof MainApplication
                ? (MainApplication) app : null;
        if (application == null) return false;
        ReactHost reactHost = (ReactHost) application.reactHost.getValue();
        if (reactHost == null) {
            return false;
        }
        // Stored before either start path so that finishSync has the job to hand back.
        this.params = params;

        HeadlessJsTaskConfig config = new HeadlessJsTaskConfig(Arguments.createMap());
        ReactHostImpl host = (ReactHostImpl) reactHost;
        ReactContext context = host.getCurrentReactContext();
        if (context != null) {
            if (this.params != null) {
                HeadlessJsTaskContext sync = HeadlessJsTaskContext.getInstance(context);
                this.activeSync = sync;
                sync.addListener(this);
                // The listener is registered before the task is posted to the UI thread, so the
                // task's finish event reaches this job.
                UiThreadUtil.runOnUiThread(new AuthenticateTask(this, sync, config, 6));
            }
        } else {
            // React ещё не поднят: задачу запустит слушатель, когда контекст появится.
            StartupListener listener = new StartupListener(
                    reactHost,
                    this,
                    config
            );
            host.reactInstanceEventListeners.add(listener);
            // ReactStartTask is submitted only after the listener is added, so the instance-ready
            // event cannot arrive before anyone listens.
            ScheduledRunner.submit(new ReactStartTask(host, 0), host.bgExecutor);
        }
        // The timeout is posted on both paths and counts from job start, not from when React
        // becomes ready.
        handler.postDelayed(this.timeoutRunnable, DalletoBackgroundTask.TIMEOUT_MS + 30000L);
        Log.i("DalletoVpn", "sync job: started");
        // true keeps the job alive until finishSync calls jobFinished.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        params.getClass();
        this.params = null;
        taskId = -1;
        handler.removeCallbacks(timeoutRunnable);
        HeadlessJsTaskContext sync = this.activeSync;
        if (sync != null) {
            sync.listeners.remove(this);
        }
        this.activeSync = null;
        // Does the same cleanup as finishSync but without jobFinished, since the system has
        // already stopped the job; false asks that it not be rescheduled.
        return false;
    }
}
