/*
 * Downloads the themes named on the command line from a local folder and prints everything that
 * happens. Each name becomes a theme served by `ThemeServer` and is started at once, and the
 * example waits for its end before starting the next, so downloads run one after another. Last, it
 * prints every UI task the manager has stored.
 */
package com.zalverex.sciflyui.thememanager.download;

import com.zalverex.sciflyui.thememanager.task.TaskModel;
import com.zalverex.sciflyui.thememanager.task.ThemeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The README's example, run with
 * {@code mvn -q test -Dtest=ThemeDownloadExample -Dthemes=FOLDER -Dnames=a.zip,b.zip}: serves
 * FOLDER with the theme server's replacement, downloads each named theme into
 * target/downloaded-themes, printing its progress and state events, then prints every theme task.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadExample {

    @Test
    public void downloadThemes() throws Exception {
        // Without -Dthemes, the current folder is served.
        File folder = new File(System.getProperty("themes", "."));
        // Without -Dnames, splitting the empty string gives one empty name, so a single task is
        // made for the folder's root URL.
        String[] names = System.getProperty("names", "").split(",");
        try (ThemeServer server = new ThemeServer(folder)) {
            UpgradeManager manager = new UpgradeManager(RuntimeEnvironment.getApplication());
            for (String name : names) {
                ThemeModel theme = new ThemeModel("theme." + name, "1.0", server.url(name), name);
                // An absolute path, so the downloaded file lands under target/downloaded-themes
                // whatever the runner's working folder is.
                theme.mLocalUrl = new File("target/downloaded-themes", name).getAbsolutePath();
                long id = manager.createUpgradeTask(theme);
                DownloadEvents events = new DownloadEvents(System.out);
                // A task that reports no end within the minute is not stopped; its stored status
                // is printed and the loop moves on to the next name.
                if (!events.follow(manager.startUpgradeTask(id, false), 10).awaitEnd()) {
                    System.out.println("task " + id + ": no end heard, status "
                            + manager.getUpgradeTask(id).getStatus());
                }
            }
            // Each task is printed through its toString.
            for (TaskModel task : manager.getAllUpgradeTask(TaskModel.TYPE_UI)) {
                System.out.println(task);
            }
        }
    }
}
