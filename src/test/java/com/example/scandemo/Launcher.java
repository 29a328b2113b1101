/*
 * Launches the activity that the manifest names as the package's launcher entry, the way a device
 * would. It runs the activity through its full Robolectric setup and sends Android log output to
 * standard output.
 */
package com.example.scandemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part: starts the manifest's launcher activity, with its log on standard output. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent's component gives the activity's class name. The class is loaded by
        // name and cast, because buildActivity needs a Class.
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildActivity(activity, intent).setup();
    }
}
