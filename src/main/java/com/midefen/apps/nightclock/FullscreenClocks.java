/*
 * Runs a full-screen night clock that shows a sand clock, a circular dial, a chronometer and a
 * digital clock inside one frame, all driven by a countdown timer of up to 24 hours. The activity
 * restores its checkbox, seek bar and alarm settings from default shared preferences at creation
 * and writes them back in onDestroy. A single-thread scheduler fires on each minute boundary and
 * calls moveClock on the UI thread, which moves the frame to a random spot, advances the clocks by
 * the elapsed share of the timer and starts a looping alarm with rising volume once the timer runs
 * out. A main-looper Handler sequences the hiding and showing of the controls and system bars, the
 * auto-hide delays and the volume steps. On quit it reports elapsed time and battery drain,
 * computed from the charge and timestamps recorded at startup.
 */
package com.midefen.apps.nightclock;

import static android.graphics.Color.WHITE;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FullscreenClocks extends AppCompatActivity {
    /**
     * Delay in milliseconds between hiding the control panel and hiding the system bars, and
     * between showing the bars and showing the panel again.
     */
    final int UI_ANIMATION_DELAY = 500;

    // time constants
    final int MAXTIMER_IN_MINUTES = 1440;

    final int DEFAULT_TIMER = 480;                            // time that afterwards the user may fall asleep (8:00hs)
    final int DEFAULT_ALARM = 420;                            // alarm time to check on in the morning while awake (7:00hs)

    /**
     * SandClockSize is static, so it is shared by every instance; computeSizes sets it to the size
     * factor times the 66 base whenever the sand clock is visible.
     */
    final int SAND_CLOCK_BASE_SIZE = 33 * 2;                static int SandClockSize = 0;

    // other global variables
    int timer = DEFAULT_TIMER;           // begin with a default timer of 8 hrs

    /**
     * Minutes after midnight, 0 to 1439, persisted under the alarmTimeMins preference key.
     */
    int alarmTimeMins;                   // current alarm time, in mins
    DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Usable window size in pixels, filled by getwsize and used as the bounds for random frame
     * placement and alarm icon size.
     */
    int wwidth, wheight;

    SandClock sandclock;
    LocalTime localtime;
    String endTimeString;

    float inicharge;                                    // battery charge initial level
    /**
     * Pixels per dp truncated to an int, the base unit of every size computed in computeSizes.
     */
    int px;

    final DecimalFormat decimalformat = new DecimalFormat("0.0");
    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    final Random rand = new Random();

    /**
     * initime is reset each time the timer changes and is the start of the current countdown;
     * initime0 is set once at launch and feeds the total-time and hourly-drain figures.
     */
    long initime, initime0;
    /**
     * MediaPlayer volume during the alarm ramp, raised from 0 toward 1 by RunnableVolumeIncrease
     * and cleared by stopalarm.
     */
    float volume = 0;                                   // will be increased later
    /**
     * Music stream volume saved just before the alarm forces it to maximum; it holds -1 until an
     * alarm has played.
     */
    int originalVolume = -1;

    AudioManager mAudioManager;
    MediaPlayer mp;
    TextView chronometer, stt;
    ProgressBar circularclock;
    SeekBar setTimer;

    ImageView alarmicon;
    TextClock digitalclock;

    // list of Handler for subsequently hiding the UI control overly
    final Handler HideHandler = new Handler(Looper.getMainLooper());

    View controlsview, clocksframe;

    Toast toastMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        // Back navigation goes through quit so the elapsed time and battery summary are shown
        // before the task finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                quit(null);
            }
        });

        SharedPreferences nightclock_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Window size and the dp factor must be known before computeSizes and moveClock use them.
        getwsize();

        resetInitTime();
        // The launch timestamp copies the first countdown start so both begin at the same instant.
        initime0 = initime;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // try to disable mobile data connection
        try {
            final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Looks up setDataEnabled(boolean) by reflection on the runtime class of the telephony
            // service and calls it with false; any exception from the lookup or the call is
            // printed and ignored so startup continues.
            final Method setDataEnabled = Objects.requireNonNull(telephonyService).getClass()
                    .getDeclaredMethod("setDataEnabled", boolean.class);
            setDataEnabled.invoke(telephonyService, false);
        } catch (Exception ex) { ex.printStackTrace(); }

        controlsview = findViewById(R.id.fullscreen_content_controls);
        clocksframe = findViewById(R.id.clocksframe);

        alarmicon = findViewById(R.id.alarmicon);
        digitalclock = findViewById(R.id.digitalclock);
        chronometer = findViewById(R.id.chronometer);
        circularclock = findViewById(R.id.circularclock);
        sandclock = findViewById(R.id.sandclock);
        stt = findViewById(R.id.setTimerText);       //setTimerText
        CheckBox checkaa = findViewById(R.id.activateAlarm);
        CheckBox checksc = findViewById(R.id.showSandclock);
        CheckBox checkcc = findViewById(R.id.showCircularclock);
        CheckBox checkch = findViewById(R.id.showChronometer);
        CheckBox checkdc = findViewById(R.id.showDigitalclock);
        SeekBar transparency = findViewById(R.id.alpha);         // for transparency
        setTimer = findViewById(R.id.setTimer);     // changes timer and clocks

        // Timer range and dial range share the same 1440-minute maximum, so a timer value maps to
        // the dial without scaling.
        setTimer.setMax(MAXTIMER_IN_MINUTES);
        circularclock.setMax(MAXTIMER_IN_MINUTES);
        circularclock.setSecondaryProgress(MAXTIMER_IN_MINUTES);

        // register the listener in the clocksframe for its output
        clocksframe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this body run once, after the first layout,
                // when the frame has real dimensions for computeSizes and moveClock.
                clocksframe.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Starting charge is captured here so quit can compute the drop since launch.
                inicharge = getcharge();
                computeSizes();
            }
        });

        // long click restores the timer to the last alarm time, if it is still reachable
        checkaa.setOnLongClickListener(v -> {
            // The current minute is read from the localtime snapshot, so the snapshot is refreshed
            // first.
            resetInitTime();
            int nowMins = getCurrentTimeMins();
            // Example: at 23:00 nowMins is 1380 and an alarm of 420 fails this test, so the next
            // branch sets the progress to 420 - 1380 + 1440 = 480, an eight-hour timer ending at
            // 7:00.
            if (nowMins <= alarmTimeMins && alarmTimeMins < nowMins + MAXTIMER_IN_MINUTES) {
                setTimer.setProgress(alarmTimeMins - nowMins);
                checkaa.setChecked(true);
            } else if (alarmTimeMins < nowMins) {
                setTimer.setProgress(alarmTimeMins - nowMins + MAXTIMER_IN_MINUTES);
                checkaa.setChecked(true);
            } else {
                info("Last alarm time passed.\nPlease set it manually.");
                checkaa.setChecked(false);
            }
            return true;
        });

        // long click shows only the selected clock
        checksc.setOnLongClickListener(this::allFalseButOne);
        checkcc.setOnLongClickListener(this::allFalseButOne);
        checkch.setOnLongClickListener(this::allFalseButOne);
        checkdc.setOnLongClickListener(this::allFalseButOne);

        // for the activation of alarm
        checkaa.setOnCheckedChangeListener((buttonView, isChecked) -> {
            alarmicon.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            // Passing -1 rebuilds the text without changing the timer, so the end time switches to
            // or from red to match the alarm icon.
            setTimerText(-1);                                 // update the text
            computeSizes();
        });
        // for show (and hide) clocks
        checksc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sandclock.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            computeSizes();
        });
        checkcc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            circularclock.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            computeSizes();
        });
        checkch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            chronometer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            computeSizes();
        });
        checkdc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            digitalclock.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            computeSizes();
        });

        // sets the opacity of the clock frame
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                HideHandler.removeCallbacks(RunnableHide);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the alpha; programmatic setProgress calls are left to the
                // explicit setAlpha at the end of onCreate.
                if (fromUser) clocksframe.setAlpha(progress / 100f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ten half-seconds, so the controls hide five seconds after the drag ends.
                delayedHide(10);
            }
        });

        // sets the timer and clocks distance
        setTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Every change, user or programmatic, restarts the countdown from now with the new
                // length, through setTimerText.
                setTimerText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the timer silences a running alarm and keeps the controls from
                // auto-hiding during the drag.
                stopalarm();
                HideHandler.removeCallbacks(RunnableHide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Redraws the clocks at once for the new timer instead of waiting for the next
                // minute tick.
                moveClock();
                if (alarmicon.getVisibility() == View.VISIBLE) {
                    // With the alarm active, the alarm moves to the end of the new timer, wrapped
                    // past midnight.
                    alarmTimeMins = getTimeAfterTimerMins();
                    echoAlarm();
                }
                delayedHide(10);
            }
        });

        // Set up the user interaction to toggle the visibility of the view.
        findViewById(R.id.fullscreen_content).setOnClickListener(view -> toggle());

        // from preferences
        alarmTimeMins = nightclock_preferences.getInt("alarmTimeMins", DEFAULT_ALARM);
        // The check listeners are registered above, so each setChecked that changes a box also
        // updates its view and sizes.
        checkaa.setChecked(nightclock_preferences.getBoolean("alarmactive", false));
        checksc.setChecked(nightclock_preferences.getBoolean("sandclockvisible", false));
        checkcc.setChecked(nightclock_preferences.getBoolean("circularclockvisible", true));
        checkch.setChecked(nightclock_preferences.getBoolean("chronometervisible", false));
        checkdc.setChecked(nightclock_preferences.getBoolean("digitalclockvisible", false));
        transparency.setProgress(nightclock_preferences.getInt("transparency", 100));
        // Setting the stored timer fires onProgressChanged, which sets timer and restarts the
        // countdown from now.
        setTimer.setProgress(nightclock_preferences.getInt("settimer", DEFAULT_TIMER));

        // Visibilities are set explicitly because setChecked fires no listener when the stored
        // value equals the layout's initial state.
        alarmicon.setVisibility(checkaa.isChecked() ? View.VISIBLE : View.INVISIBLE);
        sandclock.setVisibility(checksc.isChecked() ? View.VISIBLE : View.GONE);
        circularclock.setVisibility(checkcc.isChecked() ? View.VISIBLE : View.GONE);
        chronometer.setVisibility(checkch.isChecked() ? View.VISIBLE : View.GONE);
        digitalclock.setVisibility(checkdc.isChecked() ? View.VISIBLE : View.GONE);
        // Needed because the transparency listener ignores non-user progress changes.
        clocksframe.setAlpha(transparency.getProgress() / 100f);

        if (checkaa.isChecked()) {
            // Rebuilds the timer text after the alarm icon visibility above has been settled, then
            // writes the timer back to the seek bar.
            setTimerText(setTimer.getProgress());
            setTimer.setProgress(timer);
        }

        // Sizes the clocks for the restored visibilities; it also places the frame and schedules
        // the first auto-hide.
        computeSizes();
    }

    // several event handlers to show/hide the UI controls
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Trigger the initial hide() shortly after the activity has been created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(5);
    }

    /**
     * Kept in one field so removeCallbacks, which matches the same Runnable object, can cancel
     * earlier posts.
     */
    final Runnable RunnableHide = this::hide;     //Runnable
    /**
     * Hides the action bar and control panel at once, cancels a pending panel show, and hides the
     * system bars after UI_ANIMATION_DELAY.
     */
    void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsview.setVisibility(View.GONE);
        HideHandler.removeCallbacks(RunnableShowControls);
        // Schedule a runnable to remove the status and navigation bar after a delay
        HideHandler.postDelayed(RunnableHideControls, UI_ANIMATION_DELAY);
    }

    final Runnable RunnableHideControls = () -> {

        // Below API 30 the legacy flags hide the bars; from 30 on the insets controller does it,
        // and the runnable returns early when no controller is available.
        if (Build.VERSION.SDK_INT < 30) {
            findViewById(R.id.fullscreen_content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else {
            final WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
            if (windowInsetsController == null) return;

            // Hide all bars
            getWindow().setDecorFitsSystemWindows(false);
            // Do not let system steal touches for showing the navigation bar.
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
            windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
        }
    };

    final Runnable RunnableShowControls = new Runnable() {
        @Override
        public void run() {
            controlsview.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Restores the system bars, cancels a pending bar hide, shows the panel after
     * UI_ANIMATION_DELAY and re-arms the 15-second auto-hide.
     */
    void show() {
        // Show the system bar
        final Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, true);
        final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        controller.show(WindowInsetsCompat.Type.systemBars());

        HideHandler.removeCallbacks(RunnableHideControls);
        HideHandler.postDelayed(RunnableShowControls, UI_ANIMATION_DELAY);

        // auto-hide after 15 s
        HideHandler.removeCallbacks(RunnableHide);
        HideHandler.postDelayed(RunnableHide, 15 * 1000L);

        // accumulated clocks time
        final long tp = (System.currentTimeMillis() - initime0) / 360000;
        if (tp > 1) info("Total time:  " + tp / 10d + " hs");
    }

    /**
     * Switches on the control panel's visibility alone; system bar state is not checked.
     */
    void toggle() {
        if (controlsview.getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    /*** Schedules a call to hide() in [t] half-seconds, canceling any previously scheduled calls. */
    void delayedHide(long t) {
        HideHandler.removeCallbacks(RunnableHide);
        // Example: t = 10 gives 1000 * 10 / 2 = 5000 ms, and t = 5 gives 2500 ms.
        HideHandler.postDelayed(RunnableHide, 1000L * t / 2);
    }

    /**
     * A positive i becomes the new timer and restarts the countdown; zero or negative only
     * rebuilds the text with the current timer.
     */
    void setTimerText(int i) {
        if (i > 0) {
            resetInitTime();
            timer = i;
        }

        // End time is the snapshot plus the timer, wrapped by LocalTime; 23:00 plus 480 minutes
        // gives "07:00", shown as "7:00" after one leading zero is dropped.
        endTimeString = localtime.plusMinutes(timer).toString().replaceAll("^0", "");
        final String timertext = "<i><font color=#6699ff>Timer</font></i>" + "<br><b>" +
                "<font color=#FFFF00>" + formatmins(timer) + " hs</font><br>" +
                (alarmicon.getVisibility() == View.VISIBLE ? "<font color=#FF0000>" + endTimeString + "</font>" : endTimeString) + "</b>";
        stt.setText(HtmlCompat.fromHtml(timertext, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Requires the view's layout params to be MarginLayoutParams; the cast fails otherwise.
     */
    void fixTimerMargin(View view, int margin) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = margin;
    }

    /**
     * Puts the frame near the top left, 0 to 9 px down and 20 to 119 px in, until moveClock
     * relocates it.
     */
    void clocksframeInitialPosition() {
        layoutParams.topMargin = rand.nextInt(10);
        layoutParams.leftMargin = rand.nextInt(100) + 20;
        clocksframe.setLayoutParams(layoutParams);
    }

    void computeSizes() {

        // f is the size factor in pixels: one dp with the digital clock shown, two dp without it.
        int f;
        if (digitalclock.getVisibility() == View.VISIBLE) f = px;
        else f = px * 2;   //if no digital clock, doubles size for other clocks

        if (chronometer.getVisibility() == View.VISIBLE) {
            // A negative right margin of 145 dp times the factor pulls the chronometer over its
            // neighbour.
            fixTimerMargin(chronometer, f * -145);
            chronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (f * 25));
        }

        // resize the sand clock and place the alarm icon next to it
        if (sandclock.getVisibility() == View.VISIBLE) {                  // width 132 height 231

            // With f = 2 this is 132; the layout then gets width 2 * 2 * 66 = 264 and height 2 *
            // 66 * 7 / 2 = 462, a 4:7 box.
            SandClockSize = f * SAND_CLOCK_BASE_SIZE;                //used in SandClock

            ViewGroup.LayoutParams lapa = sandclock.getLayoutParams();
            lapa.width = f * 2 * SAND_CLOCK_BASE_SIZE;
            lapa.height = f * SAND_CLOCK_BASE_SIZE * 7 / 2;
            sandclock.setLayoutParams(lapa);
            // Alarm icon sits flush next to the sand clock, or 200 px off the circular dial when
            // only the dial is shown.
            fixTimerMargin(alarmicon, 0);
        } else if (circularclock.getVisibility() == View.VISIBLE) fixTimerMargin(alarmicon, 200);

        // if circularclock
        if (circularclock.getVisibility() == View.VISIBLE) {
            // Dial is a square of 200 dp times the factor.
            ViewGroup.LayoutParams lp = circularclock.getLayoutParams();
            lp.width = f * 200;
            lp.height = f * 200;
            circularclock.setLayoutParams(lp);
        } else if (chronometer.getVisibility() == View.VISIBLE)
            fixTimerMargin(chronometer, 0);         // chronometer alone comes back

        // shows the alarm time
        if (alarmicon.getVisibility() == View.VISIBLE) echoAlarm();

        clocksframeInitialPosition();

        // Every size change re-arms the five-second auto-hide.
        delayedHide(10);

    }

    void moveClock() {
        // Called for its side effect of recolouring the digital clock by battery level; the
        // returned charge is discarded.
        getcharge();

        // moves the clock frame to a random position
        layoutParams.topMargin = rand.nextInt(max(1, wheight - clocksframe.getHeight() - 25)) + 15;
        layoutParams.leftMargin = rand.nextInt(max(1, wwidth - clocksframe.getWidth() - 100));
        clocksframe.setLayoutParams(layoutParams);

        final float elapsed = System.currentTimeMillis() - initime;
        // Share of the timer elapsed since the last restart. Example: a 480-minute timer after
        // four hours gives 0.5, the chronometer shows 4.0 and the dial progress is 720 of 1440.
        final float timeProportion = elapsed / (timer * 60000f);

        chronometer.setText(formatmins(timer * timeProportion));

        // when the timer has run out
        if (timeProportion >= 1) {

            // When the timer is over, the analog clocks give way to a large white chronometer and
            // the digital clock.
            sandclock.setVisibility(View.GONE);
            circularclock.setVisibility(View.GONE);
            chronometer.setVisibility(View.VISIBLE);
            digitalclock.setVisibility(View.VISIBLE);       // be sure the big clock is displayed forcing it...
            fixTimerMargin(chronometer, 0);
            chronometer.setTextColor(WHITE);
            chronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 120);
            // mp is null only when no alarm is playing, so later minute ticks do not restart an
            // alarm already sounding.
            if (alarmicon.getVisibility() == View.VISIBLE && mp == null) playalarm();
        } else {

            // Hue runs from red to green as time passes: 0.5 maps to 0.3 and hue 36, and 1.0 maps
            // to hue 120; values up to about 0.29 clamp to 0, red.
            chronometer.setTextColor(getHSVColor(-0.4f + timeProportion * 1.4f));
            sandclock.drawSandClock(timeProportion);

            // update circular dial to show how much of the timer has elapsed
            circularclock.setProgress((int) (MAXTIMER_IN_MINUTES * timeProportion));
        }
    }

    // makes only one checkbox true&the others false int the show&hide clocks group
    boolean allFalseButOne(View ch) {
        // Checks only the box that was long-pressed among every CheckBox child of this layout;
        // each change fires its listener, which updates visibility and sizes.
        LinearLayout ll = findViewById(R.id.checkboxes);
        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            if (v instanceof CheckBox) ((CheckBox) v).setChecked(v.equals(ch));
        }
        // The separate reset covers the case where the bar already sits at 480, since then
        // setProgress fires no change and setTimerText would not run.
        setTimer.setProgress(DEFAULT_TIMER);
        resetInitTime();
        return true;
    }

    float getcharge() {

        // Registering a null receiver for the sticky battery intent returns the last broadcast
        // without subscribing.
        Intent bm = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Level divided by scale; a level of 45 on a scale of 100 gives 0.45, and a missing intent
        // gives 0.
        final float charge = (bm == null) ? 0 : (float) bm.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / bm.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // paints percentage in digital green to red
        digitalclock.setTextColor(getHSVColor(charge));

        return charge;                          // number in [0, 1] interval
    }

    void getwsize() {
        // From API 30 the system bar insets are subtracted whether or not the bars are showing;
        // older versions take the raw display metrics.
        if (Build.VERSION.SDK_INT >= 30) {
            final WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars());
            wheight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
            wwidth = windowMetrics.getBounds().width() - insets.left - insets.right;

        } else {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            wheight = displayMetrics.heightPixels;
            wwidth = displayMetrics.widthPixels;
        }


        // dimensional factor
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    //HSV>RGB
    int getHSVColor(float col) {
        // Input is clamped to the 0 to 120 range, then scaled by 120 into the hue; a battery
        // charge of 0.5 gives hue 60, yellow, with full saturation and value.
        col = min(max(col, 0), 120);
        final float[] hsv = {col * 120f, 1, 1};
        return Color.HSVToColor(hsv);
    }

    // cancels the previous toast so that only one message is shown
    void info(String msg) {
        if (toastMessage != null) toastMessage.cancel();
        toastMessage = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG);
        toastMessage.show();
    }

    String formatmins(float mins) {
        // Converts minutes to hours with one decimal; 480 becomes "8.0" and 90 becomes "1.5".
        return decimalformat.format(mins / 60);
    }

    /**
     * Starts a new countdown: initime is the millisecond start, and localtime is the same moment
     * cut to the whole minute, used for end times and minute arithmetic.
     */
    void resetInitTime() {
        initime = System.currentTimeMillis();
        localtime = LocalTime.now().withNano(0).withSecond(0);
    }

    /**
     * Minutes after midnight of the last snapshot, not of the present moment.
     */
    int getCurrentTimeMins() {
        return localtime.getHour() * 60 + localtime.getMinute();
    }

    int getTimeAfterTimerMins() {
        // LocalTime wraps past midnight, so 23:00 with a 480-minute timer gives 7:00, returned as
        // 420.
        return localtime.plusMinutes(timer).getHour() * 60 + localtime.plusMinutes(timer).getMinute();
    }

    // Schedulers for executing thread
    final Runnable RunnableMoveClock = () -> runOnUiThread(this::moveClock);

    final ScheduledExecutorService moveClockScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Initial delay is the seconds left in the current minute, so ticks land near each minute
     * boundary; it is set up when the activity object is built, before onCreate.
     */
    final ScheduledFuture<?> moveClockFuture =
            moveClockScheduler.scheduleAtFixedRate(RunnableMoveClock,
                    (60 - LocalTime.now().getSecond()), 60, TimeUnit.SECONDS);

    /**
     * Swaps the analog clocks for the digital clock and a red alarm icon half the window height
     * wide, then starts the looping ringtone.
     */
    void playalarm() {
        chronometer.setVisibility(View.GONE);
        circularclock.setVisibility(View.GONE);

        digitalclock.setVisibility(View.VISIBLE);          //forces digital clock to replace analogic ones
        // Mutating the drawable first keeps the tint from affecting other users of the same
        // drawable resource.
        final Drawable dr = DrawableCompat.wrap(alarmicon.getDrawable().mutate());
        // color the "big" alarm icon

        DrawableCompat.setTint(dr, Color.RED);
        DrawableCompat.setTintMode(dr, PorterDuff.Mode.SRC_IN);
        alarmicon.getLayoutParams().width = wheight / 2;
        alarmicon.getLayoutParams().height = wheight / 2;
        computeSizes();
        // Must follow computeSizes, which sets the icon margin to 0 or 200 and would undo this
        // value.
        fixTimerMargin(alarmicon, -35);
        // Play alarm and increase loudness gradually

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Stream is forced to maximum while the player starts at volume 0, so loudness comes from
        // the player ramp alone.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        mp = MediaPlayer.create(this, R.raw.ringtone);
        mp.setLooping(true);
        mp.setVolume(0, 0);
        mp.start();
        HideHandler.postDelayed(RunnableVolumeIncrease, 500);
    }

    void stopalarm() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        // Also safe when no alarm is playing; the stream volume saved in playalarm() is restored
        // only after an alarm.
        mp = null;
        // Cancelling the ramp and zeroing volume lets the next alarm start quietly again.
        HideHandler.removeCallbacks(RunnableVolumeIncrease);
        volume = 0;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    void echoAlarm() {
        // endTimeString comes from the last setTimerText call.
        info("Alarm set @ " + endTimeString);
    }

    // increases the alarm volume gradually
    final Runnable RunnableVolumeIncrease = new Runnable() {
        @Override
        public void run() {
            // Adds 0.01 every 3 seconds, so about 100 steps, roughly five minutes, bring the
            // player from silence to full volume, where posting stops.
            volume += 0.01;
            if (mp != null) mp.setVolume(volume, volume);
            if (volume < 1) HideHandler.postDelayed(RunnableVolumeIncrease, 3000);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove all scheduled runnables from the HideHandler queue
        HideHandler.removeCallbacksAndMessages(null);
        // stop moving the clock
        if (null != moveClockFuture)
            moveClockFuture.cancel(true);
        moveClockScheduler.shutdownNow();
        // Stops a playing alarm and restores the saved stream volume.
        stopalarm();
        //to save preferences in case of destroy
        SharedPreferences nightclock_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = nightclock_preferences.edit();
        editor.putBoolean("alarmactive", ((CheckBox) findViewById(R.id.activateAlarm)).isChecked());
        editor.putBoolean("sandclockvisible", ((CheckBox) findViewById(R.id.showSandclock)).isChecked());
        editor.putBoolean("circularclockvisible", ((CheckBox) findViewById(R.id.showCircularclock)).isChecked());
        editor.putBoolean("chronometervisible", ((CheckBox) findViewById(R.id.showChronometer)).isChecked());
        editor.putBoolean("digitalclockvisible", ((CheckBox) findViewById(R.id.showDigitalclock)).isChecked());
        editor.putInt("transparency", ((SeekBar) findViewById(R.id.alpha)).getProgress());
        editor.putInt("settimer", ((SeekBar) findViewById(R.id.setTimer)).getProgress());
        editor.putInt("alarmTimeMins", alarmTimeMins);

        // apply writes the preferences asynchronously and does not block onDestroy.
        editor.apply();
    }

// ------------------------------------------------------------------------------
// closing
// ------------------------------------------------------------------------------

    public void quit(View v) {

        // Charge drop in percentage points since the first layout; 0.90 down to 0.75 gives 15.
        final float chargediff = (inicharge - getcharge()) * 100;
        // Hours since the last timer restart, not since launch.
        final float timediff = (float) ((System.currentTimeMillis() - initime) / 3600000d);
        // Hours since launch, the span of the charge drop.
        final float launchdiff = (float) ((System.currentTimeMillis() - initime0) / 3600000d);
        // Truncates to one decimal; 2.37 hours becomes 2.3.
        String txt = "Elapsed time:  " + (int) (timediff * 10) / 10d + " hs";

        info(txt);

        // Only a positive drop is reported; its toast cancels the elapsed-time toast through info.
        // Example: 15 points over 6 hours since launch shows 2.5% per hour.
        if (chargediff > 0) {
            txt = "Battery consumption:  " + (int) chargediff + "%\nHourly  consumption:  " +
                    (int) (chargediff / launchdiff * 10) / 10d + "%";
            info(txt);
        }

        finishAffinity();   // Ends this task (and other tasks in this group).
    }

}
