/*
 * Checks that `UpgradeTask` records an install type or install success and wakes a thread waiting
 * on the task's monitor. A helper thread waits on the task as a worker would, each call must end
 * that wait, and the field it set is checked after the thread has finished.
 */
package com.zalverex.sciflyui.thememanager.download.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalverex.sciflyui.thememanager.download.db.TaskPersisManager;
import com.zalverex.sciflyui.thememanager.task.TaskModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallHandOffTest {

    @Test
    public void installTypeAndResultAreRecordedAndWakeTheWaitingWorker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A blank model is enough, because no download is started.
        UpgradeTask task = new UpgradeTask(context, new TaskModel(), new TaskPersisManager(context));

        Thread worker = waitingOn(task);
        // Type 2 is stored as given, and the call must notify the waiting thread.
        task.commitInstall(2);
        // The join is bounded to ten seconds, so a missed notify fails the isAlive check and does
        // not hang the test.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertEquals(2, task.installType);

        worker = waitingOn(task);
        task.notifyInstallSuccess();
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertTrue(task.installSuccess);
    }

    /** A thread that waits on the task's monitor, as a worker waiting for the install does. */
    private static Thread waitingOn(Object task) throws InterruptedException {
        Thread worker = new Thread(() -> {
            synchronized (task) {
                try {
                    task.wait();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag, and the thread then ends.
                    Thread.currentThread().interrupt();
                }
            }
        });
        worker.start();
        for (int i = 0; i < 1000 && worker.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.WAITING, worker.getState());
        return worker;
    }
}
