package com.bradero.dsdnews;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int statusbar_bg=0x7f040000;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int btn1=0x7f020001;
        public static final int btn2=0x7f020002;
        public static final int ic_launcher=0x7f020003;
    }
    public static final class id {
        public static final int content=0x7f070003;
        public static final int list_view=0x7f070000;
        public static final int start_and_stop_button=0x7f070001;
        public static final int time=0x7f070002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int list_item=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
