/*
 * Checks that the app runs under LibApp and that the package's launch intent targets ActMain. Also
 * checks that ActMain, built from that intent, shows three tabs.
 */
package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.mellelor.pos.lib.LibApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void launcherStartsUnderTheManifestsApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LibApp);
        // The launch intent is resolved through the package manager from the manifest, not built
        // by hand.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActMain.class.getName(), launch.getComponent().getClassName());
        ActMain main = Robolectric.buildActivity(ActMain.class, launch).setup().get();
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
    }
}
