package com.dalleto.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.dalleto.app.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.runtime.ReactHostImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import host.HostRunner;
import unnamed.VpnState;

@RunWith(HostRunner.class)
public class SyncJobTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ReactHostImpl host = (ReactHostImpl) app.getReactHost();

    private static JobParameters params() {
        return new JobParameters(null, null, 7301, new PersistableBundle(), null, null, 0, false, false, false,
                null, null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startReact() {
        host.start();
        idle();
    }

    private HeadlessJsTaskContext registry() {
        return HeadlessJsTaskContext.getInstance(host.getCurrentReactContext());
    }

    private static DalletoSyncJob job() {
        return Robolectric.buildService(DalletoSyncJob.class).create().get();
    }

    @Test
    public void runningReactGetsTheTaskAtOnceAndTheJobEndsWithIt() {
        startReact();
        final DalletoSyncJob job = job();
        assertTrue(job.onStartJob(params()));
        idle();
        final HeadlessJsTaskConfig config = registry().tasks.get(job.taskId);
        assertEquals("DalletoBackground", config.taskKey);
        assertEquals(300000L, config.timeout);
        // another headless task ending is not this job's end
        registry().finishTask(registry().startTask(new HeadlessJsTaskConfig(Arguments.createMap())));
        idle();
        assertFalse(shadowOf(job).getIsJobFinished());

        registry().finishTask(job.taskId);
        idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(-1, job.taskId);
        assertFalse(registry().listeners.contains(job));
        assertFalse(job.handler.hasCallbacks(job.timeoutRunnable));
    }

    @Test
    public void reactNotStartedIsStartedFirst() throws Exception {
        assertNull(host.getCurrentReactContext());
        final DalletoSyncJob job = job();
        assertTrue(job.onStartJob(params()));
        host.bgExecutor.submit(() -> { }).get();
        idle();
        assertNotNull(host.getCurrentReactContext());
        assertTrue(host.reactInstanceEventListeners.isEmpty());
        assertNotNull(registry().tasks.get(job.taskId));
        assertTrue(registry().listeners.contains(job));
        assertSame(registry(), job.activeSync);
    }

    @Test
    public void refusesWhileTheTunnelRuns() {
        DalletoVpnService.state = VpnState.CONNECTED;
        try {
            assertFalse(job().onStartJob(params()));
            assertTrue(host.reactInstanceEventListeners.isEmpty());
            assertNull(host.getCurrentReactContext());
        } finally {
            DalletoVpnService.state = VpnState.OFF;
        }
    }

    @Test
    public void timeoutEndsTheJobOnce() {
        startReact();
        final DalletoSyncJob job = job();
        job.onStartJob(params());
        idle();
        final int taskId = job.taskId;
        assertTrue(job.handler.hasCallbacks(job.timeoutRunnable));
        // the job's own timer (330 s) as it fires
        job.timeoutRunnable.run();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(registry().listeners.contains(job));
        registry().finishTask(taskId);
        idle();
        assertEquals(-1, job.taskId);
    }

    @Test
    public void stopEndsTheJobWithoutFinishingIt() throws Exception {
        final DalletoSyncJob job = job();
        job.onStartJob(params());
        assertFalse(job.onStopJob(params()));
        // React comes up after the stop: no task is started for the stopped job
        host.bgExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(330000L));
        assertTrue(host.reactInstanceEventListeners.isEmpty());
        assertTrue(registry().tasks.isEmpty());
        assertFalse(shadowOf(job).getIsJobFinished());
        assertNull(job.activeSync);
    }

    @Test
    public void theServiceStartsTheHeadlessTask() {
        startReact();
        final DalletoVpnService service = Robolectric.buildService(DalletoVpnService.class).get();
        assertTrue(service.requestBackgroundSync(true, false));
        final Intent started = shadowOf(app).getNextStartedService();
        final ServiceController<DalletoBackgroundTask> task =
                Robolectric.buildService(DalletoBackgroundTask.class, started).create().startCommand(0, 3);
        idle();
        final HeadlessJsTaskConfig config = registry().tasks.values().iterator().next();
        assertEquals("DalletoBackground", config.taskKey);
        assertEquals(true, config.data.get("networkChanged"));
        assertEquals(false, config.data.get("trouble"));
        // the task's timeout ends it, and the fallback stop (330 s) stops this start of the service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(330000L));
        assertTrue(registry().tasks.isEmpty());
        assertEquals(3, shadowOf(task.get()).getStopSelfId());
    }
}
