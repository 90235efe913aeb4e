/*
 * Checks that a `TaskModel` written to a Parcel and read back through `CREATOR` keeps every field.
 * Each setter gets a distinct value, and each getter of the copy is compared with it, so a field
 * that is written or read out of order shows up as a mismatch.
 */
package com.zalverex.sciflyui.thememanager.task;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskModelTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        TaskModel task = new TaskModel();
        task.setTaskId(7);
        task.setTaskName("Blue");
        task.setStatus(TaskModel.STATUS_INPAUSE);
        task.setLocalUrl("/tmp/blue.zip");
        task.setModuleVersion("1.0");
        task.setType(TaskModel.TYPE_UI);
        task.setPackageName("theme.pkg");
        task.setDownloadUrl("http://127.0.0.1/blue.zip");
        task.setDownloadSize(1234L);
        // Five billion is beyond the int range, so the total size must travel as a long.
        task.setTotalSize(5000000000L);
        task.setPercent(42);

        Parcel parcel = Parcel.obtain();
        task.writeToParcel(parcel, 0);
        // Reading starts from position 0, where writing began.
        parcel.setDataPosition(0);
        TaskModel copy = TaskModel.CREATOR.createFromParcel(parcel);
        // The copy holds its own values, so the parcel can be returned to the pool before the
        // checks.
        parcel.recycle();

        assertEquals(7, copy.getTaskId());
        assertEquals("Blue", copy.getTaskName());
        assertEquals(TaskModel.STATUS_INPAUSE, copy.getStatus());
        assertEquals("/tmp/blue.zip", copy.getLocalUrl());
        assertEquals("1.0", copy.getModuleVersion());
        assertEquals(TaskModel.TYPE_UI, copy.getType());
        assertEquals("theme.pkg", copy.getPackageName());
        assertEquals("http://127.0.0.1/blue.zip", copy.getDownloadUrl());
        assertEquals(1234L, copy.getDownloadSize());
        assertEquals(5000000000L, copy.getTotalSize());
        assertEquals(42, copy.getPercent());
    }
}
