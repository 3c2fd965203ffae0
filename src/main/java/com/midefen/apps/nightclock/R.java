package com.midefen.apps.nightclock;

public final class R {
    private R() {}

    public static final class attr {
        public static int metaButtonBarButtonStyle = 2130903260;
        public static int metaButtonBarStyle = 2130903261;

        private attr() {}
    }

    public static final class drawable {
        public static int bell = 2131165270;
        public static int circularprogressbar = 2131165279;
        public static int exit = 2131165280;
        public static int ic_launcher_background = 2131165282;
        public static int roundbar = 2131165296;
        public static int tempborder = 2131165297;

        private drawable() {}
    }

    public static final class id {
        public static int activateAlarm = 2131230777;
        public static int alarmicon = 2131230780;
        public static int alpha = 2131230783;
        public static int alphaset = 2131230784;
        public static int checkboxes = 2131230796;
        public static int chronometer = 2131230798;
        public static int circularclock = 2131230799;
        public static int clocksframe = 2131230802;
        public static int digitalclock = 2131230811;
        public static int fullscreen_content = 2131230822;
        public static int fullscreen_content_controls = 2131230823;
        public static int myext = 2131230847;
        public static int sandclock = 2131230869;
        public static int setTimer = 2131230889;
        public static int setTimerText = 2131230890;
        public static int showChronometer = 2131230892;
        public static int showCircularclock = 2131230893;
        public static int showDigitalclock = 2131230895;
        public static int showSandclock = 2131230897;
        public static int timerset = 2131230929;

        private id() {}
    }

    public static final class layout {
        public static int activity_fullscreen = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class raw {
        public static int ringtone = 2131558400;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623963;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {}
    }

    public static final class styleable {
        public static int[] ButtonBarContainerTheme = {2130903260, 2130903261};
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;

        private styleable() {}
    }
}
