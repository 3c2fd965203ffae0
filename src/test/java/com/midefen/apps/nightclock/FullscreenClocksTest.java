package com.midefen.apps.nightclock;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullscreenClocksTest {
    @Test
    public void launcherOpensTheClocksWithAnEightHourTimer() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        FullscreenClocks a = Robolectric.buildActivity(FullscreenClocks.class, launcher).setup().get();
        String text = ((TextView) a.findViewById(R.id.setTimerText)).getText().toString();
        assertTrue(text, text.contains("8.0 hs"));
    }
}
