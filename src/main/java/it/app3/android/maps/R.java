package it.app3.android.maps;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int cameraBearing=0x7f010013;
        public static final int mapType=0x7f010012;
        public static final int cameraTilt=0x7f010016;
        public static final int cameraZoom=0x7f010017;
        public static final int cameraTargetLat=0x7f010014;
        public static final int cameraTargetLng=0x7f010015;
        public static final int uiZoomControls=0x7f01001c;
        public static final int zOrderOnTop=0x7f01001f;
        public static final int useViewLifecycle=0x7f01001e;
        public static final int uiZoomGestures=0x7f01001d;
        public static final int uiScrollGestures=0x7f01001a;
        public static final int uiRotateGestures=0x7f010019;
        public static final int uiCompass=0x7f010018;
        public static final int uiTiltGestures=0x7f01001b;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f090010;
        public static final int common_signin_btn_dark_text_pressed=0x7f090008;
        public static final int common_signin_btn_light_text_disabled=0x7f09000d;
        public static final int common_signin_btn_text_dark=0x7f09001d;
        public static final int common_signin_btn_light_text_pressed=0x7f09000c;
        public static final int common_signin_btn_light_text_focused=0x7f09000e;
        public static final int common_signin_btn_text_light=0x7f09001e;
        public static final int common_signin_btn_dark_text_default=0x7f090007;
        public static final int common_signin_btn_light_text_default=0x7f09000b;
        public static final int common_signin_btn_default_background=0x7f09000f;
        public static final int common_signin_btn_dark_text_focused=0x7f09000a;
        public static final int common_signin_btn_dark_text_disabled=0x7f090009;
    }
    public static final class drawable {
        public static final int cluster_default_marker=0x7f020031;
        public static final int common_signin_btn_icon_dark=0x7f020057;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020058;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020059;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f02005a;
        public static final int common_signin_btn_icon_disabled_light=0x7f02005b;
        public static final int common_signin_btn_icon_focus_dark=0x7f02005c;
        public static final int common_signin_btn_icon_focus_light=0x7f02005d;
        public static final int common_signin_btn_icon_light=0x7f02005e;
        public static final int common_signin_btn_icon_normal_dark=0x7f02005f;
        public static final int common_signin_btn_icon_normal_light=0x7f020060;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020061;
        public static final int common_signin_btn_icon_pressed_light=0x7f020062;
        public static final int common_signin_btn_text_dark=0x7f020063;
        public static final int common_signin_btn_text_disabled_dark=0x7f020064;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020065;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020066;
        public static final int common_signin_btn_text_disabled_light=0x7f020067;
        public static final int common_signin_btn_text_focus_dark=0x7f020068;
        public static final int common_signin_btn_text_focus_light=0x7f020069;
        public static final int common_signin_btn_text_light=0x7f02006a;
        public static final int common_signin_btn_text_normal_dark=0x7f02006b;
        public static final int common_signin_btn_text_normal_light=0x7f02006c;
        public static final int common_signin_btn_text_pressed_dark=0x7f02006d;
        public static final int common_signin_btn_text_pressed_light=0x7f02006e;
    }
    public static final class id {
        public static final int hybrid=0x7f070006;
        public static final int none=0x7f070003;
        public static final int normal=0x7f070001;
        public static final int satellite=0x7f070004;
        public static final int terrain=0x7f070005;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int auth_client_availability_notification_title=0x7f05002a;
        public static final int auth_client_play_services_err_notification_msg=0x7f05002b;
        public static final int auth_client_requested_by_msg=0x7f05002c;
        public static final int common_google_play_services_enable_button=0x7f050021;
        public static final int common_google_play_services_enable_text=0x7f050020;
        public static final int common_google_play_services_enable_title=0x7f05001f;
        public static final int common_google_play_services_install_button=0x7f05001e;
        public static final int common_google_play_services_install_text_phone=0x7f05001c;
        public static final int common_google_play_services_install_text_tablet=0x7f05001d;
        public static final int common_google_play_services_install_title=0x7f05001b;
        public static final int common_google_play_services_unknown_issue=0x7f050024;
        public static final int common_google_play_services_unsupported_text=0x7f050026;
        public static final int common_google_play_services_unsupported_title=0x7f050025;
        public static final int common_google_play_services_update_button=0x7f050027;
        public static final int common_google_play_services_update_text=0x7f050023;
        public static final int common_google_play_services_update_title=0x7f050022;
        public static final int common_signin_button_text=0x7f050028;
        public static final int common_signin_button_text_long=0x7f050029;
        public static final int location_client_ulr_inactive_age_under_13=0x7f05002d;
        public static final int location_client_ulr_inactive_age_unknown=0x7f05002e;
        public static final int location_client_ulr_inactive_unknown_restriction=0x7f05002f;
    }
    public static final class styleable {
        public static final int[] MapAttrs={
			0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015,
			0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019,
			0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d,
			0x7f01001e, 0x7f01001f
		};
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#mapType}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_mapType = 0;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#cameraBearing}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_cameraBearing = 1;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#cameraTargetLat}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_cameraTargetLat = 2;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#cameraTargetLng}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_cameraTargetLng = 3;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#cameraTilt}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_cameraTilt = 4;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#cameraZoom}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_cameraZoom = 5;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#uiCompass}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_uiCompass = 6;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#uiRotateGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_uiRotateGestures = 7;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#uiScrollGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_uiScrollGestures = 8;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#uiTiltGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_uiTiltGestures = 9;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#uiZoomControls}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_uiZoomControls = 10;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#uiZoomGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_uiZoomGestures = 11;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#useViewLifecycle}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_useViewLifecycle = 12;
        /**
          <p>This symbol is the offset where the {@link it.app3.android.maps.R.attr#zOrderOnTop}
          attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_zOrderOnTop = 13;
    };
}
