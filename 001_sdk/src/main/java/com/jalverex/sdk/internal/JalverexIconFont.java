/*
 * Provides an icon font for Android text views. Glyph codes in the Unicode Private Use Area are
 * kept as constants, and text holding one of them draws as an icon once the view uses the font.
 * getFont loads the font lazily from a raw resource: it copies the bytes to a temporary file in
 * the app cache directory, builds a Typeface from that file and keeps it in the static sharedFont,
 * so later calls get the same object. The setup methods fetch that Typeface and apply it, with a
 * text size, to a TextView or Button. They do nothing when the view or the font is null. They
 * change only typeface and size, so the icon appears once the view's text is set to one of the
 * glyph strings.
 */
package com.jalverex.sdk.internal;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every field and method here is static and used with no instance. The only changing state is the
 * one cached Typeface, which every view set up through this class shares.
 */
public class JalverexIconFont {
    /**
     * Starts as null and is set only when getFont builds a Typeface. While it stays null, each
     * getFont call retries the whole load. Nothing in this class sets it back to null, so after
     * one success the same Typeface is handed out from then on.
     */
    static Typeface sharedFont = null;
    static String fileName = "ionicons.ttf";
    /**
     * Size used by the one-argument setupTextView and setupButton. TextView.setTextSize with a
     * single number reads it in scaled pixels, so 14 means 14sp and grows with the user's
     * font-scale setting.
     */
    static int defaultTextSize = 14;

    /**
     * Public glyph strings, each exactly one char long. The codes lie in the Unicode Private Use
     * Area (U+E000 to U+F8FF), which assigns no standard glyphs. They show as icons only in a view
     * whose typeface is the one from getFont. Each one equals an entry in
     * JalverexFontValuesInternal, named per line below, so change both together.
     */
    public static class JalverexFontValues {
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_videocam. String.valueOf(char) gives
         * a string of length one. The (char) cast keeps only the low 16 bits of the int literal,
         * so a code above 0xFFFF would be cut down silently: (char)0x1F600 is 0xF600. Every code
         * in this file is at most 0xF4F7 and fits unchanged.
         */
        public static final String IconCamera = String.valueOf((char)0xf4cd);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_reverse_camera (0xf49f).
         */
        public static final String IconCameraReverse = String.valueOf((char)0xf49f);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_mic (0xf461).
         */
        public static final String IconMike = String.valueOf((char)0xf461);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_mic_off (0xf45f).
         */
        public static final String IconMikeOff = String.valueOf((char)0xf45f);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_contact (0xf41a).
         */
        public static final String IconAgent = String.valueOf((char)0xf41a);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_arrow_back (0xf3cf).
         */
        public static final String IconBack = String.valueOf((char)0xf3cf);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_paperplane (0xf474).
         */
        public static final String IconPaperPlane = String.valueOf((char)0xf474);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_more (0xf46a).
         */
        public static final String IconTyping = String.valueOf((char)0xf46a);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_close (0xf406).
         */
        public static final String IconClose = String.valueOf((char)0xf406);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_arrow_down (0xf3d0).
         */
        public static final String IconMinimize = String.valueOf((char)0xf3d0);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_ios_chatbubble (0xf3fc).
         */
        public static final String IconChatBaloon = String.valueOf((char)0xf3fc);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_android_arrow_dropleft_circle (0xf360).
         */
        public static final String IconAgentLeft = String.valueOf((char)0xf360);
        /**
         * Same code as JalverexFontValuesInternal.vvc_icon_android_arrow_dropright_circle (0xf362).
         */
        public static final String IconAgentJoin = String.valueOf((char)0xf362);
    }
    /**
     * Not a static nested class, yet it may declare these static fields because each one is a
     * compile-time constant. Being static, they are read through the class name with no
     * JalverexIconFont instance. All codes lie between 0xf100 and 0xf4f7, so each fits in a single
     * char with no surrogate pair.
     */
    class JalverexFontValuesInternal {
        /**
         * These are char values, while the public table holds Strings. To show one of these in a
         * TextView, wrap it with String.valueOf as JalverexFontValues does.
         */
        static final char vvc_icon_alert_circled = (char)0xf100;
        /**
         * Codes in this table are not in name order. After 0xf100 and 0xf101 the next name jumps
         * to 0xf2c7, so a new code cannot be worked out from its neighbours and has to match a
         * glyph in the bundled font.
         */
        static final char vvc_icon_alert = (char)0xf101;
        /**
         * As a number 0xf2c7 is 62151. String.valueOf(vvc_icon_android_add) gives a one-char
         * string with that code.
         */
        static final char vvc_icon_android_add = (char)0xf2c7;
        static final char vvc_icon_android_add_circle = (char)0xf359;
        static final char vvc_icon_android_alarm_clock = (char)0xf35a;
        static final char vvc_icon_android_alert = (char)0xf35b;
        static final char vvc_icon_android_apps = (char)0xf35c;
        static final char vvc_icon_android_archive = (char)0xf2c9;
        /**
         * Not the code behind JalverexFontValues.IconBack. That one is vvc_icon_ios_arrow_back at
         * 0xf3cf, while this android variant is 0xf2ca; swapping them compiles and runs but draws
         * a different arrow.
         */
        static final char vvc_icon_android_arrow_back = (char)0xf2ca;
        /**
         * Differs from vvc_icon_ios_arrow_down at 0xf3d0, which is the code
         * JalverexFontValues.IconMinimize uses.
         */
        static final char vvc_icon_android_arrow_down = (char)0xf35d;
        /**
         * Each arrow_drop pair in this run puts the circled code first and the plain one next:
         * 0xf35e/0xf35f, 0xf360/0xf361, 0xf362/0xf363 and 0xf364/0xf365.
         */
        static final char vvc_icon_android_arrow_dropdown_circle = (char)0xf35e;
        static final char vvc_icon_android_arrow_dropdown = (char)0xf35f;
        /**
         * JalverexFontValues.IconAgentLeft uses this code; keep the two in step.
         */
        static final char vvc_icon_android_arrow_dropleft_circle = (char)0xf360;
        /**
         * The plain dropleft at 0xf361 is one above the circled 0xf360 that IconAgentLeft uses.
         * Picking the neighbour by mistake gives no compile or run-time error, only a different
         * glyph.
         */
        static final char vvc_icon_android_arrow_dropleft = (char)0xf361;
        /**
         * JalverexFontValues.IconAgentJoin uses this code; keep the two in step.
         */
        static final char vvc_icon_android_arrow_dropright_circle = (char)0xf362;
        /**
         * IconAgentJoin takes the circled code 0xf362 above, not this plain one at 0xf363.
         */
        static final char vvc_icon_android_arrow_dropright = (char)0xf363;
        static final char vvc_icon_android_arrow_dropup_circle = (char)0xf364;
        static final char vvc_icon_android_arrow_dropup = (char)0xf365;
        /**
         * android_arrow_forward sits at 0xf30f, far from android_arrow_back at 0xf2ca, so names
         * that pair up need not share a code range.
         */
        static final char vvc_icon_android_arrow_forward = (char)0xf30f;
        static final char vvc_icon_android_arrow_up = (char)0xf366;
        static final char vvc_icon_android_attach = (char)0xf367;
        static final char vvc_icon_android_bar = (char)0xf368;
        static final char vvc_icon_android_bicycle = (char)0xf369;
        static final char vvc_icon_android_boat = (char)0xf36a;
        static final char vvc_icon_android_bookmark = (char)0xf36b;
        static final char vvc_icon_android_bulb = (char)0xf36c;
        static final char vvc_icon_android_bus = (char)0xf36d;
        static final char vvc_icon_android_calendar = (char)0xf2d1;
        static final char vvc_icon_android_call = (char)0xf2d2;
        /**
         * One of several camera codes: android_camera 0xf2d3, vvc_icon_camera 0xf118 and
         * ios_camera 0xf3f6. JalverexFontValues.IconCamera uses none of them; it takes
         * ios_videocam at 0xf4cd.
         */
        static final char vvc_icon_android_camera = (char)0xf2d3;
        static final char vvc_icon_android_cancel = (char)0xf36e;
        static final char vvc_icon_android_car = (char)0xf36f;
        static final char vvc_icon_android_cart = (char)0xf370;
        /**
         * android_chat at 0xf2d4 is a separate code from ios_chatbubble at 0xf3fc, which
         * JalverexFontValues.IconChatBaloon uses.
         */
        static final char vvc_icon_android_chat = (char)0xf2d4;
        static final char vvc_icon_android_checkbox_blank = (char)0xf371;
        static final char vvc_icon_android_checkbox_outline_blank = (char)0xf372;
        static final char vvc_icon_android_checkbox_outline = (char)0xf373;
        static final char vvc_icon_android_checkbox = (char)0xf374;
        static final char vvc_icon_android_checkmark_circle = (char)0xf375;
        static final char vvc_icon_android_clipboard = (char)0xf376;
        /**
         * Three close codes exist: this one at 0xf2d7, vvc_icon_close at 0xf12a and ios_close at
         * 0xf406. Only the last backs JalverexFontValues.IconClose.
         */
        static final char vvc_icon_android_close = (char)0xf2d7;
        static final char vvc_icon_android_cloud_circle = (char)0xf377;
        static final char vvc_icon_android_cloud_done = (char)0xf378;
        static final char vvc_icon_android_cloud_outline = (char)0xf379;
        static final char vvc_icon_android_cloud = (char)0xf37a;
        static final char vvc_icon_android_color_palette = (char)0xf37b;
        static final char vvc_icon_android_compass = (char)0xf37c;
        /**
         * android_contact at 0xf2d8 and ios_contact at 0xf41a are distinct codes;
         * JalverexFontValues.IconAgent uses the ios one.
         */
        static final char vvc_icon_android_contact = (char)0xf2d8;
        static final char vvc_icon_android_contacts = (char)0xf2d9;
        static final char vvc_icon_android_contract = (char)0xf37d;
        static final char vvc_icon_android_create = (char)0xf37e;
        static final char vvc_icon_android_delete = (char)0xf37f;
        static final char vvc_icon_android_desktop = (char)0xf380;
        static final char vvc_icon_android_document = (char)0xf381;
        static final char vvc_icon_android_done_all = (char)0xf382;
        static final char vvc_icon_android_done = (char)0xf383;
        static final char vvc_icon_android_download = (char)0xf2dd;
        static final char vvc_icon_android_drafts = (char)0xf384;
        static final char vvc_icon_android_exit = (char)0xf385;
        static final char vvc_icon_android_expand = (char)0xf386;
        static final char vvc_icon_android_favorite_outline = (char)0xf387;
        static final char vvc_icon_android_favorite = (char)0xf388;
        static final char vvc_icon_android_film = (char)0xf389;
        static final char vvc_icon_android_folder = (char)0xf2e0;
        static final char vvc_icon_android_folder_open = (char)0xf38a;
        static final char vvc_icon_android_funnel = (char)0xf38b;
        static final char vvc_icon_android_globe = (char)0xf38c;
        static final char vvc_icon_android_hand = (char)0xf2e3;
        static final char vvc_icon_android_hangout = (char)0xf38d;
        static final char vvc_icon_android_happy = (char)0xf38e;
        static final char vvc_icon_android_home = (char)0xf38f;
        static final char vvc_icon_android_image = (char)0xf2e4;
        static final char vvc_icon_android_laptop = (char)0xf390;
        static final char vvc_icon_android_list = (char)0xf391;
        static final char vvc_icon_android_locate = (char)0xf2e9;
        static final char vvc_icon_android_lock = (char)0xf392;
        static final char vvc_icon_android_mail = (char)0xf2eb;
        static final char vvc_icon_android_map = (char)0xf393;
        static final char vvc_icon_android_menu = (char)0xf394;
        /**
         * The android microphone codes are 0xf395 for off and 0xf2ec for on. They are not the ios
         * pair 0xf45f and 0xf461 that JalverexFontValues.IconMikeOff and IconMike use.
         */
        static final char vvc_icon_android_microphone_off = (char)0xf395;
        static final char vvc_icon_android_microphone = (char)0xf2ec;
        /**
         * android_more_horizontal at 0xf396 is not the code for JalverexFontValues.IconTyping,
         * which is ios_more at 0xf46a.
         */
        static final char vvc_icon_android_more_horizontal = (char)0xf396;
        static final char vvc_icon_android_more_vertical = (char)0xf397;
        static final char vvc_icon_android_navigate = (char)0xf398;
        static final char vvc_icon_android_notifications_none = (char)0xf399;
        static final char vvc_icon_android_notifications_off = (char)0xf39a;
        static final char vvc_icon_android_notifications = (char)0xf39b;
        static final char vvc_icon_android_open = (char)0xf39c;
        static final char vvc_icon_android_options = (char)0xf39d;
        static final char vvc_icon_android_people = (char)0xf39e;
        static final char vvc_icon_android_person_add = (char)0xf39f;
        static final char vvc_icon_android_person = (char)0xf3a0;
        static final char vvc_icon_android_phone_landscape = (char)0xf3a1;
        static final char vvc_icon_android_phone_portrait = (char)0xf3a2;
        static final char vvc_icon_android_pin = (char)0xf3a3;
        static final char vvc_icon_android_plane = (char)0xf3a4;
        static final char vvc_icon_android_playstore = (char)0xf2f0;
        static final char vvc_icon_android_print = (char)0xf3a5;
        static final char vvc_icon_android_radio_button_off = (char)0xf3a6;
        static final char vvc_icon_android_radio_button_on = (char)0xf3a7;
        static final char vvc_icon_android_refresh = (char)0xf3a8;
        static final char vvc_icon_android_remove_circle = (char)0xf3a9;
        static final char vvc_icon_android_remove = (char)0xf2f4;
        static final char vvc_icon_android_restaurant = (char)0xf3aa;
        static final char vvc_icon_android_sad = (char)0xf3ab;
        static final char vvc_icon_android_search = (char)0xf2f5;
        /**
         * android_send at 0xf2f6 is a separate code from ios_paperplane at 0xf474, the one
         * JalverexFontValues.IconPaperPlane shows.
         */
        static final char vvc_icon_android_send = (char)0xf2f6;
        static final char vvc_icon_android_settings = (char)0xf2f7;
        static final char vvc_icon_android_share_alt = (char)0xf3ac;
        static final char vvc_icon_android_share = (char)0xf2f8;
        static final char vvc_icon_android_star_half = (char)0xf3ad;
        static final char vvc_icon_android_star_outline = (char)0xf3ae;
        static final char vvc_icon_android_star = (char)0xf2fc;
        static final char vvc_icon_android_stopwatch = (char)0xf2fd;
        static final char vvc_icon_android_subway = (char)0xf3af;
        static final char vvc_icon_android_sunny = (char)0xf3b0;
        static final char vvc_icon_android_sync = (char)0xf3b1;
        static final char vvc_icon_android_textsms = (char)0xf3b2;
        static final char vvc_icon_android_time = (char)0xf3b3;
        static final char vvc_icon_android_train = (char)0xf3b4;
        static final char vvc_icon_android_unlock = (char)0xf3b5;
        static final char vvc_icon_android_upload = (char)0xf3b6;
        static final char vvc_icon_android_volume_down = (char)0xf3b7;
        static final char vvc_icon_android_volume_mute = (char)0xf3b8;
        static final char vvc_icon_android_volume_off = (char)0xf3b9;
        static final char vvc_icon_android_volume_up = (char)0xf3ba;
        static final char vvc_icon_android_walk = (char)0xf3bb;
        static final char vvc_icon_android_warning = (char)0xf3bc;
        static final char vvc_icon_android_watch = (char)0xf3bd;
        static final char vvc_icon_android_wifi = (char)0xf305;
        /**
         * From here the names drop the android_ prefix and sort alphabetically again. aperture at
         * 0xf313 followed by archive at 0xf102 shows how far the codes jump between neighbouring
         * names.
         */
        static final char vvc_icon_aperture = (char)0xf313;
        static final char vvc_icon_archive = (char)0xf102;
        static final char vvc_icon_arrow_down_a = (char)0xf103;
        static final char vvc_icon_arrow_down_b = (char)0xf104;
        static final char vvc_icon_arrow_down_c = (char)0xf105;
        static final char vvc_icon_arrow_expand = (char)0xf25e;
        static final char vvc_icon_arrow_graph_down_left = (char)0xf25f;
        static final char vvc_icon_arrow_graph_down_right = (char)0xf260;
        static final char vvc_icon_arrow_graph_up_left = (char)0xf261;
        static final char vvc_icon_arrow_graph_up_right = (char)0xf262;
        static final char vvc_icon_arrow_left_a = (char)0xf106;
        static final char vvc_icon_arrow_left_b = (char)0xf107;
        static final char vvc_icon_arrow_left_c = (char)0xf108;
        static final char vvc_icon_arrow_move = (char)0xf263;
        static final char vvc_icon_arrow_resize = (char)0xf264;
        static final char vvc_icon_arrow_return_left = (char)0xf265;
        static final char vvc_icon_arrow_return_right = (char)0xf266;
        static final char vvc_icon_arrow_right_a = (char)0xf109;
        static final char vvc_icon_arrow_right_b = (char)0xf10a;
        static final char vvc_icon_arrow_right_c = (char)0xf10b;
        static final char vvc_icon_arrow_shrink = (char)0xf267;
        static final char vvc_icon_arrow_swap = (char)0xf268;
        static final char vvc_icon_arrow_up_a = (char)0xf10c;
        static final char vvc_icon_arrow_up_b = (char)0xf10d;
        static final char vvc_icon_arrow_up_c = (char)0xf10e;
        static final char vvc_icon_asterisk = (char)0xf314;
        static final char vvc_icon_at = (char)0xf10f;
        static final char vvc_icon_backspace_outline = (char)0xf3be;
        static final char vvc_icon_backspace = (char)0xf3bf;
        static final char vvc_icon_bag = (char)0xf110;
        static final char vvc_icon_battery_charging = (char)0xf111;
        static final char vvc_icon_battery_empty = (char)0xf112;
        static final char vvc_icon_battery_full = (char)0xf113;
        static final char vvc_icon_battery_half = (char)0xf114;
        static final char vvc_icon_battery_low = (char)0xf115;
        static final char vvc_icon_beaker = (char)0xf269;
        static final char vvc_icon_beer = (char)0xf26a;
        static final char vvc_icon_bluetooth = (char)0xf116;
        static final char vvc_icon_bonfire = (char)0xf315;
        static final char vvc_icon_bookmark = (char)0xf26b;
        static final char vvc_icon_bowtie = (char)0xf3c0;
        static final char vvc_icon_briefcase = (char)0xf26c;
        static final char vvc_icon_bug = (char)0xf2be;
        static final char vvc_icon_calculator = (char)0xf26d;
        static final char vvc_icon_calendar = (char)0xf117;
        /**
         * vvc_icon_camera at 0xf118 is the lowest of the camera codes here, but the public
         * IconCamera uses ios_videocam at 0xf4cd, not this one.
         */
        static final char vvc_icon_camera = (char)0xf118;
        static final char vvc_icon_card = (char)0xf119;
        static final char vvc_icon_cash = (char)0xf316;
        static final char vvc_icon_chatbox_working = (char)0xf11a;
        static final char vvc_icon_chatbox = (char)0xf11b;
        static final char vvc_icon_chatboxes = (char)0xf11c;
        static final char vvc_icon_chatbubble_working = (char)0xf11d;
        /**
         * vvc_icon_chatbubble is 0xf11e. The code used for IconChatBaloon is ios_chatbubble at
         * 0xf3fc, so swapping the two changes the balloon that is shown.
         */
        static final char vvc_icon_chatbubble = (char)0xf11e;
        static final char vvc_icon_chatbubbles = (char)0xf11f;
        static final char vvc_icon_checkmark_circled = (char)0xf120;
        static final char vvc_icon_checkmark_round = (char)0xf121;
        static final char vvc_icon_checkmark = (char)0xf122;
        static final char vvc_icon_chevron_down = (char)0xf123;
        static final char vvc_icon_chevron_left = (char)0xf124;
        static final char vvc_icon_chevron_right = (char)0xf125;
        static final char vvc_icon_chevron_up = (char)0xf126;
        static final char vvc_icon_clipboard = (char)0xf127;
        static final char vvc_icon_clock = (char)0xf26e;
        static final char vvc_icon_close_circled = (char)0xf128;
        static final char vvc_icon_close_round = (char)0xf129;
        /**
         * vvc_icon_close at 0xf12a ends a run counting up by one, with close_circled at 0xf128 and
         * close_round at 0xf129. It is still not the close code the public table uses.
         */
        static final char vvc_icon_close = (char)0xf12a;
        static final char vvc_icon_closed_captioning = (char)0xf317;
        static final char vvc_icon_cloud = (char)0xf12b;
        static final char vvc_icon_code_download = (char)0xf26f;
        static final char vvc_icon_code_working = (char)0xf270;
        static final char vvc_icon_code = (char)0xf271;
        static final char vvc_icon_coffee = (char)0xf272;
        static final char vvc_icon_compass = (char)0xf273;
        static final char vvc_icon_compose = (char)0xf12c;
        static final char vvc_icon_connection_bars = (char)0xf274;
        static final char vvc_icon_contrast = (char)0xf275;
        static final char vvc_icon_crop = (char)0xf3c1;
        static final char vvc_icon_cube = (char)0xf318;
        static final char vvc_icon_disc = (char)0xf12d;
        static final char vvc_icon_document_text = (char)0xf12e;
        static final char vvc_icon_document = (char)0xf12f;
        static final char vvc_icon_drag = (char)0xf130;
        static final char vvc_icon_earth = (char)0xf276;
        static final char vvc_icon_easel = (char)0xf3c2;
        static final char vvc_icon_edit = (char)0xf2bf;
        static final char vvc_icon_egg = (char)0xf277;
        static final char vvc_icon_eject = (char)0xf131;
        static final char vvc_icon_email = (char)0xf132;
        static final char vvc_icon_email_unread = (char)0xf3c3;
        static final char vvc_icon_erlenmeyer_flask_bubbles = (char)0xf3c4;
        static final char vvc_icon_erlenmeyer_flask = (char)0xf3c5;
        static final char vvc_icon_eye = (char)0xf133;
        static final char vvc_icon_eye_disabled = (char)0xf306;
        static final char vvc_icon_female = (char)0xf278;
        static final char vvc_icon_filing = (char)0xf134;
        static final char vvc_icon_film_marker = (char)0xf135;
        static final char vvc_icon_fireball = (char)0xf319;
        static final char vvc_icon_flag = (char)0xf279;
        static final char vvc_icon_flame = (char)0xf31a;
        static final char vvc_icon_flash_off = (char)0xf136;
        static final char vvc_icon_flash = (char)0xf137;
        /**
         * Codes step from flash at 0xf137 straight to folder at 0xf139, so names next to each
         * other need not hold codes next to each other.
         */
        static final char vvc_icon_folder = (char)0xf139;
        static final char vvc_icon_fork = (char)0xf27a;
        static final char vvc_icon_fork_repo = (char)0xf2c0;
        static final char vvc_icon_forward = (char)0xf13a;
        static final char vvc_icon_funnel = (char)0xf31b;
        /**
         * gear_a follows forward at 0xf13a but holds 0xf13d, another gap in the codes.
         */
        static final char vvc_icon_gear_a = (char)0xf13d;
        static final char vvc_icon_gear_b = (char)0xf13e;
        static final char vvc_icon_grid = (char)0xf13f;
        static final char vvc_icon_hammer = (char)0xf27b;
        static final char vvc_icon_happy_outline = (char)0xf3c6;
        static final char vvc_icon_happy = (char)0xf31c;
        static final char vvc_icon_headphone = (char)0xf140;
        static final char vvc_icon_heart_broken = (char)0xf31d;
        static final char vvc_icon_heart = (char)0xf141;
        static final char vvc_icon_help_buoy = (char)0xf27c;
        static final char vvc_icon_help_circled = (char)0xf142;
        static final char vvc_icon_help = (char)0xf143;
        static final char vvc_icon_home = (char)0xf144;
        static final char vvc_icon_icecream = (char)0xf27d;
        static final char vvc_icon_image = (char)0xf147;
        static final char vvc_icon_images = (char)0xf148;
        static final char vvc_icon_information_circled = (char)0xf149;
        static final char vvc_icon_information = (char)0xf14a;
        /**
         * The ios_ entries start after this line. Many come as an outline code followed by the
         * filled code one higher, for example alarm_outline 0xf3c7 then alarm 0xf3c8.
         */
        static final char vvc_icon_ionic = (char)0xf14b;
        static final char vvc_icon_ios_alarm_outline = (char)0xf3c7;
        static final char vvc_icon_ios_alarm = (char)0xf3c8;
        static final char vvc_icon_ios_albums_outline = (char)0xf3c9;
        static final char vvc_icon_ios_albums = (char)0xf3ca;
        static final char vvc_icon_ios_americanfootball_outline = (char)0xf3cb;
        static final char vvc_icon_ios_americanfootball = (char)0xf3cc;
        static final char vvc_icon_ios_analytics_outline = (char)0xf3cd;
        static final char vvc_icon_ios_analytics = (char)0xf3ce;
        /**
         * JalverexFontValues.IconBack uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_arrow_back = (char)0xf3cf;
        /**
         * JalverexFontValues.IconMinimize uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_arrow_down = (char)0xf3d0;
        /**
         * ios_arrow_forward at 0xf3d1 comes right after ios_arrow_back 0xf3cf and ios_arrow_down
         * 0xf3d0, the codes behind IconBack and IconMinimize.
         */
        static final char vvc_icon_ios_arrow_forward = (char)0xf3d1;
        static final char vvc_icon_ios_arrow_left = (char)0xf3d2;
        static final char vvc_icon_ios_arrow_right = (char)0xf3d3;
        static final char vvc_icon_ios_arrow_thin_down = (char)0xf3d4;
        static final char vvc_icon_ios_arrow_thin_left = (char)0xf3d5;
        static final char vvc_icon_ios_arrow_thin_right = (char)0xf3d6;
        static final char vvc_icon_ios_arrow_thin_up = (char)0xf3d7;
        static final char vvc_icon_ios_arrow_up = (char)0xf3d8;
        static final char vvc_icon_ios_at_outline = (char)0xf3d9;
        static final char vvc_icon_ios_at = (char)0xf3da;
        static final char vvc_icon_ios_barcode_outline = (char)0xf3db;
        static final char vvc_icon_ios_barcode = (char)0xf3dc;
        static final char vvc_icon_ios_baseball_outline = (char)0xf3dd;
        static final char vvc_icon_ios_baseball = (char)0xf3de;
        static final char vvc_icon_ios_basketball_outline = (char)0xf3df;
        static final char vvc_icon_ios_basketball = (char)0xf3e0;
        static final char vvc_icon_ios_bell_outline = (char)0xf3e1;
        static final char vvc_icon_ios_bell = (char)0xf3e2;
        static final char vvc_icon_ios_body_outline = (char)0xf3e3;
        static final char vvc_icon_ios_body = (char)0xf3e4;
        static final char vvc_icon_ios_bolt_outline = (char)0xf3e5;
        static final char vvc_icon_ios_bolt = (char)0xf3e6;
        static final char vvc_icon_ios_book_outline = (char)0xf3e7;
        static final char vvc_icon_ios_book = (char)0xf3e8;
        static final char vvc_icon_ios_bookmarks_outline = (char)0xf3e9;
        static final char vvc_icon_ios_bookmarks = (char)0xf3ea;
        static final char vvc_icon_ios_box_outline = (char)0xf3eb;
        static final char vvc_icon_ios_box = (char)0xf3ec;
        static final char vvc_icon_ios_briefcase_outline = (char)0xf3ed;
        static final char vvc_icon_ios_briefcase = (char)0xf3ee;
        static final char vvc_icon_ios_browsers_outline = (char)0xf3ef;
        static final char vvc_icon_ios_browsers = (char)0xf3f0;
        static final char vvc_icon_ios_calculator_outline = (char)0xf3f1;
        static final char vvc_icon_ios_calculator = (char)0xf3f2;
        static final char vvc_icon_ios_calendar_outline = (char)0xf3f3;
        static final char vvc_icon_ios_calendar = (char)0xf3f4;
        /**
         * ios_camera_outline 0xf3f5 and ios_camera 0xf3f6 are not the codes behind IconCamera,
         * which uses ios_videocam at 0xf4cd.
         */
        static final char vvc_icon_ios_camera_outline = (char)0xf3f5;
        static final char vvc_icon_ios_camera = (char)0xf3f6;
        static final char vvc_icon_ios_cart_outline = (char)0xf3f7;
        static final char vvc_icon_ios_cart = (char)0xf3f8;
        static final char vvc_icon_ios_chatboxes_outline = (char)0xf3f9;
        static final char vvc_icon_ios_chatboxes = (char)0xf3fa;
        /**
         * The outline balloon is one below the filled 0xf3fc used by IconChatBaloon. Switching the
         * public icon to the outline form means changing both tables to 0xf3fb.
         */
        static final char vvc_icon_ios_chatbubble_outline = (char)0xf3fb;
        /**
         * JalverexFontValues.IconChatBaloon uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_chatbubble = (char)0xf3fc;
        /**
         * The checkmark group has three codes: empty 0xf3fd, outline 0xf3fe and plain 0xf3ff. The
         * outline-then-filled pattern does not hold for every ios name.
         */
        static final char vvc_icon_ios_checkmark_empty = (char)0xf3fd;
        static final char vvc_icon_ios_checkmark_outline = (char)0xf3fe;
        static final char vvc_icon_ios_checkmark = (char)0xf3ff;
        static final char vvc_icon_ios_circle_filled = (char)0xf400;
        static final char vvc_icon_ios_circle_outline = (char)0xf401;
        static final char vvc_icon_ios_clock_outline = (char)0xf402;
        static final char vvc_icon_ios_clock = (char)0xf403;
        /**
         * Like checkmark, close has empty, outline and plain forms at 0xf404, 0xf405 and 0xf406.
         * IconClose takes the plain 0xf406.
         */
        static final char vvc_icon_ios_close_empty = (char)0xf404;
        static final char vvc_icon_ios_close_outline = (char)0xf405;
        /**
         * JalverexFontValues.IconClose uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_close = (char)0xf406;
        static final char vvc_icon_ios_cloud_download_outline = (char)0xf407;
        static final char vvc_icon_ios_cloud_download = (char)0xf408;
        static final char vvc_icon_ios_cloud_outline = (char)0xf409;
        static final char vvc_icon_ios_cloud_upload_outline = (char)0xf40a;
        static final char vvc_icon_ios_cloud_upload = (char)0xf40b;
        static final char vvc_icon_ios_cloud = (char)0xf40c;
        static final char vvc_icon_ios_cloudy_night_outline = (char)0xf40d;
        static final char vvc_icon_ios_cloudy_night = (char)0xf40e;
        static final char vvc_icon_ios_cloudy_outline = (char)0xf40f;
        static final char vvc_icon_ios_cloudy = (char)0xf410;
        static final char vvc_icon_ios_cog_outline = (char)0xf411;
        static final char vvc_icon_ios_cog = (char)0xf412;
        static final char vvc_icon_ios_color_filter_outline = (char)0xf413;
        static final char vvc_icon_ios_color_filter = (char)0xf414;
        static final char vvc_icon_ios_color_wand_outline = (char)0xf415;
        static final char vvc_icon_ios_color_wand = (char)0xf416;
        static final char vvc_icon_ios_compose_outline = (char)0xf417;
        static final char vvc_icon_ios_compose = (char)0xf418;
        /**
         * contact_outline at 0xf419 sits one below ios_contact at 0xf41a, the code IconAgent uses.
         */
        static final char vvc_icon_ios_contact_outline = (char)0xf419;
        /**
         * JalverexFontValues.IconAgent uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_contact = (char)0xf41a;
        static final char vvc_icon_ios_copy_outline = (char)0xf41b;
        static final char vvc_icon_ios_copy = (char)0xf41c;
        static final char vvc_icon_ios_crop_strong = (char)0xf41d;
        static final char vvc_icon_ios_crop = (char)0xf41e;
        static final char vvc_icon_ios_download_outline = (char)0xf41f;
        static final char vvc_icon_ios_download = (char)0xf420;
        static final char vvc_icon_ios_drag = (char)0xf421;
        static final char vvc_icon_ios_email_outline = (char)0xf422;
        static final char vvc_icon_ios_email = (char)0xf423;
        static final char vvc_icon_ios_eye_outline = (char)0xf424;
        static final char vvc_icon_ios_eye = (char)0xf425;
        static final char vvc_icon_ios_fastforward_outline = (char)0xf426;
        static final char vvc_icon_ios_fastforward = (char)0xf427;
        static final char vvc_icon_ios_filing_outline = (char)0xf428;
        static final char vvc_icon_ios_filing = (char)0xf429;
        static final char vvc_icon_ios_film_outline = (char)0xf42a;
        static final char vvc_icon_ios_film = (char)0xf42b;
        static final char vvc_icon_ios_flag_outline = (char)0xf42c;
        static final char vvc_icon_ios_flag = (char)0xf42d;
        static final char vvc_icon_ios_flame_outline = (char)0xf42e;
        static final char vvc_icon_ios_flame = (char)0xf42f;
        static final char vvc_icon_ios_flask_outline = (char)0xf430;
        static final char vvc_icon_ios_flask = (char)0xf431;
        static final char vvc_icon_ios_flower_outline = (char)0xf432;
        static final char vvc_icon_ios_flower = (char)0xf433;
        static final char vvc_icon_ios_folder_outline = (char)0xf434;
        static final char vvc_icon_ios_folder = (char)0xf435;
        static final char vvc_icon_ios_football_outline = (char)0xf436;
        static final char vvc_icon_ios_football = (char)0xf437;
        static final char vvc_icon_ios_game_controller_a_outline = (char)0xf438;
        static final char vvc_icon_ios_game_controller_a = (char)0xf439;
        static final char vvc_icon_ios_game_controller_b_outline = (char)0xf43a;
        static final char vvc_icon_ios_game_controller_b = (char)0xf43b;
        static final char vvc_icon_ios_gear_outline = (char)0xf43c;
        static final char vvc_icon_ios_gear = (char)0xf43d;
        static final char vvc_icon_ios_glasses_outline = (char)0xf43e;
        static final char vvc_icon_ios_glasses = (char)0xf43f;
        static final char vvc_icon_ios_grid_view_outline = (char)0xf440;
        static final char vvc_icon_ios_grid_view = (char)0xf441;
        static final char vvc_icon_ios_heart_outline = (char)0xf442;
        static final char vvc_icon_ios_heart = (char)0xf443;
        static final char vvc_icon_ios_help_empty = (char)0xf444;
        static final char vvc_icon_ios_help_outline = (char)0xf445;
        static final char vvc_icon_ios_help = (char)0xf446;
        static final char vvc_icon_ios_home_outline = (char)0xf447;
        static final char vvc_icon_ios_home = (char)0xf448;
        static final char vvc_icon_ios_infinite_outline = (char)0xf449;
        static final char vvc_icon_ios_infinite = (char)0xf44a;
        static final char vvc_icon_ios_information_empty = (char)0xf44b;
        static final char vvc_icon_ios_information_outline = (char)0xf44c;
        static final char vvc_icon_ios_information = (char)0xf44d;
        /**
         * ios_ionic_outline has no filled partner here, so keypad_outline takes the very next
         * code, 0xf44f, and the outline/filled pairing shifts by one from this point.
         */
        static final char vvc_icon_ios_ionic_outline = (char)0xf44e;
        static final char vvc_icon_ios_keypad_outline = (char)0xf44f;
        static final char vvc_icon_ios_keypad = (char)0xf450;
        static final char vvc_icon_ios_lightbulb_outline = (char)0xf451;
        static final char vvc_icon_ios_lightbulb = (char)0xf452;
        static final char vvc_icon_ios_list_outline = (char)0xf453;
        static final char vvc_icon_ios_list = (char)0xf454;
        static final char vvc_icon_ios_location_outline = (char)0xf455;
        static final char vvc_icon_ios_location = (char)0xf456;
        static final char vvc_icon_ios_locked_outline = (char)0xf457;
        static final char vvc_icon_ios_locked = (char)0xf458;
        static final char vvc_icon_ios_loop_strong = (char)0xf459;
        static final char vvc_icon_ios_loop = (char)0xf45a;
        static final char vvc_icon_ios_medical_outline = (char)0xf45b;
        static final char vvc_icon_ios_medical = (char)0xf45c;
        static final char vvc_icon_ios_medkit_outline = (char)0xf45d;
        static final char vvc_icon_ios_medkit = (char)0xf45e;
        /**
         * JalverexFontValues.IconMikeOff uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_mic_off = (char)0xf45f;
        /**
         * This outline sits between the two codes the public table uses, mic_off 0xf45f and mic
         * 0xf461. Those two differ by 2 and are not neighbours.
         */
        static final char vvc_icon_ios_mic_outline = (char)0xf460;
        /**
         * JalverexFontValues.IconMike uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_mic = (char)0xf461;
        static final char vvc_icon_ios_minus_empty = (char)0xf462;
        static final char vvc_icon_ios_minus_outline = (char)0xf463;
        static final char vvc_icon_ios_minus = (char)0xf464;
        static final char vvc_icon_ios_monitor_outline = (char)0xf465;
        static final char vvc_icon_ios_monitor = (char)0xf466;
        static final char vvc_icon_ios_moon_outline = (char)0xf467;
        static final char vvc_icon_ios_moon = (char)0xf468;
        /**
         * more_outline at 0xf469 is one below ios_more at 0xf46a, the code IconTyping uses.
         */
        static final char vvc_icon_ios_more_outline = (char)0xf469;
        /**
         * JalverexFontValues.IconTyping uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_more = (char)0xf46a;
        static final char vvc_icon_ios_musical_note = (char)0xf46b;
        static final char vvc_icon_ios_musical_notes = (char)0xf46c;
        static final char vvc_icon_ios_navigate_outline = (char)0xf46d;
        static final char vvc_icon_ios_navigate = (char)0xf46e;
        static final char vvc_icon_ios_nutrition_outline = (char)0xf46f;
        static final char vvc_icon_ios_nutrition = (char)0xf470;
        static final char vvc_icon_ios_paper_outline = (char)0xf471;
        static final char vvc_icon_ios_paper = (char)0xf472;
        /**
         * paperplane_outline at 0xf473 is one below the filled 0xf474 used by IconPaperPlane.
         */
        static final char vvc_icon_ios_paperplane_outline = (char)0xf473;
        /**
         * JalverexFontValues.IconPaperPlane uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_paperplane = (char)0xf474;
        static final char vvc_icon_ios_partlysunny_outline = (char)0xf475;
        static final char vvc_icon_ios_partlysunny = (char)0xf476;
        static final char vvc_icon_ios_pause_outline = (char)0xf477;
        static final char vvc_icon_ios_pause = (char)0xf478;
        static final char vvc_icon_ios_paw_outline = (char)0xf479;
        static final char vvc_icon_ios_paw = (char)0xf47a;
        static final char vvc_icon_ios_people_outline = (char)0xf47b;
        static final char vvc_icon_ios_people = (char)0xf47c;
        static final char vvc_icon_ios_person_outline = (char)0xf47d;
        static final char vvc_icon_ios_person = (char)0xf47e;
        static final char vvc_icon_ios_personadd_outline = (char)0xf47f;
        static final char vvc_icon_ios_personadd = (char)0xf480;
        static final char vvc_icon_ios_photos_outline = (char)0xf481;
        static final char vvc_icon_ios_photos = (char)0xf482;
        static final char vvc_icon_ios_pie_outline = (char)0xf483;
        static final char vvc_icon_ios_pie = (char)0xf484;
        static final char vvc_icon_ios_pint_outline = (char)0xf485;
        static final char vvc_icon_ios_pint = (char)0xf486;
        static final char vvc_icon_ios_play_outline = (char)0xf487;
        static final char vvc_icon_ios_play = (char)0xf488;
        static final char vvc_icon_ios_plus_empty = (char)0xf489;
        static final char vvc_icon_ios_plus_outline = (char)0xf48a;
        static final char vvc_icon_ios_plus = (char)0xf48b;
        static final char vvc_icon_ios_pricetag_outline = (char)0xf48c;
        static final char vvc_icon_ios_pricetag = (char)0xf48d;
        static final char vvc_icon_ios_pricetags_outline = (char)0xf48e;
        static final char vvc_icon_ios_pricetags = (char)0xf48f;
        static final char vvc_icon_ios_printer_outline = (char)0xf490;
        static final char vvc_icon_ios_printer = (char)0xf491;
        static final char vvc_icon_ios_pulse_strong = (char)0xf492;
        static final char vvc_icon_ios_pulse = (char)0xf493;
        static final char vvc_icon_ios_rainy_outline = (char)0xf494;
        static final char vvc_icon_ios_rainy = (char)0xf495;
        static final char vvc_icon_ios_recording_outline = (char)0xf496;
        static final char vvc_icon_ios_recording = (char)0xf497;
        static final char vvc_icon_ios_redo_outline = (char)0xf498;
        static final char vvc_icon_ios_redo = (char)0xf499;
        static final char vvc_icon_ios_refresh_empty = (char)0xf49a;
        static final char vvc_icon_ios_refresh_outline = (char)0xf49b;
        static final char vvc_icon_ios_refresh = (char)0xf49c;
        static final char vvc_icon_ios_reload = (char)0xf49d;
        /**
         * reverse_camera_outline at 0xf49e is one below 0xf49f, the code IconCameraReverse uses.
         */
        static final char vvc_icon_ios_reverse_camera_outline = (char)0xf49e;
        /**
         * JalverexFontValues.IconCameraReverse uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_reverse_camera = (char)0xf49f;
        static final char vvc_icon_ios_rewind_outline = (char)0xf4a0;
        static final char vvc_icon_ios_rewind = (char)0xf4a1;
        static final char vvc_icon_ios_rose_outline = (char)0xf4a2;
        static final char vvc_icon_ios_rose = (char)0xf4a3;
        static final char vvc_icon_ios_search_strong = (char)0xf4a4;
        static final char vvc_icon_ios_search = (char)0xf4a5;
        static final char vvc_icon_ios_settings_strong = (char)0xf4a6;
        static final char vvc_icon_ios_settings = (char)0xf4a7;
        static final char vvc_icon_ios_shuffle_strong = (char)0xf4a8;
        static final char vvc_icon_ios_shuffle = (char)0xf4a9;
        static final char vvc_icon_ios_skipbackward_outline = (char)0xf4aa;
        static final char vvc_icon_ios_skipbackward = (char)0xf4ab;
        static final char vvc_icon_ios_skipforward_outline = (char)0xf4ac;
        static final char vvc_icon_ios_skipforward = (char)0xf4ad;
        static final char vvc_icon_ios_snowy = (char)0xf4ae;
        static final char vvc_icon_ios_speedometer_outline = (char)0xf4af;
        static final char vvc_icon_ios_speedometer = (char)0xf4b0;
        static final char vvc_icon_ios_star_half = (char)0xf4b1;
        static final char vvc_icon_ios_star_outline = (char)0xf4b2;
        static final char vvc_icon_ios_star = (char)0xf4b3;
        static final char vvc_icon_ios_stopwatch_outline = (char)0xf4b4;
        static final char vvc_icon_ios_stopwatch = (char)0xf4b5;
        static final char vvc_icon_ios_sunny_outline = (char)0xf4b6;
        static final char vvc_icon_ios_sunny = (char)0xf4b7;
        static final char vvc_icon_ios_telephone_outline = (char)0xf4b8;
        static final char vvc_icon_ios_telephone = (char)0xf4b9;
        static final char vvc_icon_ios_tennisball_outline = (char)0xf4ba;
        static final char vvc_icon_ios_tennisball = (char)0xf4bb;
        static final char vvc_icon_ios_thunderstorm_outline = (char)0xf4bc;
        static final char vvc_icon_ios_thunderstorm = (char)0xf4bd;
        static final char vvc_icon_ios_time_outline = (char)0xf4be;
        static final char vvc_icon_ios_time = (char)0xf4bf;
        static final char vvc_icon_ios_timer_outline = (char)0xf4c0;
        static final char vvc_icon_ios_timer = (char)0xf4c1;
        static final char vvc_icon_ios_toggle_outline = (char)0xf4c2;
        static final char vvc_icon_ios_toggle = (char)0xf4c3;
        static final char vvc_icon_ios_trash_outline = (char)0xf4c4;
        static final char vvc_icon_ios_trash = (char)0xf4c5;
        static final char vvc_icon_ios_undo_outline = (char)0xf4c6;
        static final char vvc_icon_ios_undo = (char)0xf4c7;
        static final char vvc_icon_ios_unlocked_outline = (char)0xf4c8;
        static final char vvc_icon_ios_unlocked = (char)0xf4c9;
        static final char vvc_icon_ios_upload_outline = (char)0xf4ca;
        static final char vvc_icon_ios_upload = (char)0xf4cb;
        /**
         * videocam_outline at 0xf4cc is one below 0xf4cd, the code IconCamera uses.
         */
        static final char vvc_icon_ios_videocam_outline = (char)0xf4cc;
        /**
         * JalverexFontValues.IconCamera uses this code; keep the two in step.
         */
        static final char vvc_icon_ios_videocam = (char)0xf4cd;
        static final char vvc_icon_ios_volume_high = (char)0xf4ce;
        static final char vvc_icon_ios_volume_low = (char)0xf4cf;
        static final char vvc_icon_ios_wineglass_outline = (char)0xf4d0;
        static final char vvc_icon_ios_wineglass = (char)0xf4d1;
        static final char vvc_icon_ios_world_outline = (char)0xf4d2;
        static final char vvc_icon_ios_world = (char)0xf4d3;
        /**
         * After ios_world at 0xf4d3 the ios block ends. Names return to plain ones whose codes
         * fall back into the 0xf1xx and 0xf2xx ranges, for example ipad at 0xf1f9.
         */
        static final char vvc_icon_ipad = (char)0xf1f9;
        static final char vvc_icon_iphone = (char)0xf1fa;
        static final char vvc_icon_ipod = (char)0xf1fb;
        static final char vvc_icon_jet = (char)0xf295;
        static final char vvc_icon_key = (char)0xf296;
        static final char vvc_icon_knife = (char)0xf297;
        static final char vvc_icon_laptop = (char)0xf1fc;
        static final char vvc_icon_leaf = (char)0xf1fd;
        static final char vvc_icon_levels = (char)0xf298;
        static final char vvc_icon_lightbulb = (char)0xf299;
        static final char vvc_icon_link = (char)0xf1fe;
        static final char vvc_icon_load_a = (char)0xf29a;
        static final char vvc_icon_load_b = (char)0xf29b;
        static final char vvc_icon_load_c = (char)0xf29c;
        static final char vvc_icon_load_d = (char)0xf29d;
        static final char vvc_icon_location = (char)0xf1ff;
        /**
         * Holds 0xf4d4, the code straight after ios_world at 0xf4d3, although the names around it
         * have codes near 0xf200.
         */
        static final char vvc_icon_lock_combination = (char)0xf4d4;
        static final char vvc_icon_locked = (char)0xf200;
        static final char vvc_icon_log_in = (char)0xf29e;
        static final char vvc_icon_log_out = (char)0xf29f;
        static final char vvc_icon_loop = (char)0xf201;
        static final char vvc_icon_magnet = (char)0xf2a0;
        static final char vvc_icon_male = (char)0xf2a1;
        static final char vvc_icon_man = (char)0xf202;
        static final char vvc_icon_map = (char)0xf203;
        static final char vvc_icon_medkit = (char)0xf2a2;
        static final char vvc_icon_merge = (char)0xf33f;
        /**
         * The mic_a, mic_b and mic_c codes run 0xf204 to 0xf206. All three differ from the ios mic
         * codes used for IconMike and IconMikeOff.
         */
        static final char vvc_icon_mic_a = (char)0xf204;
        static final char vvc_icon_mic_b = (char)0xf205;
        static final char vvc_icon_mic_c = (char)0xf206;
        static final char vvc_icon_minus_circled = (char)0xf207;
        static final char vvc_icon_minus_round = (char)0xf208;
        static final char vvc_icon_minus = (char)0xf209;
        static final char vvc_icon_model_s = (char)0xf2c1;
        static final char vvc_icon_monitor = (char)0xf20a;
        /**
         * vvc_icon_more at 0xf20b is not ios_more at 0xf46a, which IconTyping uses.
         */
        static final char vvc_icon_more = (char)0xf20b;
        static final char vvc_icon_mouse = (char)0xf340;
        static final char vvc_icon_music_note = (char)0xf20c;
        static final char vvc_icon_navicon_round = (char)0xf20d;
        static final char vvc_icon_navicon = (char)0xf20e;
        static final char vvc_icon_navigate = (char)0xf2a3;
        static final char vvc_icon_network = (char)0xf341;
        static final char vvc_icon_no_smoking = (char)0xf2c2;
        static final char vvc_icon_nuclear = (char)0xf2a4;
        static final char vvc_icon_outlet = (char)0xf342;
        static final char vvc_icon_paintbrush = (char)0xf4d5;
        static final char vvc_icon_paintbucket = (char)0xf4d6;
        /**
         * paper_airplane at 0xf2c3 is a different code from ios_paperplane at 0xf474, the one
         * behind IconPaperPlane.
         */
        static final char vvc_icon_paper_airplane = (char)0xf2c3;
        static final char vvc_icon_paperclip = (char)0xf20f;
        static final char vvc_icon_pause = (char)0xf210;
        /**
         * person at 0xf213 is listed before person_add at 0xf211 and person_stalker at 0xf212,
         * because the list follows names and the codes do not.
         */
        static final char vvc_icon_person = (char)0xf213;
        static final char vvc_icon_person_add = (char)0xf211;
        static final char vvc_icon_person_stalker = (char)0xf212;
        static final char vvc_icon_pie_graph = (char)0xf2a5;
        static final char vvc_icon_pin = (char)0xf2a6;
        static final char vvc_icon_pinpoint = (char)0xf2a7;
        static final char vvc_icon_pizza = (char)0xf2a8;
        static final char vvc_icon_plane = (char)0xf214;
        static final char vvc_icon_planet = (char)0xf343;
        static final char vvc_icon_play = (char)0xf215;
        static final char vvc_icon_playstation = (char)0xf30a;
        static final char vvc_icon_plus_circled = (char)0xf216;
        static final char vvc_icon_plus_round = (char)0xf217;
        static final char vvc_icon_plus = (char)0xf218;
        static final char vvc_icon_podium = (char)0xf344;
        static final char vvc_icon_pound = (char)0xf219;
        static final char vvc_icon_power = (char)0xf2a9;
        static final char vvc_icon_pricetag = (char)0xf2aa;
        static final char vvc_icon_pricetags = (char)0xf2ab;
        static final char vvc_icon_printer = (char)0xf21a;
        static final char vvc_icon_pull_request = (char)0xf345;
        static final char vvc_icon_qr_scanner = (char)0xf346;
        static final char vvc_icon_quote = (char)0xf347;
        static final char vvc_icon_radio_waves = (char)0xf2ac;
        static final char vvc_icon_record = (char)0xf21b;
        static final char vvc_icon_refresh = (char)0xf21c;
        static final char vvc_icon_reply_all = (char)0xf21d;
        static final char vvc_icon_reply = (char)0xf21e;
        static final char vvc_icon_ribbon_a = (char)0xf348;
        static final char vvc_icon_ribbon_b = (char)0xf349;
        static final char vvc_icon_sad_outline = (char)0xf4d7;
        static final char vvc_icon_sad = (char)0xf34a;
        static final char vvc_icon_scissors = (char)0xf34b;
        static final char vvc_icon_search = (char)0xf21f;
        static final char vvc_icon_settings = (char)0xf2ad;
        static final char vvc_icon_share = (char)0xf220;
        static final char vvc_icon_shuffle = (char)0xf221;
        static final char vvc_icon_skip_backward = (char)0xf222;
        static final char vvc_icon_skip_forward = (char)0xf223;
        /**
         * Many social_ entries pair an outline code with the filled code one higher, for example
         * social_android_outline 0xf224 and social_android 0xf225. A few, such as
         * social_freebsd_devil at 0xf2c4, stand alone.
         */
        static final char vvc_icon_social_android_outline = (char)0xf224;
        static final char vvc_icon_social_android = (char)0xf225;
        static final char vvc_icon_social_angular_outline = (char)0xf4d8;
        static final char vvc_icon_social_angular = (char)0xf4d9;
        static final char vvc_icon_social_apple_outline = (char)0xf226;
        static final char vvc_icon_social_apple = (char)0xf227;
        static final char vvc_icon_social_bitcoin_outline = (char)0xf2ae;
        static final char vvc_icon_social_bitcoin = (char)0xf2af;
        static final char vvc_icon_social_buffer_outline = (char)0xf228;
        static final char vvc_icon_social_buffer = (char)0xf229;
        static final char vvc_icon_social_chrome_outline = (char)0xf4da;
        static final char vvc_icon_social_chrome = (char)0xf4db;
        static final char vvc_icon_social_codepen_outline = (char)0xf4dc;
        static final char vvc_icon_social_codepen = (char)0xf4dd;
        static final char vvc_icon_social_css3_outline = (char)0xf4de;
        static final char vvc_icon_social_css3 = (char)0xf4df;
        static final char vvc_icon_social_designernews_outline = (char)0xf22a;
        static final char vvc_icon_social_designernews = (char)0xf22b;
        static final char vvc_icon_social_dribbble_outline = (char)0xf22c;
        static final char vvc_icon_social_dribbble = (char)0xf22d;
        static final char vvc_icon_social_dropbox_outline = (char)0xf22e;
        static final char vvc_icon_social_dropbox = (char)0xf22f;
        static final char vvc_icon_social_euro_outline = (char)0xf4e0;
        static final char vvc_icon_social_euro = (char)0xf4e1;
        static final char vvc_icon_social_facebook_outline = (char)0xf230;
        static final char vvc_icon_social_facebook = (char)0xf231;
        static final char vvc_icon_social_foursquare_outline = (char)0xf34c;
        static final char vvc_icon_social_foursquare = (char)0xf34d;
        static final char vvc_icon_social_freebsd_devil = (char)0xf2c4;
        static final char vvc_icon_social_github_outline = (char)0xf232;
        static final char vvc_icon_social_github = (char)0xf233;
        static final char vvc_icon_social_google_outline = (char)0xf34e;
        static final char vvc_icon_social_google = (char)0xf34f;
        static final char vvc_icon_social_googleplus_outline = (char)0xf234;
        static final char vvc_icon_social_googleplus = (char)0xf235;
        static final char vvc_icon_social_hackernews_outline = (char)0xf236;
        static final char vvc_icon_social_hackernews = (char)0xf237;
        static final char vvc_icon_social_html5_outline = (char)0xf4e2;
        static final char vvc_icon_social_html5 = (char)0xf4e3;
        static final char vvc_icon_social_instagram_outline = (char)0xf350;
        static final char vvc_icon_social_instagram = (char)0xf351;
        static final char vvc_icon_social_javascript_outline = (char)0xf4e4;
        static final char vvc_icon_social_javascript = (char)0xf4e5;
        static final char vvc_icon_social_linkedin_outline = (char)0xf238;
        static final char vvc_icon_social_linkedin = (char)0xf239;
        static final char vvc_icon_social_markdown = (char)0xf4e6;
        static final char vvc_icon_social_nodejs = (char)0xf4e7;
        static final char vvc_icon_social_octocat = (char)0xf4e8;
        static final char vvc_icon_social_pinterest_outline = (char)0xf2b0;
        static final char vvc_icon_social_pinterest = (char)0xf2b1;
        static final char vvc_icon_social_python = (char)0xf4e9;
        static final char vvc_icon_social_reddit_outline = (char)0xf23a;
        static final char vvc_icon_social_reddit = (char)0xf23b;
        static final char vvc_icon_social_rss_outline = (char)0xf23c;
        static final char vvc_icon_social_rss = (char)0xf23d;
        static final char vvc_icon_social_sass = (char)0xf4ea;
        static final char vvc_icon_social_skype_outline = (char)0xf23e;
        static final char vvc_icon_social_skype = (char)0xf23f;
        static final char vvc_icon_social_snapchat_outline = (char)0xf4eb;
        static final char vvc_icon_social_snapchat = (char)0xf4ec;
        static final char vvc_icon_social_tumblr_outline = (char)0xf240;
        static final char vvc_icon_social_tumblr = (char)0xf241;
        static final char vvc_icon_social_tux = (char)0xf2c5;
        static final char vvc_icon_social_twitch_outline = (char)0xf4ed;
        static final char vvc_icon_social_twitch = (char)0xf4ee;
        static final char vvc_icon_social_twitter_outline = (char)0xf242;
        static final char vvc_icon_social_twitter = (char)0xf243;
        static final char vvc_icon_social_usd_outline = (char)0xf352;
        static final char vvc_icon_social_usd = (char)0xf353;
        static final char vvc_icon_social_vimeo_outline = (char)0xf244;
        static final char vvc_icon_social_vimeo = (char)0xf245;
        static final char vvc_icon_social_whatsapp_outline = (char)0xf4ef;
        static final char vvc_icon_social_whatsapp = (char)0xf4f0;
        static final char vvc_icon_social_windows_outline = (char)0xf246;
        static final char vvc_icon_social_windows = (char)0xf247;
        static final char vvc_icon_social_wordpress_outline = (char)0xf248;
        static final char vvc_icon_social_wordpress = (char)0xf249;
        static final char vvc_icon_social_yahoo_outline = (char)0xf24a;
        static final char vvc_icon_social_yahoo = (char)0xf24b;
        static final char vvc_icon_social_yen_outline = (char)0xf4f1;
        static final char vvc_icon_social_yen = (char)0xf4f2;
        static final char vvc_icon_social_youtube_outline = (char)0xf24c;
        static final char vvc_icon_social_youtube = (char)0xf24d;
        /**
         * soup_can_outline at 0xf4f3 and soup_can at 0xf4f4 lie just under the top code, 0xf4f7.
         */
        static final char vvc_icon_soup_can_outline = (char)0xf4f3;
        static final char vvc_icon_soup_can = (char)0xf4f4;
        static final char vvc_icon_speakerphone = (char)0xf2b2;
        static final char vvc_icon_speedometer = (char)0xf2b3;
        static final char vvc_icon_spoon = (char)0xf2b4;
        static final char vvc_icon_star = (char)0xf24e;
        static final char vvc_icon_stats_bars = (char)0xf2b5;
        static final char vvc_icon_steam = (char)0xf30b;
        static final char vvc_icon_stop = (char)0xf24f;
        static final char vvc_icon_thermometer = (char)0xf2b6;
        static final char vvc_icon_thumbsdown = (char)0xf250;
        static final char vvc_icon_thumbsup = (char)0xf251;
        static final char vvc_icon_toggle_filled = (char)0xf354;
        static final char vvc_icon_toggle = (char)0xf355;
        static final char vvc_icon_transgender = (char)0xf4f5;
        static final char vvc_icon_trash_a = (char)0xf252;
        static final char vvc_icon_trash_b = (char)0xf253;
        static final char vvc_icon_trophy = (char)0xf356;
        static final char vvc_icon_tshirt_outline = (char)0xf4f6;
        /**
         * tshirt holds 0xf4f7, the highest code in the table. That is 62711 in decimal, well below
         * 0xF8FF (63743), the end of the Private Use Area.
         */
        static final char vvc_icon_tshirt = (char)0xf4f7;
        static final char vvc_icon_umbrella = (char)0xf2b7;
        static final char vvc_icon_university = (char)0xf357;
        static final char vvc_icon_unlocked = (char)0xf254;
        static final char vvc_icon_upload = (char)0xf255;
        static final char vvc_icon_usb = (char)0xf2b8;
        /**
         * videocamera at 0xf256 is yet another camera-style code, separate from ios_videocam at
         * 0xf4cd used by IconCamera.
         */
        static final char vvc_icon_videocamera = (char)0xf256;
        static final char vvc_icon_volume_high = (char)0xf257;
        static final char vvc_icon_volume_low = (char)0xf258;
        static final char vvc_icon_volume_medium = (char)0xf259;
        static final char vvc_icon_volume_mute = (char)0xf25a;
        static final char vvc_icon_wand = (char)0xf358;
        static final char vvc_icon_waterdrop = (char)0xf25b;
        static final char vvc_icon_wifi = (char)0xf25c;
        static final char vvc_icon_wineglass = (char)0xf2b9;
        static final char vvc_icon_woman = (char)0xf25d;
        static final char vvc_icon_wrench = (char)0xf2ba;
        /**
         * A new entry needs a glyph at that code in the bundled ionicons raw resource. The code
         * alone draws no icon.
         */
        static final char vvc_icon_xbox = (char)0xf30c;
    }

    // Copies the raw font resource to a temporary cache file so the Typeface can be loaded from it.
    static Typeface getFont() {
        // Loads only until the first success; once sharedFont is set, the method goes straight to
        // the return. If any step below fails, sharedFont stays null and the next call tries the
        // whole load again.
        if (sharedFont == null) {
            // A null Resources skips the load, and the method returns the still-null sharedFont.
            // The setup methods treat that as a reason to leave the view unchanged.
            Resources res = JalverexUtils.getResources();
            if (res != null) {
                // R.raw.ionicons is the font bundled as a raw resource. The Typeface is built from
                // a file path rather than from this stream, which is why the bytes are copied out
                // first.
                InputStream is = res.openRawResource(R.raw.ionicons);
                if (is != null) {
                    // For a cache directory <cache> the path becomes <cache>/vvc_tempionicons.ttf,
                    // because the two literals join with no separator between them.
                    String cacheFile = Jalverex.getContext().getCacheDir() + "/vvc_temp" + "ionicons.ttf";
                    try {
                        // The buffer is sized by is.available(), the byte count the stream reports
                        // it can give without blocking. The loop reuses the buffer until the
                        // stream is drained, so if that count is smaller than the file the copy
                        // simply takes more passes.
                        byte[] buffer = new byte[is.available()];
                        // Opening the FileOutputStream creates the file, or truncates a copy left
                        // from an earlier load, so old bytes never mix with the new ones.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
                        int l=0;
                        // read returns the number of bytes placed in buffer, or -1 at end of
                        // stream, and the > 0 test stops the loop. Each pass writes only the first
                        // l bytes, so a short final read adds no leftover bytes from the previous
                        // pass.
                        while ((l = is.read(buffer)) > 0) {
                            bos.write(buffer, 0, l);
                        }
                        // Closing flushes the BufferedOutputStream's internal buffer to the file.
                        // This must happen before the Typeface is built, or the font would be read
                        // from a partly written file.
                        bos.close();
                        // The result goes into sharedFont, so the copy runs only once while the
                        // cache holds a font.
                        sharedFont = Typeface.createFromFile(cacheFile);
                        // The temporary file is removed once the Typeface is built. The delete
                        // result is ignored; a file left behind is overwritten by the
                        // FileOutputStream of a later load.
                        new File(cacheFile).delete();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Returns the cached Typeface, or null when Resources was null or an IOException stopped
        // the copy before sharedFont was set.
        return sharedFont;
    }

    /**
     * Passes defaultTextSize, so the view ends up at 14sp; call the two-argument form to choose
     * another size.
     */
    public static void setupTextView(TextView txtView) {
        setupTextView(txtView, defaultTextSize);
    }

    /**
     * Same as the TextView shortcut, with defaultTextSize of 14 passed to the two-argument
     * setupButton.
     */
    public static void setupButton(Button btn) {
        setupButton(btn, defaultTextSize);
    }

    /**
     * Applies size and typeface only as a pair. If the view is null or getFont returns null, the
     * view keeps both its previous size and its previous typeface.
     */
    public static void setupTextView(TextView txtView, int textSize) {
        // A null view returns at once without touching getFont, so no font load is started for it.
        if (txtView != null) {
            Typeface font = getFont();
            // A null font here means the load failed or Resources was missing. The view is left as
            // it was, and the next setup call retries the load through getFont.
            if (font != null) {
                // The int is widened to float and read in scaled pixels, so textSize 20 becomes
                // 20sp. The value is passed on without any range check.
                txtView.setTextSize(textSize);
                // Every view set up here receives the same cached Typeface object from sharedFont,
                // not a fresh copy per view.
                txtView.setTypeface(font);
            }
        }
    }

    /**
     * Button extends TextView, so this runs the same steps as setupTextView(TextView, int), and
     * either overload works for a Button.
     */
    public static void setupButton(Button btn, int textSize) {
        // A null button returns at once, before any font load is tried.
        if (btn != null) {
            Typeface font = getFont();
            // With no font the button keeps both its text size and its typeface, just as in
            // setupTextView.
            if (font != null) {
                // Sets the size in scaled pixels, so the default path gives 14sp, matching
                // setupTextView.
                btn.setTextSize(textSize);
                btn.setTypeface(font);
            }
        }
    }
}
