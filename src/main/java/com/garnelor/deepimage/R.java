package com.garnelor.deepimage;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background      = 2131034141;
        public static int badge_done      = 2131034146;
        public static int badge_failed    = 2131034147;
        public static int badge_pending   = 2131034148;
        public static int badge_reconstructing = 2131034149;
        public static int badge_uploading = 2131034150;
        public static int bottom_nav_item = 2131034151;
        public static int green_primary   = 2131034212;
        public static int green_primary_dark = 2131034213;
        public static int line            = 2131034216;
        public static int surface         = 2131034884;
        public static int text_primary    = 2131034891;
        public static int text_secondary  = 2131034892;
        public static int thumb_placeholder = 2131034893;
        public static int white           = 2131034896;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_shutter      = 2131165305;
        public static int bg_video_btn    = 2131165306;
        public static int ic_launcher_foreground = 2131165330;
        public static int ic_shutter_inner = 2131165339;
        public static int ic_tab_camera   = 2131165340;
        public static int ic_tab_photos   = 2131165341;
        public static int ic_tab_settings = 2131165342;
    }

    public static final class id {
        private id() {}
        public static int algo_name       = 2131230792;
        public static int algo_status     = 2131230793;
        public static int bottom_nav      = 2131230816;
        public static int btnCheckUpdate  = 2131230821;
        public static int btnDlSource     = 2131230822;
        public static int btnRetry        = 2131230823;
        public static int btn_ply         = 2131230824;
        public static int btn_shutter     = 2131230825;
        public static int btn_video       = 2131230826;
        public static int empty_hint      = 2131230905;
        public static int errorPanel      = 2131230910;
        public static int fragment_container = 2131230931;
        public static int img_thumb       = 2131230957;
        public static int ivPhotoFull     = 2131230967;
        public static int ivPhotoRef      = 2131230968;
        public static int nav_camera      = 2131231041;
        public static int nav_photos      = 2131231042;
        public static int nav_settings    = 2131231043;
        public static int preview_view    = 2131231099;
        public static int recycler        = 2131231105;
        public static int sheet_algo_list = 2131231139;
        public static int sheet_hint      = 2131231140;
        public static int sheet_title     = 2131231141;
        public static int surfaceView     = 2131231178;
        public static int swipe_refresh   = 2131231179;
        public static int tvDlSource      = 2131231226;
        public static int tvError         = 2131231227;
        public static int tvLoading       = 2131231228;
        public static int tvUpdateStatus  = 2131231229;
        public static int tvVersion       = 2131231230;
        public static int txt_badge       = 2131231231;
        public static int txt_time        = 2131231232;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main      = 2131427356;
        public static int activity_viewer    = 2131427357;
        public static int fragment_camera    = 2131427374;
        public static int fragment_photos    = 2131427375;
        public static int fragment_settings  = 2131427376;
        public static int item_algo          = 2131427379;
        public static int item_photo         = 2131427380;
        public static int sheet_algos        = 2131427441;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu    = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher        = 2131623936;
        public static int ic_launcher_round  = 2131623937;
    }

    public static final class raw {
        private raw() {}
        public static int pointcloud         = 2131755008;
    }

    public static final class string {
        private string() {}
        public static int algo_sheet_title     = 2131820571;
        public static int app_name             = 2131820573;
        public static int badge_done           = 2131820575;
        public static int badge_failed         = 2131820576;
        public static int badge_pending        = 2131820577;
        public static int badge_reconstructing = 2131820578;
        public static int badge_uploaded       = 2131820579;
        public static int badge_uploading      = 2131820580;
        public static int btn_point_cloud      = 2131820587;
        public static int camera_init_failed   = 2131820595;
        public static int camera_not_ready     = 2131820596;
        public static int camera_permission_denied = 2131820597;
        public static int capture_failed       = 2131820598;
        public static int check_update         = 2131820602;
        public static int checking             = 2131820603;
        public static int connecting_model     = 2131820605;
        public static int dl_source_auto       = 2131820606;
        public static int dl_source_change     = 2131820607;
        public static int dl_source_cn         = 2131820608;
        public static int dl_source_section    = 2131820609;
        public static int dl_source_sg         = 2131820610;
        public static int dl_source_title      = 2131820611;
        public static int downloading          = 2131820612;
        public static int loading_model        = 2131820622;
        public static int loading_model_fmt    = 2131820623;
        public static int parsing_model        = 2131820724;
        public static int photo_saved_uploading = 2131820730;
        public static int photo_thumbnail      = 2131820731;
        public static int photos_empty_hint    = 2131820732;
        public static int reconstruction_not_ready = 2131820733;
        public static int retry                = 2131820734;
        public static int settings_placeholder = 2131820739;
        public static int settings_title       = 2131820740;
        public static int settings_version_section = 2131820741;
        public static int tab_camera           = 2131820745;
        public static int tab_photos           = 2131820746;
        public static int tab_settings         = 2131820747;
        public static int take_photo           = 2131820748;
        public static int take_video           = 2131820749;
        public static int update_check_failed  = 2131820750;
        public static int update_found         = 2131820751;
        public static int update_later         = 2131820752;
        public static int update_msg           = 2131820753;
        public static int update_now           = 2131820754;
        public static int update_title         = 2131820755;
        public static int update_to_date       = 2131820756;
        public static int version_fmt          = 2131820757;
        public static int video_capture_failed = 2131820758;
        public static int video_guide_msg      = 2131820759;
        public static int video_guide_ok       = 2131820760;
        public static int video_guide_title    = 2131820761;
        public static int video_saved_uploading= 2131820762;
        public static int viewer_placeholder   = 2131820763;
    }

    public static final class style {
        private style() {}
        public static int Theme_DeepImage                        = 2131886625;
        public static int Widget_DeepImage_BottomNav_ActiveIndicator = 2131886895;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths                = 2132017152;
        public static int network_security_config  = 2132017153;
    }
}
