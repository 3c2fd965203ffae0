/*
 * Robolectric tests that start the night-clock activity from its launcher intent, work its check
 * boxes, bars and buttons, and then read its views and fields to check what it does. Each test
 * calls launch first, which sets controller and a; every view, touch and tick helper reads a. Time
 * is made to pass by moving the activity's start stamps back and running its minute runnable by
 * hand. Delayed UI work runs by idling the main looper. The battery level is a sticky broadcast,
 * so it must be sent before the activity reads it.
 */
package com.midefen.apps.nightclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;

/**
 * Native graphics give Path objects real geometry, which the computeBounds checks on the sand
 * paths depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenClocksTest {
    /**
     * Preferences written through this context before launch are the ones the activity reads at
     * start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that one test can take the activity through pause, stop and destroy before launching
     * it again.
     */
    private ActivityController<FullscreenClocks> controller;
    /**
     * Set by launch and replaced by each new launch; it is null before the first one.
     */
    private FullscreenClocks a;

    @Before
    public void setUp() {
        // Sets the battery at 80% before any launch, so the activity starts from that level; the
        // exit report test counts its 30% drop from here.
        battery(80);
        // The host's stand-in for the sound device: every data source plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Builds the activity from the real launcher intent, so the manifest's launcher entry is
     * tested too, and runs it through create, start and resume.
     */
    private FullscreenClocks launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        controller = Robolectric.buildActivity(FullscreenClocks.class, launcher).setup();
        return a = controller.get();
    }

    /**
     * With a scale of 100, the level can be read directly as a percentage.
     */
    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private <T extends View> T view(int id) {
        return a.findViewById(id);
    }

    /** A tap by the user's finger at the given fraction of the bar. */
    private void touch(int bar, float fraction) {
        SeekBar s = view(bar);
        // Maps the fraction onto the track inside the padding; with width 1000 and padding 20 on
        // each side, 0.25 gives 20 + 0.25 × 960 = 260.
        float x = s.getPaddingLeft() + fraction * (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            s.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, s.getHeight() / 2f, 0));
    }

    /** The minute tick, once the given hours of the timer have gone by. */
    private void tickAfter(double hours) {
        // Moves the timer's start back instead of waiting, and the shifts add up: tickAfter(1)
        // then tickAfter(6.6) leaves the timer 7.6 hours old.
        a.initime -= (long) (hours * 3600000);
        // Runs the minute tick at once on the test thread, with no wait on the looper.
        a.RunnableMoveClock.run();
    }

    /**
     * The text has three lines: the word Timer, the length in hours, and the end time.
     */
    private String timerText() {
        return ((TextView) view(R.id.setTimerText)).getText().toString();
    }

    /**
     * The music stream volume, which the alarm raises and the timer bar puts back.
     */
    private int streamVolume() {
        return a.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Hue in degrees: red is 0 and green is 120.
     */
    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    private static RectF bounds(Path path) {
        RectF r = new RectF();
        path.computeBounds(r, true);
        return r;
    }

    /**
     * Drops one leading zero to match the shown clock, and wraps past midnight: 22:00 plus 480
     * minutes gives "06:00", then "6:00".
     */
    private static String endTime(LocalTime start, int minutes) {
        return start.plusMinutes(minutes).toString().replaceAll("^0", "");
    }

    /**
     * The test turns mobile data on before launch and checks that it is off afterwards.
     */
    @Test
    public void launcherOpensTheClocksWithAnEightHourTimer() throws Exception {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setDataEnabled(true);
        launch();
        assertEquals(R.style.AppTheme, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).getThemeResource());
        assertEquals(View.VISIBLE, view(R.id.circularclock).getVisibility());
        for (int id : new int[]{R.id.sandclock, R.id.chronometer, R.id.digitalclock})
            assertEquals(View.GONE, view(id).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.alarmicon).getVisibility());
        assertEquals("Timer\n8.0 hs\n" + endTime(a.localtime, 480), timerText());
        // Adding 86400 before the modulo keeps the seconds gap positive when the launch and this
        // line fall on either side of midnight.
        long drift = (LocalTime.now().toSecondOfDay() - a.localtime.toSecondOfDay() + 86400) % 86400;
        assertTrue(drift < 120);
        assertFalse(phone.isDataEnabled());
    }

    /**
     * The alarm is turned on first, so moving the bar also stores a new alarm and shows a toast.
     */
    @Test
    public void timerBarSetsTheTimerAndStoresTheAlarm() {
        launch();
        ((CheckBox) view(R.id.activateAlarm)).performClick();
        touch(R.id.setTimer, 0.25f);
        int minutes = ((SeekBar) view(R.id.setTimer)).getProgress();
        // A quarter of the bar must land between 300 and 420 minutes; the range allows for padding
        // and rounding.
        assertTrue(minutes > 300 && minutes < 420);
        assertEquals(minutes, a.timer);
        String end = endTime(a.localtime, minutes);
        assertEquals("Timer\n" + a.formatmins(minutes) + " hs\n" + end, timerText());
        assertTrue(((FrameLayout.LayoutParams) view(R.id.clocksframe).getLayoutParams()).topMargin >= 15);
        // The alarm is stored as a minute of the day and wraps: 23:00 plus 360 minutes is 5:00, so
        // 300.
        assertEquals(a.localtime.plusMinutes(minutes).toSecondOfDay() / 60, a.alarmTimeMins);
        assertEquals("Alarm set @ " + end, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmBoxShowsTheBellAndPaintsTheEndTimeRed() {
        launch();
        CheckBox alarm = view(R.id.activateAlarm);
        alarm.performClick();
        assertEquals(View.VISIBLE, view(R.id.alarmicon).getVisibility());
        Spanned text = (Spanned) ((TextView) view(R.id.setTimerText)).getText();
        String end = endTime(a.localtime, 480);
        // Looks only at the span over the last characters, which hold the end time.
        ForegroundColorSpan red = text.getSpans(text.length() - end.length(), text.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, red.getForegroundColor());
        assertEquals("Alarm set @ " + end, ShadowToast.getTextOfLatestToast());
        alarm.performClick();
        assertEquals(View.INVISIBLE, view(R.id.alarmicon).getVisibility());
    }

    /**
     * The stored alarm is 90 minutes ahead. At 10:00 that is 690, and (690 − 600 + 1440) % 1440
     * gives a timer of 90 minutes.
     */
    @Test
    public void longClickOnAlarmBoxSetsTheTimerToTheAlarmLaterToday() {
        int now = LocalTime.now().toSecondOfDay() / 60;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("alarmTimeMins", (now + 90) % 1440).commit();
        launch();
        assertTrue(view(R.id.activateAlarm).performLongClick());
        int expected = ((now + 90) % 1440 - a.localtime.toSecondOfDay() / 60 + 1440) % 1440;
        assertEquals(expected, ((SeekBar) view(R.id.setTimer)).getProgress());
        assertTrue(((CheckBox) view(R.id.activateAlarm)).isChecked());
    }

    /**
     * An alarm 1380 minutes ahead is an hour behind the clock, so it comes round tomorrow. A
     * minute can pass between reading now and launching, which is why the check allows 1379.
     */
    @Test
    public void longClickOnAlarmBoxWithAnEarlierAlarmRingsTomorrow() {
        int now = LocalTime.now().toSecondOfDay() / 60;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("alarmTimeMins", (now + 1380) % 1440).commit();
        launch();
        view(R.id.activateAlarm).performLongClick();
        assertTrue(((SeekBar) view(R.id.setTimer)).getProgress() >= 1379);
        assertTrue(((CheckBox) view(R.id.activateAlarm)).isChecked());
    }

    @Test
    public void clockBoxesShowAndHideTheirClocks() {
        launch();
        int[][] boxes = {{R.id.showSandclock, R.id.sandclock}, {R.id.showCircularclock, R.id.circularclock},
                {R.id.showChronometer, R.id.chronometer}, {R.id.showDigitalclock, R.id.digitalclock}};
        for (int[] box : boxes) {
            // Each box is tested against the clock's current state, so the test does not depend on
            // which clocks start shown.
            boolean shown = view(box[1]).getVisibility() == View.VISIBLE;
            view(box[0]).performClick();
            assertEquals(shown ? View.GONE : View.VISIBLE, view(box[1]).getVisibility());
        }
    }

    /**
     * After launch only the circular clock shows; these clicks show the sand clock and the
     * chronometer while the digital clock stays hidden.
     */
    @Test
    public void clocksDoubleInSizeWhileTheDigitalClockIsHidden() {
        launch();
        view(R.id.showSandclock).performClick();
        view(R.id.showChronometer).performClick();
        int px = a.px;
        ViewGroup.MarginLayoutParams chrono = (ViewGroup.MarginLayoutParams) view(R.id.chronometer).getLayoutParams();
        assertEquals(2 * px * 200, view(R.id.circularclock).getLayoutParams().width);
        assertEquals(2 * px * 132, view(R.id.sandclock).getLayoutParams().width);
        assertEquals(2 * px * 231, view(R.id.sandclock).getLayoutParams().height);
        assertEquals(2 * px * -145, chrono.rightMargin);
        view(R.id.showDigitalclock).performClick();
        assertEquals(px * 200, view(R.id.circularclock).getLayoutParams().width);
        assertEquals(px * 231, view(R.id.sandclock).getLayoutParams().height);
        assertEquals(px * -145, chrono.rightMargin);
        // The chronometer's text size is px × 25 in dp once the digital clock is back and the
        // clocks return to normal size.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px * 25, a.getResources().getDisplayMetrics());
        assertEquals(size, ((TextView) view(R.id.chronometer)).getTextSize(), 0.01);
    }

    /**
     * The bar is moved to 90% first, so the return to 480 minutes proves that the long click
     * resets the timer.
     */
    @Test
    public void longClickOnClockBoxShowsThatClockAloneWithAnEightHourTimer() {
        launch();
        touch(R.id.setTimer, 0.9f);
        assertTrue(view(R.id.showDigitalclock).performLongClick());
        assertEquals(View.VISIBLE, view(R.id.digitalclock).getVisibility());
        for (int id : new int[]{R.id.sandclock, R.id.circularclock, R.id.chronometer})
            assertEquals(View.GONE, view(id).getVisibility());
        assertFalse(((CheckBox) view(R.id.showCircularclock)).isChecked());
        assertEquals(480, a.timer);
        assertTrue(timerText().contains("8.0 hs"));
    }

    @Test
    public void transparencyBarSetsTheClockFrameOpacity() {
        launch();
        touch(R.id.alpha, 0.3f);
        int progress = ((SeekBar) view(R.id.alpha)).getProgress();
        assertTrue(progress > 20 && progress < 40);
        // The frame's opacity is progress / 100, so a progress of 30 gives 0.30.
        assertEquals(progress / 100f, view(R.id.clocksframe).getAlpha(), 0.001);
    }

    /**
     * The controls hide on their own after launch. A tap shows them after a short delay, the next
     * tap hides them at once, and when shown again they hide by themselves within 15 seconds.
     */
    @Test
    public void tapShowsAndHidesTheControls() {
        launch();
        View controls = view(R.id.fullscreen_content_controls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, controls.getVisibility());
        // Moving the total start back one hour makes the tap's toast read "1.0 hs".
        a.initime0 -= 3600000;
        view(R.id.fullscreen_content).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("Total time:  1.0 hs", ShadowToast.getTextOfLatestToast());
        view(R.id.fullscreen_content).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        view(R.id.fullscreen_content).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, controls.getVisibility());
    }

    /**
     * With the sand clock and chronometer on, one tick after four of the eight hours checks every
     * clock at the halfway point.
     */
    @Test
    public void everyMinuteTheClocksMoveAndRun() {
        launch();
        view(R.id.showSandclock).performClick();
        view(R.id.showChronometer).performClick();
        tickAfter(4);
        assertTrue(((FrameLayout.LayoutParams) view(R.id.clocksframe).getLayoutParams()).topMargin >= 15);
        assertEquals("4.0", ((TextView) view(R.id.chronometer)).getText().toString());
        assertEquals(36, hue(((TextView) view(R.id.chronometer)).getCurrentTextColor()), 1);
        assertEquals(720, ((ProgressBar) view(R.id.circularclock)).getProgress());
        assertEquals(2 * 0.86144 * Math.sqrt(0.5), bounds(a.sandclock.SandDown).width(), 0.01);
        assertEquals(2 * 0.86144 * Math.sqrt(0.5), bounds(a.sandclock.SandUp).width(), 0.01);
    }

    /**
     * The first tick is one hour in, so the second one lands 7.6 hours in. The expected hue there
     * is 120 × (−0.4 + 1.33) = 111.6 degrees.
     */
    @Test
    public void chronometerTurnsFromRedToGreen() {
        launch();
        tickAfter(1);
        assertEquals(0, hue(((TextView) view(R.id.chronometer)).getCurrentTextColor()), 0.5);
        tickAfter(6.6);
        assertEquals(120 * (-0.4 + 0.95 * 1.4), hue(((TextView) view(R.id.chronometer)).getCurrentTextColor()), 1);
    }

    /**
     * With the alarm off, reaching the end of the timer changes the layout but creates no player.
     */
    @Test
    public void timerEndShowsTheChronometerBigInWhite() {
        launch();
        tickAfter(8);
        TextView chrono = view(R.id.chronometer);
        assertEquals(View.VISIBLE, chrono.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.digitalclock).getVisibility());
        assertEquals(View.GONE, view(R.id.circularclock).getVisibility());
        assertEquals(View.GONE, view(R.id.sandclock).getVisibility());
        assertEquals(Color.WHITE, chrono.getCurrentTextColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 120, a.getResources().getDisplayMetrics()),
                chrono.getTextSize(), 0.01);
        assertNull(a.mp);
    }

    /**
     * At the timer's end the stream goes to its maximum and the player starts silent. Its own
     * volume climbs in small steps: 0.01 after half a second and 0.02 after 3.5 seconds.
     */
    @Test
    public void timerEndWithTheAlarmOnRingsOnceWithRisingVolume() {
        launch();
        AudioManager audio = a.getSystemService(AudioManager.class);
        ((CheckBox) view(R.id.activateAlarm)).performClick();
        tickAfter(8);
        MediaPlayer mp = a.mp;
        assertNotNull(mp);
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), streamVolume());
        assertEquals(0, shadowOf(mp).getLeftVolume(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.01, shadowOf(mp).getLeftVolume(), 0.001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0.02, shadowOf(mp).getLeftVolume(), 0.001);
        // A later tick while the alarm is ringing keeps the same player and does not start a
        // second one.
        tickAfter(0);
        assertSame(mp, a.mp);
    }

    /**
     * The volume is read before the alarm rings, so the check proves it is restored after the bar
     * is touched.
     */
    @Test
    public void touchingTheTimerBarStopsTheAlarm() {
        launch();
        int volume = streamVolume();
        ((CheckBox) view(R.id.activateAlarm)).performClick();
        tickAfter(8);
        MediaPlayer mp = a.mp;
        touch(R.id.setTimer, 0.5f);
        assertNull(a.mp);
        // The old player is released, not just paused, and the field is cleared.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertEquals(volume, streamVolume());
    }

    /**
     * Each tickAfter(0) repaints at the new level without moving the timer. Both checks fit 1.2
     * degrees of hue per percent: 10 gives 12 and 90 gives 108.
     */
    @Test
    public void digitalClockColourFollowsTheBattery() {
        launch();
        battery(10);
        tickAfter(0);
        assertEquals(12, hue(((TextView) view(R.id.digitalclock)).getCurrentTextColor()), 0.5);
        battery(90);
        tickAfter(0);
        assertEquals(108, hue(((TextView) view(R.id.digitalclock)).getCurrentTextColor()), 0.5);
    }

    /**
     * Two toasts appear: the elapsed time first, then the battery use. The level drops from 80 to
     * 50, which is 30%, and 30% over 7 hours is shown as 4.2%.
     */
    @Test
    public void exitButtonReportsTimeAndBatteryUseAndEnds() {
        launch();
        battery(50);
        // Both start stamps are moved together, so the time and the hourly rate are measured over
        // the same 7 hours.
        a.initime0 -= 7 * 3600000;
        a.initime -= 7 * 3600000;
        view(R.id.myext).performClick();
        assertTrue(ShadowToast.showedToast("Elapsed time:  7.0 hs"));
        assertEquals("Battery consumption:  30%\nHourly  consumption:  4.2%", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /**
     * The battery stays at its setUp level, so no use report appears and exactly one toast shows.
     */
    @Test
    public void backWithoutBatteryDropReportsTheTimeAlone() {
        launch();
        a.initime -= 3600000;
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Elapsed time:  1.0 hs", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsComeBackAfterARestart() {
        launch();
        ((CheckBox) view(R.id.activateAlarm)).performClick();
        view(R.id.showSandclock).performClick();
        view(R.id.showCircularclock).performClick();
        touch(R.id.alpha, 0.5f);
        touch(R.id.setTimer, 0.25f);
        int alpha = ((SeekBar) view(R.id.alpha)).getProgress(), timer = a.timer, alarm = a.alarmTimeMins;
        // Takes the first activity all the way down, so the second launch can only get these
        // settings back from stored state.
        controller.pause().stop().destroy();
        launch();
        assertTrue(((CheckBox) view(R.id.activateAlarm)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.alarmicon).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sandclock).getVisibility());
        assertEquals(View.GONE, view(R.id.circularclock).getVisibility());
        assertEquals(alpha / 100f, view(R.id.clocksframe).getAlpha(), 0.001);
        assertEquals(timer, a.timer);
        assertEquals(alarm, a.alarmTimeMins);
        assertTrue(timerText().contains(a.formatmins(timer) + " hs"));
    }

    /**
     * The sand paths are checked at three ratios. At 1.5 the sand fills the lower glass to its top
     * and full width, and the upper path is empty. At 0.5 the upper path is also empty.
     */
    @Test
    public void sandClockDrawsTheSandForItsRatio() {
        SandClock sand = launch().sandclock;
        sand.drawSandClock(0.25f);
        assertEquals(0.86144, bounds(sand.SandDown).width(), 0.001);
        assertEquals(3.384, bounds(sand.SandDown).bottom, 0.001);
        assertEquals(1.572, bounds(sand.SandUp).bottom, 0.001);
        sand.drawSandClock(1.5f);
        assertEquals(bounds(sand.GlassDown).top, bounds(sand.SandDown).top, 0.001);
        assertEquals(bounds(sand.GlassDown).width(), bounds(sand.SandDown).width(), 0.001);
        assertTrue(sand.SandUp.isEmpty());
        sand.drawSandClock(0.5f);
        assertTrue(sand.SandUp.isEmpty());
    }
}
