/*
 * Checks under Robolectric that the app's package name and string resources load, and that a value
 * stored through one SharedPrefManager is read back by a second one, so it outlives the object
 * that wrote it.
 */
package com.talralio.strukpom;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talralio.strukpom.util.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appRunsOnRobolectricWithItsResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.talralio.strukpom", context.getPackageName());
        assertEquals("com.talralio.strukpom:string/app_name", context.getResources().getResourceName(R.string.app_name));

        new SharedPrefManager(context).saveSPString(SharedPrefManager.SP_IP, "127.0.0.1");
        assertEquals("127.0.0.1", new SharedPrefManager(context).getSpIp());
    }
}
