package com.mellelia.jackpot;

public final class R {
    public static final class attr {
        public static final int adSize = 2130837538;
        public static final int adSizes = 2130837539;
        public static final int adUnitId = 2130837540;
        public static final int circleCrop = 2130837583;
        public static final int imageAspectRatio = 2130837664;
        public static final int imageAspectRatioAdjust = 2130837665;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099759;
    }
    public static final class id {
        public static final int adjust_height = 2131165211;
        public static final int adjust_width = 2131165212;
        public static final int none = 2131165279;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131230724;
    }
    public static final class string {
        public static final int bootup_stopped = 2131427360;
        public static final int common_google_play_services_enable_button = 2131427385;
        public static final int common_google_play_services_enable_text = 2131427386;
        public static final int common_google_play_services_enable_title = 2131427387;
        public static final int common_google_play_services_install_button = 2131427388;
        public static final int common_google_play_services_install_title = 2131427390;
        public static final int common_google_play_services_notification_ticker = 2131427391;
        public static final int common_google_play_services_unknown_issue = 2131427392;
        public static final int common_google_play_services_unsupported_text = 2131427393;
        public static final int common_google_play_services_update_button = 2131427394;
        public static final int common_google_play_services_update_text = 2131427395;
        public static final int common_google_play_services_update_title = 2131427396;
        public static final int common_google_play_services_updating_text = 2131427397;
        public static final int common_open_on_phone = 2131427399;
    }
    public static final class style {
        public static final int Theme_IAPTheme = 2131493168;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = {2130837538, 2130837539, 2130837540};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {2130837583, 2130837664, 2130837665};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
}
