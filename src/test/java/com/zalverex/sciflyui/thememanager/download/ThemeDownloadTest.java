/*
 * Runs whole downloads against a local Jetty server and checks the file on disk, the events heard
 * and the stored task status. Every test serves one folder holding "blue.zip", filled with 300000
 * seeded random bytes, and gets a fresh manager. `createTask` stores a theme task that points at
 * the server, and `download` starts it and waits for an ending event. Where a worker can finish
 * before a listener is registered, `awaitStatus` polls the stored status instead. Cancel, restart
 * and pause are triggered from inside progress listeners, which run while the download is in
 * progress.
 */
package com.zalverex.sciflyui.thememanager.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalverex.sciflyui.thememanager.download.task.UpgradeTask;
import com.zalverex.sciflyui.thememanager.task.TaskModel;
import com.zalverex.sciflyui.thememanager.task.ThemeModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 300000 bytes, large enough that the listener hears several percent steps.
     */
    private final byte[] served = new byte[300000];

    private ThemeServer server;

    private UpgradeManager manager;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(served);
        File folder = tmp.newFolder("served");
        Files.write(new File(folder, "blue.zip").toPath(), served);
        // A new server per test on its own free port; `tearDown` stops it.
        server = new ThemeServer(folder);
        manager = new UpgradeManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private long createTask(String name, File local) {
        ThemeModel theme = new ThemeModel("theme." + name, "1.0", server.url(name), name);
        // The local path is stored as given, so the "downloaded" event is expected to carry this
        // same path.
        theme.mLocalUrl = local.getPath();
        return manager.createUpgradeTask(theme);
    }

    private DownloadEvents download(long id) throws InterruptedException {
        // A null stream keeps the events silent.
        DownloadEvents events = new DownloadEvents(null);
        assertTrue("the download did not end",
                events.follow(manager.startUpgradeTask(id, false), 10).awaitEnd());
        return events;
    }

    /** The worker can end before a listener is registered: the stored status tells. */
    private void awaitStatus(long id, int status) throws InterruptedException {
        // At most 1000 rounds of 10 ms, so about ten seconds before the assertion below reports
        // the status seen last.
        for (int i = 0; i < 1000 && manager.getUpgradeTask(id).getStatus() != status; i++) {
            Thread.sleep(10);
        }
        assertEquals(status, manager.getUpgradeTask(id).getStatus());
    }

    private static String last(DownloadEvents events) {
        // Throws when nothing was heard, which fails the test.
        return events.heard.get(events.heard.size() - 1);
    }

    @Test
    public void downloadFetchesTheServedFileIntoANewFolder() throws Exception {
        // None of "new/themes" exists yet, so the download has to create the folders.
        File local = new File(tmp.getRoot(), "new/themes/blue.zip");
        DownloadEvents events = download(createTask("blue.zip", local));

        assertArrayEquals(served, Files.readAllBytes(local.toPath()));
        assertEquals("downloaded " + local.getPath(), last(events));
        // The listener hears the percent at the rate it asked for, then 100.
        int last = 0;
        for (String event : events.heard) {
            if (event.startsWith("percent ")) {
                int percent = Integer.parseInt(event.substring("percent ".length()));
                assertTrue(event + " after " + last, percent == 100 || percent - last >= 10);
                last = percent;
            }
        }
        assertEquals(100, last);
    }

    @Test
    public void downloadStartsFromTheBytesOnDisk() throws Exception {
        File partial = tmp.newFile("blue.zip");
        // A third of the served file is on disk, so the download is expected to continue from byte
        // 100000 and end with the whole file.
        Files.write(partial.toPath(), Arrays.copyOf(served, 100000));
        download(createTask("blue.zip", partial));
        assertArrayEquals(served, Files.readAllBytes(partial.toPath()));

        // A file longer than the served one is fetched again from its first byte.
        File folder = new File(tmp.getRoot(), "served");
        Files.write(new File(folder, "long.zip").toPath(), served);
        File longer = tmp.newFile("long.zip");
        // 301000 bytes on disk against 300000 served; the expected result is exactly the served
        // bytes, so the extra 1000 must be gone.
        Files.write(longer.toPath(), Arrays.copyOf(served, served.length + 1000));
        download(createTask("long.zip", longer));
        assertArrayEquals(served, Files.readAllBytes(longer.toPath()));

        // A whole file is downloaded already, with no progress listener too.
        Files.write(new File(folder, "whole.zip").toPath(), served);
        File whole = tmp.newFile("whole.zip");
        Files.write(whole.toPath(), served);
        // No listener is registered, so the test watches the task model itself.
        UpgradeTask task = manager.startUpgradeTask(createTask("whole.zip", whole), false);
        for (int i = 0; i < 1000
                && task.getModel().getStatus() <= TaskModel.STATUS_DOWNLOADING; i++) {
            Thread.sleep(10);
        }
        assertEquals(TaskModel.STATUS_DOWNLOADED, task.getModel().getStatus());
    }

    @Test
    public void failuresAreReportedAndStored() throws Exception {
        long missing = createTask("missing.zip", new File(tmp.getRoot(), "missing.zip"));
        // A name the folder does not hold ends in a download failure with empty info.
        assertEquals("downloadFailed ", last(download(missing)));
        awaitStatus(missing, TaskModel.STATUS_DOWNLOAD_FAILED);

        // A regular file stands where a folder of the local path should be made (permissions
        // would stop nothing for root).
        File blocker = tmp.newFile("blocker");
        // "blocker" is a regular file, so folders cannot be made beneath it and preparation has to
        // fail.
        long unprepared = createTask("blue.zip", new File(blocker, "themes/blue.zip"));
        // No listener here: the status check below cannot miss an end that comes early.
        manager.startUpgradeTask(unprepared, false);
        awaitStatus(unprepared, TaskModel.STATUS_PREPARED_FAILED);
    }

    @Test
    public void cancelStopsTheWorkerAndDeletesFileAndRow() throws Exception {
        File local = new File(tmp.getRoot(), "blue.zip");
        long id = createTask("blue.zip", local);
        DownloadEvents events = new DownloadEvents(null);
        // The first progress event cancels the task from inside its own download.
        IDownloadProgressListener cancelling = (taskId, percent) -> manager.cancelUpgradeTask(id);
        UpgradeTask task = manager.startUpgradeTask(id, false);
        task.setDownloadSizeChangeListener(cancelling, 10);
        task.registUpgradeStateListener(events);

        assertTrue(events.awaitEnd());
        // A cancel is reported as a failed download with "canceled" as its info, and removes both
        // the local file and the stored row.
        assertEquals("downloadFailed canceled", last(events));
        assertFalse(local.exists());
        assertNull(manager.getUpgradeTask(id));
    }

    @Test
    public void restartWithCancelIfExistDownloadsAgainAndKeepsTheRow() throws Exception {
        File local = new File(tmp.getRoot(), "blue.zip");
        long id = createTask("blue.zip", local);
        DownloadEvents events = new DownloadEvents(null);
        AtomicBoolean restarted = new AtomicBoolean();
        // Only the first progress event restarts, so the task started with true is not restarted
        // again by its own progress.
        IDownloadProgressListener restarting = (taskId, percent) -> {
            if (restarted.compareAndSet(false, true)) {
                // The events follow the new task, so the end awaited is the restarted download's
                // end.
                events.follow(manager.startUpgradeTask(id, true), 10);
            }
        };
        manager.startUpgradeTask(id, false).setDownloadSizeChangeListener(restarting, 10);

        assertTrue(events.awaitEnd());
        assertEquals("downloaded " + local.getPath(), last(events));
        assertArrayEquals(served, Files.readAllBytes(local.toPath()));
        // Unlike a cancel, the restart keeps the stored row.
        assertNotNull(manager.getUpgradeTask(id));
    }

    @Test
    public void pausedDownloadResumesToTheWholeFile() throws Exception {
        File local = new File(tmp.getRoot(), "blue.zip");
        long id = createTask("blue.zip", local);
        DownloadEvents events = new DownloadEvents(null);
        AtomicReference<UpgradeTask> task = new AtomicReference<UpgradeTask>();
        AtomicReference<Thread> worker = new AtomicReference<Thread>();
        IDownloadProgressListener pausing = (taskId, percent) -> {
            // The listener runs on the worker, so the first call at 30 percent or more pauses the
            // task and remembers that thread.
            if (percent >= 30 && worker.compareAndSet(null, Thread.currentThread())) {
                task.get().pause();
            }
            // Every percent is still recorded, including the ones after the pause.
            events.onDownloadSizeChange(taskId, percent);
        };
        task.set(manager.startUpgradeTask(id, false));
        task.get().setDownloadSizeChangeListener(pausing, 10);
        task.get().registUpgradeStateListener(events);

        // The worker waits once it has closed the stream and the file.
        for (int i = 0; i < 1000 && (worker.get() == null
                || worker.get().getState() != Thread.State.WAITING); i++) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.WAITING, worker.get().getState());
        assertEquals(TaskModel.STATUS_INPAUSE, manager.getUpgradeTask(id).getStatus());
        // The pause came at 30 percent, so the file must still be shorter than the served one.
        assertTrue(local.length() < served.length);
        // Resuming releases the waiting worker, which is expected to continue to the whole file.
        task.get().resume();

        assertTrue(events.awaitEnd());
        assertTrue(events.heard.contains("pause "));
        assertTrue(events.heard.contains("resume "));
        assertEquals("downloaded " + local.getPath(), last(events));
        assertArrayEquals(served, Files.readAllBytes(local.toPath()));
    }
}
