/*
 * Checks how `UpgradeManager` stores theme tasks: the ids it returns, the fields it keeps, finding
 * tasks by id and by type, refusing themes it cannot download, and deleting by local path. Each
 * test uses a new manager on the Robolectric application context, and no download is started.
 */
package com.zalverex.sciflyui.thememanager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.zalverex.sciflyui.thememanager.task.TaskModel;
import com.zalverex.sciflyui.thememanager.task.ThemeModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    private UpgradeManager manager;

    @Before
    public void setUp() {
        manager = new UpgradeManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Every theme gets the package "theme.pkg", so the tests tell them apart by title, version and
     * local path.
     */
    private static ThemeModel theme(String title, String version, String url, String localUrl) {
        ThemeModel theme = new ThemeModel("theme.pkg", version, url, title);
        theme.mLocalUrl = localUrl;
        return theme;
    }

    @Test
    public void createdTaskIsStoredOnceAndFoundByIdAndType() {
        ThemeModel theme = theme("Blue", "1.0", "http://127.0.0.1/blue.zip", "/tmp/blue.zip");
        long id = manager.createUpgradeTask(theme);
        // -1 is the id of a refused task.
        assertNotEquals(-1, id);
        // Creating the same theme again is expected to return the stored id and not add a second
        // row; the type query below finds exactly one.
        assertEquals(id, manager.createUpgradeTask(theme));

        TaskModel task = manager.getUpgradeTask(id);
        assertEquals(id, task.getTaskId());
        assertEquals("Blue", task.getTaskName());
        assertEquals("1.0", task.getModuleVersion());
        assertEquals("http://127.0.0.1/blue.zip", task.getDownloadUrl());
        assertEquals("/tmp/blue.zip", task.getLocalUrl());
        assertEquals("theme.pkg", task.getPackageName());
        assertEquals(TaskModel.TYPE_UI, task.getType());
        // A new task starts with status 0.
        assertEquals(0, task.getStatus());
        // No task is stored under the next id.
        assertNull(manager.getUpgradeTask(id + 1));

        TaskModel[] themes = manager.getAllUpgradeTask(TaskModel.TYPE_UI);
        assertEquals(1, themes.length);
        assertEquals(task, themes[0]);
        assertEquals(0, manager.getAllUpgradeTask(TaskModel.TYPE_APP).length);
    }

    @Test
    public void themeWithoutDownloadUrlIsRefused() {
        // A theme without a download URL is refused and nothing is stored.
        assertEquals(-1, manager.createUpgradeTask(theme("Red", "1.0", null, "/tmp/red.zip")));
        assertEquals(0, manager.getAllUpgradeTask(TaskModel.TYPE_UI).length);
    }

    @Test
    public void deleteTaskRemovesEveryRowOfOneLocalPath() {
        String url = "http://127.0.0.1/green.zip";
        manager.createUpgradeTask(theme("Green", "1.0", url, "/tmp/green.zip"));
        // The same local path under two versions makes two rows.
        manager.createUpgradeTask(theme("Green", "2.0", url, "/tmp/green.zip"));
        long kept = manager.createUpgradeTask(theme("Gray", "1.0", url, "/tmp/gray.zip"));

        // Deleting returns the number of rows removed: both Green rows, while Gray stays.
        assertEquals(2, manager.deleteTask("/tmp/green.zip"));
        TaskModel[] left = manager.getAllUpgradeTask(TaskModel.TYPE_UI);
        assertEquals(1, left.length);
        assertEquals(kept, left[0].getTaskId());
        // A second delete finds nothing and returns 0.
        assertEquals(0, manager.deleteTask("/tmp/green.zip"));
    }
}
