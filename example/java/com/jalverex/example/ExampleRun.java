package com.jalverex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalverex.standin.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example host under Robolectric against the stand-in back end (stubs/), with an agent put
 * online from the stand-in's console, and prints the SDK's log:
 * mvn -B -ntp test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Sends Android Log output, including the host's TAG lines, to standard out.
        ShadowLog.stream = System.out;
        try (StandIn standIn = StandIn.start()) {
            standIn.console().online("demo", "1", "agent1", "Anna", null, false);
            // This has to be set before the activity is built, since its onCreate reads the
            // property.
            System.setProperty("jalverex.server", standIn.url());
            ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
            // 300 rounds of idling the main looper and sleeping 10 ms give background replies
            // about three seconds to arrive and their main-thread work time to run.
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            host.pause().stop().destroy();
        }
    }
}
