// Stand-in for a device starting the app: it starts the PBS server stand-in, launches MainActivity from
// its launcher intent under Robolectric, follows the activities the app starts and prints the screen on top.
// Run by the README's start command; not part of the test suite.
package com.dorvemex.pbscard.stub.device;

import android.app.Activity;
import android.content.Intent;

import com.dorvemex.pbscard.activity.MainActivity;
import com.dorvemex.pbscard.stub.server.PbsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        PbsServer server = PbsServer.start();
        try {
            Host.boot();
            Intent launcherIntent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity top = Host.launch(MainActivity.class, launcherIntent);
            Host.settle();
            for (Activity next = Host.startNext(top); next != null; next = Host.startNext(top)) {
                top = next;
                Host.settle();
            }
            System.out.println("=== The screen on top: " + top.getClass().getSimpleName() + " ===");
            System.out.print(Host.screen(top));
        } finally {
            server.stop();
        }
    }
}
