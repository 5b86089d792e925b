package local.habitstrack.app;

public final class R {
    public static final class xml {
        public static final int data_rules = 0x7f080000;

        public static final int habit_widget_info = 0x7f080001;

        public static final int widget_streak_info = 0x7f080002;

        public static final int widget_week_info = 0x7f080003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;

        public static final int WidgetDay = 0x7f070001;

        public static final int WidgetPickerTheme = 0x7f070002;
    }

    public static final class drawable {
        public static final int habit_bike = 0x7f020000;

        public static final int habit_book = 0x7f020001;

        public static final int habit_camera = 0x7f020002;

        public static final int habit_coffee = 0x7f020003;

        public static final int habit_drop = 0x7f020004;

        public static final int habit_focus = 0x7f020005;

        public static final int habit_heart = 0x7f020006;

        public static final int habit_leaf = 0x7f020007;

        public static final int habit_meal = 0x7f020008;

        public static final int habit_moon = 0x7f020009;

        public static final int habit_music = 0x7f02000a;

        public static final int habit_peak = 0x7f02000b;

        public static final int habit_pen = 0x7f02000c;

        public static final int habit_run = 0x7f02000d;

        public static final int habit_sun = 0x7f02000e;

        public static final int habit_weight = 0x7f02000f;

        public static final int notification = 0x7f020010;

        public static final int tiles = 0x7f020011;

        public static final int widget_chevron = 0x7f020012;

        public static final int widget_dark = 0x7f020013;

        public static final int widget_light = 0x7f020014;

        public static final int widget_ring = 0x7f020015;

        public static final int widget_sample = 0x7f020016;

        public static final int widget_week_sample = 0x7f020017;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;

        public static final int example_name = 0x7f060001;

        public static final int sample_best = 0x7f060002;

        public static final int sample_day_1 = 0x7f060003;

        public static final int sample_day_2 = 0x7f060004;

        public static final int sample_day_3 = 0x7f060005;

        public static final int sample_day_4 = 0x7f060006;

        public static final int sample_day_5 = 0x7f060007;

        public static final int sample_day_6 = 0x7f060008;

        public static final int sample_day_7 = 0x7f060009;

        public static final int sample_streak = 0x7f06000a;

        public static final int sample_unit = 0x7f06000b;

        public static final int widget_description = 0x7f06000c;

        public static final int widget_error = 0x7f06000d;

        public static final int widget_loading = 0x7f06000e;

        public static final int widget_name = 0x7f06000f;

        public static final int widget_new_day = 0x7f060010;

        public static final int widget_streak = 0x7f060011;

        public static final int widget_streak_description = 0x7f060012;

        public static final int widget_week = 0x7f060013;

        public static final int widget_week_description = 0x7f060014;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class layout {
        public static final int habit_widget = 0x7f040000;

        public static final int widget_empty = 0x7f040001;

        public static final int widget_header = 0x7f040002;

        public static final int widget_streak_preview = 0x7f040003;

        public static final int widget_week_preview = 0x7f040004;
    }

    public static final class id {
        public static final int widget_add = 0x7f030000;

        public static final int widget_amount = 0x7f030001;

        public static final int widget_caption = 0x7f030002;

        public static final int widget_check = 0x7f030003;

        public static final int widget_chevron = 0x7f030004;

        public static final int widget_choose = 0x7f030005;

        public static final int widget_empty = 0x7f030006;

        public static final int widget_fill = 0x7f030007;

        public static final int widget_grid = 0x7f030008;

        public static final int widget_icon = 0x7f030009;

        public static final int widget_meter = 0x7f03000a;

        public static final int widget_name = 0x7f03000b;

        public static final int widget_panel = 0x7f03000c;

        public static final int widget_rest = 0x7f03000d;

        public static final int widget_total = 0x7f03000e;
    }

    public static final class color {
        public static final int ink = 0x7f010000;

        public static final int page = 0x7f010001;
    }
}
