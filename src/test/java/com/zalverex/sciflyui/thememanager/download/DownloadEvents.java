/*
 * Records the progress and state callbacks of one upgrade task so the tests and the example can
 * check or print them. `follow` registers the object as both listener kinds, and every callback
 * goes through `hear`. `hear` appends "event info" to `heard`, echoes the event when a stream was
 * given, and releases `awaitEnd` on the first ending event. Only the two download outcomes and a
 * failed preparation count as an ending; install and clean events are recorded but never release
 * the wait.
 */
package com.zalverex.sciflyui.thememanager.download;

import com.zalverex.sciflyui.thememanager.download.task.UpgradeTask;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hears one task's progress and state events: keeps each as "event info", prints it with the task
 * id when given a stream, and marks the end of the download (success, failure or failed
 * preparation).
 */
public class DownloadEvents implements IUpgradeStateListener, IDownloadProgressListener {

    /**
     * Callbacks append here while the test thread reads, so a copy-on-write list lets the test
     * iterate without locking; the order is the order in which events arrived.
     */
    public final List<String> heard = new CopyOnWriteArrayList<String>();

    /**
     * One count, so the first ending event opens the latch; later ending events call countDown on
     * zero, which has no effect.
     */
    private final CountDownLatch ended = new CountDownLatch(1);

    /**
     * May be null, which makes the listener silent.
     */
    private final PrintStream out;

    public DownloadEvents(PrintStream out) {
        this.out = out;
    }

    /**
     * Registers these events as the task's progress listener, at the given rate, and as a state
     * listener. Made before the task starts, they are registered at once after.
     */
    public DownloadEvents follow(UpgradeTask task, int notifyRate) {
        // The rate is passed through unchanged; the tests use 10 and expect a percent event at
        // least every 10 points.
        task.setDownloadSizeChangeListener(this, notifyRate);
        task.registUpgradeStateListener(this);
        return this;
    }

    /** Waits up to a minute for the end of the download; false on time-out. */
    public boolean awaitEnd() throws InterruptedException {
        return ended.await(60, TimeUnit.SECONDS);
    }

    /**
     * The entry is event and info joined by one space, so an empty info leaves a trailing space,
     * as in "pause " or "downloadFailed ", which the tests match exactly.
     */
    private void hear(int taskId, String event, String info, boolean end) {
        heard.add(event + " " + info);
        if (out != null) {
            out.println("task " + taskId + ": " + event + " " + info);
        }
        if (end) {
            ended.countDown();
        }
    }

    @Override
    public void onDownloadSizeChange(int taskId, int downloadedSize) {
        // The value is recorded under "percent", and the tests read it as a percent from 0 to 100.
        hear(taskId, "percent", String.valueOf(downloadedSize), false);
    }

    @Override
    public void onResume(int taskId, String info) {
        hear(taskId, "resume", info, false);
    }

    @Override
    public void onPause(int taskId, String info) {
        hear(taskId, "pause", info, false);
    }

    @Override
    public void onPreparedSuccess(int taskId, String info) {
        hear(taskId, "prepared", info, false);
    }

    @Override
    public void onPreparedFailed(int taskId, String info) {
        // Preparation failing ends the task before any download, so it releases the wait as well.
        hear(taskId, "prepareFailed", info, true);
    }

    @Override
    public void onDownloadedSuccess(int taskId, String info) {
        hear(taskId, "downloaded", info, true);
    }

    @Override
    public void onDownloadFailed(int taskId, String info) {
        hear(taskId, "downloadFailed", info, true);
    }

    @Override
    public void onInstalledSuccess(int taskId, String info) {
        // An install result comes after the download has ended, so it does not count toward the
        // end a waiter is watching for.
        hear(taskId, "installed", info, false);
    }

    @Override
    public void onInstalledFailed(int taskId, String info) {
        hear(taskId, "installFailed", info, false);
    }

    @Override
    public void onCleanSuccess(int taskId, String info) {
        hear(taskId, "cleaned", info, false);
    }

    @Override
    public void onCleanFailed(int taskId, String info) {
        hear(taskId, "cleanFailed", info, false);
    }
}
