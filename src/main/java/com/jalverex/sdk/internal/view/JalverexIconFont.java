/*
 * Loads a bundled icon font once and applies it to TextView and Button widgets, so that single
 * characters drawn with it show as icons. getFont writes the raw font resource out to a file under
 * the app cache directory, builds a Typeface from that file, deletes the file and keeps the
 * Typeface in the static sharedFont, so every later call reuses it. Every setup overload reaches
 * getFont and changes the view only when it returns a non-null Typeface, so a font that fails to
 * load leaves widgets untouched. The short overloads delegate to longer ones with fixed defaults,
 * and the nested classes hold the character codes callers pass as icon text.
 */
package com.jalverex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to manage icon font.
 */
public class JalverexIconFont {
    /**
     * Process-wide cache of the loaded typeface, shared by every setup call. It is null until the
     * first successful getFont call and nothing here sets it back to null, so a failed load is
     * tried again on each later call while a successful one is reused by all views.
     */
    static Typeface sharedFont = null;
    /**
     * Only the suffix of the temporary cache file name: with the "/vvc_temp" prefix in getFont it
     * yields a path ending in vvc_tempionicons.ttf. The font bytes always come from
     * R.raw.ionicons, so editing this value renames the temporary file but does not switch fonts.
     */
    static String fileName = "ionicons.ttf";
    /**
     * Size passed to setTextSize by the one-argument overloads. TextView.setTextSize(float) reads
     * the number as scaled pixels, so 14 means 14sp and the icon grows with the user's font scale
     * setting.
     */
    static int defaultTextSize = 14;

    /**
     * Returns the shared icon Typeface, loading it on first use. Typeface.createFromFile needs a
     * path, so the raw resource stream is first copied to a cache file and the Typeface is built
     * from that file. The result is null when no Resources are available or an IOException occurs
     * during the copy, and every caller checks for null before styling anything.
     */
    static Typeface getFont(){
        // Fast path: once sharedFont holds a Typeface the resource is not read again, and the
        // method returns the cached object directly.
        if(sharedFont == null) {
            // need to load icon font and store it in a temp file in cache
            InputStream inputStream;
            // Resources come from JalverexUtils, while the cache directory below comes from
            // JalverexCore.getContext(); both must be ready before the first setup call. A null
            // Resources skips the whole load and the method returns null without touching the file
            // system.
            Resources res = JalverexUtils.getResources();
            // Without Resources there is nothing to read; sharedFont stays null, so the next call
            // repeats this check.
            if(res != null){
                // The id R.raw.ionicons is generated from the raw resource's name, so renaming or
                // removing that resource breaks this line at compile time rather than at run time.
                inputStream = res.openRawResource(R.raw.ionicons);
                // Guard before the copy; when it fails sharedFont stays null and the method
                // returns null to its caller.
                if (inputStream != null) {
                    BufferedOutputStream bos;
                    // Concatenating a File with a String uses the File's path text, so a cache
                    // directory of /data/x/cache gives /data/x/cache/vvc_tempionicons.ttf. Any
                    // earlier temporary file at that path is overwritten by the FileOutputStream
                    // opened below.
                    String cacheFile = JalverexCore.getContext().getCacheDir() + "/vvc_temp" + fileName;
                    // Opening the cache file, copying, closing, building the Typeface and deleting
                    // the file all run inside one try. An IOException at any step leaves
                    // sharedFont null, and the delete runs only after createFromFile, so a
                    // successful load leaves no font copy behind in the cache.
                    try {
                        // Byte count of each read; only the first bytesRead bytes of the buffer
                        // are written, so a read shorter than the buffer does not copy bytes left
                        // over from an earlier pass.
                        int bytesRead = 0;
                        // The buffer length comes from available(), the byte count the stream
                        // reports as readable without blocking. If it reports the whole length N,
                        // one read fills the N-byte buffer, one write copies it and the next read
                        // returns -1, ending the loop; a smaller non-zero value only means more
                        // passes.
                        byte[] buffer = new byte[inputStream.available()];
                        // create file in cache directory
                        bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
                        // copy font to cache file
                        while((bytesRead = inputStream.read(buffer)) > 0){
                            // Writes into the BufferedOutputStream, whose bytes reach the file on
                            // flush or close; that is why close must come before createFromFile
                            // reads the path.
                            bos.write(buffer, 0, bytesRead);
                        }
                        // Closing flushes the remaining buffered bytes to disk; building the
                        // Typeface before this point could read a truncated font file.
                        bos.close();
                        // Releases the raw resource stream now that all of its bytes are in the
                        // cache file.
                        inputStream.close();
                        // create typeface from file
                        sharedFont = Typeface.createFromFile(cacheFile);
                        // delete cache file
                        new File(cacheFile).delete();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Null here means the load did not succeed, either for lack of Resources or because an
        // IOException was caught and ignored; since sharedFont is still null, the next call runs
        // the whole copy again.
        return sharedFont;
    }

    /**
     * Configure passed TextView with Jalverex icon font, using the default text size.
     */
    public static void setupTextView(TextView txtView){
        // Delegates with defaultTextSize, so the view gets the icon font at 14sp but keeps its own
        // color, text, gravity, padding and background, because the two-argument overload changes
        // only size and typeface.
        setupTextView(txtView, defaultTextSize);
    }

    /**
     * Configure passed Button with Jalverex icon font, using the default text size.
     */
    public static void setupButton(Button btn){
        // Unlike the TextView shortcut, this path goes through setupButton(btn, textSize) and then
        // the six-argument overload, so it also forces white text, centered gravity and a 4 px top
        // padding, not just the font and size.
        setupButton(btn, defaultTextSize);
    }

    /**
     * Minimal setup that changes only text size and typeface. A null view or a font that failed to
     * load makes the call do nothing, so callers need no checks of their own.
     */
    public static void setupTextView(TextView txtView, int textSize){
        if(txtView != null){
            // Triggers the lazy load on the first call from any setup method; later calls return
            // the cached Typeface.
            Typeface font = getFont();
            // The size is set only together with the font, so a failed load leaves the view's size
            // exactly as it was.
            if(font != null) {
                txtView.setTextSize(textSize);
                txtView.setTypeface(font);
            }
        }
    }

    /**
     * Configure passed TextView with Jalverex icon font. It can set typeface, size, icon and background. It can be
     * set to be circular and set a custom color to circle's background.
     */
    @SuppressLint("NewApi")
    public static void setupTextView(TextView txtView, int textSize, int iconColor, String icon, boolean circled, int backgroundCircleColor){
        // A null view is ignored without any error.
        if(txtView != null) {
            Typeface font = getFont();
            // Everything below, including the icon text and the circle background, is applied only
            // with a loaded font, so a failed load leaves the view entirely unchanged.
            if(font != null) {
                txtView.setTextSize(textSize);
                txtView.setTypeface(font);
                // iconColor is a packed ARGB int such as those from the Color class, and it colors
                // the glyph itself because the glyph is ordinary text.
                txtView.setTextColor(iconColor);
                // setTextAlignment needs API 17 and setBackground below needs API 16; these are
                // the calls the NewApi lint suppression on this method covers, so callers must run
                // on API 17 or later.
                txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // Gravity CENTER centers the glyph both horizontally and vertically inside the
                // view; text alignment alone would not center it vertically.
                txtView.setGravity(Gravity.CENTER);
                // Keeps the font's extra top and bottom padding in the measured text height, which
                // the fixed top padding below then adjusts.
                txtView.setIncludeFontPadding(true);
                // setPadding takes raw pixels, so this 4 px top offset nudges the glyph down by a
                // smaller physical distance on denser screens. Any left, right or bottom padding
                // the view had is reset to zero.
                txtView.setPadding(0, 4, 0, 0);
                // A null icon keeps whatever text the view already has, so the method can restyle
                // a view whose text was set elsewhere; pass a JalverexFontValues string to show an
                // icon.
                if(icon != null) {
                    txtView.setText(icon);
                }
                // With circled false the view keeps its existing background. With circled true the
                // background is replaced outright.
                if(circled){
                    // A new drawable is built on every call, so views never share one background
                    // instance and coloring one cannot recolor another.
                    GradientDrawable roundBkg = new GradientDrawable();
                    // An OVAL fills the view's whole bounds, so it is a circle only when the view
                    // is square: 40x40 px gives a circle, 60x40 px an ellipse.
                    roundBkg.setShape(GradientDrawable.OVAL);
                    // Only a fill is set, with no stroke, so unlike the Button version this circle
                    // has no separate ring color.
                    roundBkg.setColor(backgroundCircleColor);
                    txtView.setBackground(roundBkg);
                }
            }
        }
    }

    /**
     * Delegates with Color.TRANSPARENT as the border color, which the seven-argument overload
     * replaces with backgroundCircleColor, so the ring and the fill come out the same color.
     */
    @SuppressLint("NewApi")
    public static void setupButton(Button btn, int textSize, int iconColor, String icon, boolean circled, int backgroundCircleColor){
        // Passing Color.TRANSPARENT here gives the same result as passing backgroundCircleColor,
        // given the substitution in the seven-argument overload.
        setupButton(btn, textSize, iconColor, icon, circled, backgroundCircleColor, Color.TRANSPARENT);
    }

    /**
     * Configure passed Button with Jalverex icon font. It can set typeface, size, icon and background. It can be
     * set to be circular and set a custom color to circle's background.
     */
    public static void setupButton(Button btn, int textSize, int iconColor, String icon, boolean circled, int backgroundCircleColor, int backgroundBorderColor){
        // A null button is ignored without any error.
        if(btn != null) {
            Typeface font = getFont();
            // Starts null and is replaced by each circled step in turn; if it is still null at the
            // end, the button's current background is left in place.
            Drawable bkgDrawable = null;
            // All styling is applied only with a loaded font, so a failed load leaves the button
            // unchanged.
            if(font != null) {
                btn.setTextSize(textSize);
                btn.setTypeface(font);
                btn.setTextColor(iconColor);
                // Needs API 17; this overload has no NewApi suppression of its own, so it shares
                // the requirement of the TextView version.
                btn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                btn.setGravity(Gravity.CENTER);
                btn.setIncludeFontPadding(true);
                // Raw pixels, as in the TextView version; the top offset is 4 px at any screen
                // density, and the other three sides are reset to zero.
                btn.setPadding(0, 4, 0, 0);
                // A null icon keeps the button's current text, which is what setupButton(btn,
                // textSize) relies on when it passes null.
                if(icon != null) {
                    btn.setText(icon);
                }
                // First circled step: builds the fill oval in backgroundCircleColor; the second
                // circled step then wraps it with a ring layer, so the fill never reaches
                // setBackground alone.
                if(circled){
                    GradientDrawable roundBkg = new GradientDrawable();
                    roundBkg.setShape(GradientDrawable.OVAL);
                    roundBkg.setColor(backgroundCircleColor);
                    bkgDrawable = roundBkg;
                }
                // Runs only after bkgDrawable has been set by the step above, so the fill layer
                // placed in the array is never null.
                if(circled){
                    // Color.TRANSPARENT (0) marks "no border color given": with fill 0xFF2196F3
                    // and border TRANSPARENT the ring is drawn in 0xFF2196F3 as well. As a result
                    // a caller cannot request a fully transparent ring through this parameter.
                    int circleBorderColor = backgroundBorderColor == Color.TRANSPARENT ? backgroundCircleColor : backgroundBorderColor;
                    // Outer layer: an oval with only a stroke and no setColor call, so its inside
                    // is unfilled and the fill layer drawn over it shows through.
                    GradientDrawable roundBkgBorder = new GradientDrawable();
                    roundBkgBorder.setShape(GradientDrawable.OVAL);
                    // The pixel value returned by JalverexUtils.getPixelFromDPI(2f) is cast to
                    // int, which drops any fraction, so a result of 5.25 becomes 5. The same width
                    // is used for the stroke and for the insets below, so changing one without the
                    // other misaligns the ring and the fill.
                    int borderWidth = (int)JalverexUtils.getPixelFromDPI(2f);
                    roundBkgBorder.setStroke(borderWidth, circleBorderColor);
                    // Layer order matters: index 0 is drawn first, underneath, and index 1 on top.
                    // The fill sits at index 1, so setLayerInset(1, ...) below targets it and not
                    // the ring.
                    Drawable[] bkgLayers = {roundBkgBorder, bkgDrawable};
                    LayerDrawable bkgCircle = new LayerDrawable(bkgLayers);
                    // Shrinks the fill by borderWidth on every side: a 48x48 px button with a 5 px
                    // border gets a 38x38 px fill oval, leaving a 5 px band around it where only
                    // the ring shows.
                    bkgCircle.setLayerInset(1, borderWidth, borderWidth, borderWidth, borderWidth);
                    bkgDrawable = bkgCircle;
                }
                // True only when circled is set, so a call with circled false never replaces the
                // background.
                if(bkgDrawable != null){
                    btn.setBackground(bkgDrawable);
                }
            }
        }
    }
    /**
     * Sets the size and font but, through the six-argument overload, also forces Color.WHITE text,
     * centered gravity and a 4 px top padding, while leaving the text and background alone because
     * icon is null and circled is false.
     */
    public static void setupButton(Button btn, int textSize){
        // The backgroundCircleColor argument is ignored here because circled is false.
        setupButton(btn, textSize, Color.WHITE, null, false, Color.TRANSPARENT);
    }

    /**
     * Glyph codes named after the glyphs in the bundled font. It is an inner class, not a static
     * nested one, but every member is a compile-time constant, so the members are read as
     * JalverexFontValuesInternal.name with no enclosing instance. Each value lies in the Unicode
     * Private Use Area (U+E000 to U+F8FF) and fits in a single char. These characters therefore
     * show as icons only with the typeface from getFont, and the values must match the glyph table
     * of R.raw.ionicons if that file is replaced.
     */
    class JalverexFontValuesInternal {
        /**
         * First entry of a run that rises from 0xf100 in the same order as the names. Each member
         * is a compile-time char constant, so an int literal up to 0xFFFF is accepted without a
         * cast, and one above 0xFFFF would not compile. IconAlert in JalverexFontValues repeats
         * this code.
         */
        final static char vvc_icon_alert_circled = 0xf100;
        final static char vvc_icon_alert = 0xf101;
        final static char vvc_icon_archive = 0xf102;
        final static char vvc_icon_arrow_down_a = 0xf103;
        final static char vvc_icon_arrow_down_b = 0xf104;
        final static char vvc_icon_arrow_down_c = 0xf105;
        final static char vvc_icon_arrow_left_a = 0xf106;
        final static char vvc_icon_arrow_left_b = 0xf107;
        final static char vvc_icon_arrow_left_c = 0xf108;
        final static char vvc_icon_arrow_right_a = 0xf109;
        final static char vvc_icon_arrow_right_b = 0xf10a;
        final static char vvc_icon_arrow_right_c = 0xf10b;
        final static char vvc_icon_arrow_up_a = 0xf10c;
        final static char vvc_icon_arrow_up_b = 0xf10d;
        final static char vvc_icon_arrow_up_c = 0xf10e;
        final static char vvc_icon_at = 0xf10f;
        final static char vvc_icon_bag = 0xf110;
        final static char vvc_icon_battery_charging = 0xf111;
        final static char vvc_icon_battery_empty = 0xf112;
        final static char vvc_icon_battery_full = 0xf113;
        final static char vvc_icon_battery_half = 0xf114;
        final static char vvc_icon_battery_low = 0xf115;
        final static char vvc_icon_bluetooth = 0xf116;
        final static char vvc_icon_calendar = 0xf117;
        final static char vvc_icon_camera = 0xf118;
        final static char vvc_icon_card = 0xf119;
        final static char vvc_icon_chatbox_working = 0xf11a;
        final static char vvc_icon_chatbox = 0xf11b;
        final static char vvc_icon_chatboxes = 0xf11c;
        final static char vvc_icon_chatbubble_working = 0xf11d;
        /**
         * IconChatBaloon uses this same code, written there as its own literal, so changing this
         * value does not change that public string.
         */
        final static char vvc_icon_chatbubble = 0xf11e;
        final static char vvc_icon_chatbubbles = 0xf11f;
        final static char vvc_icon_checkmark_circled = 0xf120;
        final static char vvc_icon_checkmark_round = 0xf121;
        final static char vvc_icon_checkmark = 0xf122;
        final static char vvc_icon_chevron_down = 0xf123;
        final static char vvc_icon_chevron_left = 0xf124;
        final static char vvc_icon_chevron_right = 0xf125;
        final static char vvc_icon_chevron_up = 0xf126;
        final static char vvc_icon_clipboard = 0xf127;
        final static char vvc_icon_close_circled = 0xf128;
        final static char vvc_icon_close_round = 0xf129;
        final static char vvc_icon_close = 0xf12a;
        final static char vvc_icon_cloud = 0xf12b;
        final static char vvc_icon_compose = 0xf12c;
        final static char vvc_icon_disc = 0xf12d;
        final static char vvc_icon_document_text = 0xf12e;
        /**
         * IconFile uses this same code, written there as its own literal.
         */
        final static char vvc_icon_document = 0xf12f;
        final static char vvc_icon_drag = 0xf130;
        final static char vvc_icon_eject = 0xf131;
        final static char vvc_icon_email = 0xf132;
        /**
         * IconEye uses this same code; the two classes do not reference each other, so both must
         * be edited together.
         */
        final static char vvc_icon_eye = 0xf133;
        final static char vvc_icon_filing = 0xf134;
        final static char vvc_icon_film_marker = 0xf135;
        final static char vvc_icon_flash_off = 0xf136;
        final static char vvc_icon_flash = 0xf137;
        /**
         * The run skips 0xf138 here, going from 0xf137 to 0xf139; a code left out of this table
         * simply has no name in this class.
         */
        final static char vvc_icon_folder = 0xf139;
        final static char vvc_icon_forward = 0xf13a;
        /**
         * Another skip: 0xf13b and 0xf13c have no entry.
         */
        final static char vvc_icon_gear_a = 0xf13d;
        final static char vvc_icon_gear_b = 0xf13e;
        final static char vvc_icon_grid = 0xf13f;
        final static char vvc_icon_headphone = 0xf140;
        final static char vvc_icon_heart = 0xf141;
        final static char vvc_icon_help_circled = 0xf142;
        final static char vvc_icon_help = 0xf143;
        final static char vvc_icon_home = 0xf144;
        /**
         * Another skip: 0xf145 and 0xf146 have no entry.
         */
        final static char vvc_icon_image = 0xf147;
        final static char vvc_icon_images = 0xf148;
        final static char vvc_icon_information_circled = 0xf149;
        final static char vvc_icon_information = 0xf14a;
        /**
         * Last entry of the first rising run at 0xf14b; the next entries start a separate run at
         * 0xf3c7.
         */
        final static char vvc_icon_ionic = 0xf14b;
        /**
         * Second run: 269 names with the ios prefix, each code exactly one above the previous
         * entry, from 0xf3c7 to 0xf4d3, mostly pairing an outline name with the plain name right
         * after it.
         */
        final static char vvc_icon_ios_alarm_outline = 0xf3c7;
        final static char vvc_icon_ios_alarm = 0xf3c8;
        final static char vvc_icon_ios_albums_outline = 0xf3c9;
        final static char vvc_icon_ios_albums = 0xf3ca;
        final static char vvc_icon_ios_americanfootball_outline = 0xf3cb;
        final static char vvc_icon_ios_americanfootball = 0xf3cc;
        final static char vvc_icon_ios_analytics_outline = 0xf3cd;
        final static char vvc_icon_ios_analytics = 0xf3ce;
        /**
         * IconBack uses this same code.
         */
        final static char vvc_icon_ios_arrow_back = 0xf3cf;
        /**
         * IconMinimize uses this same code.
         */
        final static char vvc_icon_ios_arrow_down = 0xf3d0;
        final static char vvc_icon_ios_arrow_forward = 0xf3d1;
        /**
         * LeftArrow uses this same code; the next entry, one higher, is the one RightArrow uses.
         */
        final static char vvc_icon_ios_arrow_left = 0xf3d2;
        final static char vvc_icon_ios_arrow_right = 0xf3d3;
        final static char vvc_icon_ios_arrow_thin_down = 0xf3d4;
        final static char vvc_icon_ios_arrow_thin_left = 0xf3d5;
        final static char vvc_icon_ios_arrow_thin_right = 0xf3d6;
        final static char vvc_icon_ios_arrow_thin_up = 0xf3d7;
        final static char vvc_icon_ios_arrow_up = 0xf3d8;
        final static char vvc_icon_ios_at_outline = 0xf3d9;
        final static char vvc_icon_ios_at = 0xf3da;
        final static char vvc_icon_ios_barcode_outline = 0xf3db;
        final static char vvc_icon_ios_barcode = 0xf3dc;
        final static char vvc_icon_ios_baseball_outline = 0xf3dd;
        final static char vvc_icon_ios_baseball = 0xf3de;
        final static char vvc_icon_ios_basketball_outline = 0xf3df;
        final static char vvc_icon_ios_basketball = 0xf3e0;
        final static char vvc_icon_ios_bell_outline = 0xf3e1;
        final static char vvc_icon_ios_bell = 0xf3e2;
        final static char vvc_icon_ios_body_outline = 0xf3e3;
        final static char vvc_icon_ios_body = 0xf3e4;
        final static char vvc_icon_ios_bolt_outline = 0xf3e5;
        final static char vvc_icon_ios_bolt = 0xf3e6;
        final static char vvc_icon_ios_book_outline = 0xf3e7;
        final static char vvc_icon_ios_book = 0xf3e8;
        final static char vvc_icon_ios_bookmarks_outline = 0xf3e9;
        final static char vvc_icon_ios_bookmarks = 0xf3ea;
        final static char vvc_icon_ios_box_outline = 0xf3eb;
        final static char vvc_icon_ios_box = 0xf3ec;
        final static char vvc_icon_ios_briefcase_outline = 0xf3ed;
        final static char vvc_icon_ios_briefcase = 0xf3ee;
        final static char vvc_icon_ios_browsers_outline = 0xf3ef;
        final static char vvc_icon_ios_browsers = 0xf3f0;
        final static char vvc_icon_ios_calculator_outline = 0xf3f1;
        final static char vvc_icon_ios_calculator = 0xf3f2;
        final static char vvc_icon_ios_calendar_outline = 0xf3f3;
        final static char vvc_icon_ios_calendar = 0xf3f4;
        final static char vvc_icon_ios_camera_outline = 0xf3f5;
        final static char vvc_icon_ios_camera = 0xf3f6;
        final static char vvc_icon_ios_cart_outline = 0xf3f7;
        final static char vvc_icon_ios_cart = 0xf3f8;
        final static char vvc_icon_ios_chatboxes_outline = 0xf3f9;
        final static char vvc_icon_ios_chatboxes = 0xf3fa;
        final static char vvc_icon_ios_chatbubble_outline = 0xf3fb;
        final static char vvc_icon_ios_chatbubble = 0xf3fc;
        final static char vvc_icon_ios_checkmark_empty = 0xf3fd;
        final static char vvc_icon_ios_checkmark_outline = 0xf3fe;
        final static char vvc_icon_ios_checkmark = 0xf3ff;
        /**
         * Midpoint check of the run: this entry is 0x39 places after the first, and 0xf3c7 + 0x39
         * = 0xf400, so the one-step spacing holds up to here.
         */
        final static char vvc_icon_ios_circle_filled = 0xf400;
        final static char vvc_icon_ios_circle_outline = 0xf401;
        final static char vvc_icon_ios_clock_outline = 0xf402;
        final static char vvc_icon_ios_clock = 0xf403;
        final static char vvc_icon_ios_close_empty = 0xf404;
        final static char vvc_icon_ios_close_outline = 0xf405;
        /**
         * IconClose uses this same code.
         */
        final static char vvc_icon_ios_close = 0xf406;
        final static char vvc_icon_ios_cloud_download_outline = 0xf407;
        final static char vvc_icon_ios_cloud_download = 0xf408;
        final static char vvc_icon_ios_cloud_outline = 0xf409;
        final static char vvc_icon_ios_cloud_upload_outline = 0xf40a;
        final static char vvc_icon_ios_cloud_upload = 0xf40b;
        final static char vvc_icon_ios_cloud = 0xf40c;
        final static char vvc_icon_ios_cloudy_night_outline = 0xf40d;
        final static char vvc_icon_ios_cloudy_night = 0xf40e;
        final static char vvc_icon_ios_cloudy_outline = 0xf40f;
        final static char vvc_icon_ios_cloudy = 0xf410;
        final static char vvc_icon_ios_cog_outline = 0xf411;
        final static char vvc_icon_ios_cog = 0xf412;
        final static char vvc_icon_ios_color_filter_outline = 0xf413;
        final static char vvc_icon_ios_color_filter = 0xf414;
        final static char vvc_icon_ios_color_wand_outline = 0xf415;
        final static char vvc_icon_ios_color_wand = 0xf416;
        final static char vvc_icon_ios_compose_outline = 0xf417;
        final static char vvc_icon_ios_compose = 0xf418;
        final static char vvc_icon_ios_contact_outline = 0xf419;
        /**
         * IconAgent uses this same code.
         */
        final static char vvc_icon_ios_contact = 0xf41a;
        final static char vvc_icon_ios_copy_outline = 0xf41b;
        final static char vvc_icon_ios_copy = 0xf41c;
        final static char vvc_icon_ios_crop_strong = 0xf41d;
        final static char vvc_icon_ios_crop = 0xf41e;
        final static char vvc_icon_ios_download_outline = 0xf41f;
        final static char vvc_icon_ios_download = 0xf420;
        final static char vvc_icon_ios_drag = 0xf421;
        final static char vvc_icon_ios_email_outline = 0xf422;
        final static char vvc_icon_ios_email = 0xf423;
        final static char vvc_icon_ios_eye_outline = 0xf424;
        final static char vvc_icon_ios_eye = 0xf425;
        final static char vvc_icon_ios_fastforward_outline = 0xf426;
        final static char vvc_icon_ios_fastforward = 0xf427;
        final static char vvc_icon_ios_filing_outline = 0xf428;
        final static char vvc_icon_ios_filing = 0xf429;
        final static char vvc_icon_ios_film_outline = 0xf42a;
        final static char vvc_icon_ios_film = 0xf42b;
        final static char vvc_icon_ios_flag_outline = 0xf42c;
        final static char vvc_icon_ios_flag = 0xf42d;
        final static char vvc_icon_ios_flame_outline = 0xf42e;
        final static char vvc_icon_ios_flame = 0xf42f;
        final static char vvc_icon_ios_flask_outline = 0xf430;
        final static char vvc_icon_ios_flask = 0xf431;
        final static char vvc_icon_ios_flower_outline = 0xf432;
        final static char vvc_icon_ios_flower = 0xf433;
        final static char vvc_icon_ios_folder_outline = 0xf434;
        final static char vvc_icon_ios_folder = 0xf435;
        final static char vvc_icon_ios_football_outline = 0xf436;
        final static char vvc_icon_ios_football = 0xf437;
        final static char vvc_icon_ios_game_controller_a_outline = 0xf438;
        final static char vvc_icon_ios_game_controller_a = 0xf439;
        final static char vvc_icon_ios_game_controller_b_outline = 0xf43a;
        final static char vvc_icon_ios_game_controller_b = 0xf43b;
        final static char vvc_icon_ios_gear_outline = 0xf43c;
        final static char vvc_icon_ios_gear = 0xf43d;
        final static char vvc_icon_ios_glasses_outline = 0xf43e;
        final static char vvc_icon_ios_glasses = 0xf43f;
        final static char vvc_icon_ios_grid_view_outline = 0xf440;
        final static char vvc_icon_ios_grid_view = 0xf441;
        final static char vvc_icon_ios_heart_outline = 0xf442;
        final static char vvc_icon_ios_heart = 0xf443;
        final static char vvc_icon_ios_help_empty = 0xf444;
        final static char vvc_icon_ios_help_outline = 0xf445;
        final static char vvc_icon_ios_help = 0xf446;
        final static char vvc_icon_ios_home_outline = 0xf447;
        final static char vvc_icon_ios_home = 0xf448;
        final static char vvc_icon_ios_infinite_outline = 0xf449;
        final static char vvc_icon_ios_infinite = 0xf44a;
        final static char vvc_icon_ios_information_empty = 0xf44b;
        final static char vvc_icon_ios_information_outline = 0xf44c;
        final static char vvc_icon_ios_information = 0xf44d;
        final static char vvc_icon_ios_ionic_outline = 0xf44e;
        final static char vvc_icon_ios_keypad_outline = 0xf44f;
        final static char vvc_icon_ios_keypad = 0xf450;
        final static char vvc_icon_ios_lightbulb_outline = 0xf451;
        final static char vvc_icon_ios_lightbulb = 0xf452;
        final static char vvc_icon_ios_list_outline = 0xf453;
        final static char vvc_icon_ios_list = 0xf454;
        final static char vvc_icon_ios_location_outline = 0xf455;
        final static char vvc_icon_ios_location = 0xf456;
        final static char vvc_icon_ios_locked_outline = 0xf457;
        final static char vvc_icon_ios_locked = 0xf458;
        final static char vvc_icon_ios_loop_strong = 0xf459;
        final static char vvc_icon_ios_loop = 0xf45a;
        final static char vvc_icon_ios_medical_outline = 0xf45b;
        final static char vvc_icon_ios_medical = 0xf45c;
        final static char vvc_icon_ios_medkit_outline = 0xf45d;
        final static char vvc_icon_ios_medkit = 0xf45e;
        /**
         * IconMicOff uses this same code; the mic entry two codes higher is the one IconMic uses.
         */
        final static char vvc_icon_ios_mic_off = 0xf45f;
        final static char vvc_icon_ios_mic_outline = 0xf460;
        final static char vvc_icon_ios_mic = 0xf461;
        final static char vvc_icon_ios_minus_empty = 0xf462;
        final static char vvc_icon_ios_minus_outline = 0xf463;
        final static char vvc_icon_ios_minus = 0xf464;
        final static char vvc_icon_ios_monitor_outline = 0xf465;
        final static char vvc_icon_ios_monitor = 0xf466;
        final static char vvc_icon_ios_moon_outline = 0xf467;
        final static char vvc_icon_ios_moon = 0xf468;
        final static char vvc_icon_ios_more_outline = 0xf469;
        /**
         * IconTyping uses this same code.
         */
        final static char vvc_icon_ios_more = 0xf46a;
        final static char vvc_icon_ios_musical_note = 0xf46b;
        final static char vvc_icon_ios_musical_notes = 0xf46c;
        final static char vvc_icon_ios_navigate_outline = 0xf46d;
        final static char vvc_icon_ios_navigate = 0xf46e;
        final static char vvc_icon_ios_nutrition_outline = 0xf46f;
        final static char vvc_icon_ios_nutrition = 0xf470;
        final static char vvc_icon_ios_paper_outline = 0xf471;
        final static char vvc_icon_ios_paper = 0xf472;
        final static char vvc_icon_ios_paperplane_outline = 0xf473;
        /**
         * IconPaperPlane uses this same code.
         */
        final static char vvc_icon_ios_paperplane = 0xf474;
        final static char vvc_icon_ios_partlysunny_outline = 0xf475;
        final static char vvc_icon_ios_partlysunny = 0xf476;
        final static char vvc_icon_ios_pause_outline = 0xf477;
        final static char vvc_icon_ios_pause = 0xf478;
        final static char vvc_icon_ios_paw_outline = 0xf479;
        final static char vvc_icon_ios_paw = 0xf47a;
        final static char vvc_icon_ios_people_outline = 0xf47b;
        final static char vvc_icon_ios_people = 0xf47c;
        final static char vvc_icon_ios_person_outline = 0xf47d;
        final static char vvc_icon_ios_person = 0xf47e;
        final static char vvc_icon_ios_personadd_outline = 0xf47f;
        final static char vvc_icon_ios_personadd = 0xf480;
        final static char vvc_icon_ios_photos_outline = 0xf481;
        final static char vvc_icon_ios_photos = 0xf482;
        final static char vvc_icon_ios_pie_outline = 0xf483;
        final static char vvc_icon_ios_pie = 0xf484;
        final static char vvc_icon_ios_pint_outline = 0xf485;
        final static char vvc_icon_ios_pint = 0xf486;
        final static char vvc_icon_ios_play_outline = 0xf487;
        final static char vvc_icon_ios_play = 0xf488;
        final static char vvc_icon_ios_plus_empty = 0xf489;
        final static char vvc_icon_ios_plus_outline = 0xf48a;
        final static char vvc_icon_ios_plus = 0xf48b;
        final static char vvc_icon_ios_pricetag_outline = 0xf48c;
        final static char vvc_icon_ios_pricetag = 0xf48d;
        final static char vvc_icon_ios_pricetags_outline = 0xf48e;
        final static char vvc_icon_ios_pricetags = 0xf48f;
        final static char vvc_icon_ios_printer_outline = 0xf490;
        final static char vvc_icon_ios_printer = 0xf491;
        final static char vvc_icon_ios_pulse_strong = 0xf492;
        final static char vvc_icon_ios_pulse = 0xf493;
        final static char vvc_icon_ios_rainy_outline = 0xf494;
        final static char vvc_icon_ios_rainy = 0xf495;
        final static char vvc_icon_ios_recording_outline = 0xf496;
        final static char vvc_icon_ios_recording = 0xf497;
        final static char vvc_icon_ios_redo_outline = 0xf498;
        final static char vvc_icon_ios_redo = 0xf499;
        final static char vvc_icon_ios_refresh_empty = 0xf49a;
        final static char vvc_icon_ios_refresh_outline = 0xf49b;
        final static char vvc_icon_ios_refresh = 0xf49c;
        final static char vvc_icon_ios_reload = 0xf49d;
        final static char vvc_icon_ios_reverse_camera_outline = 0xf49e;
        /**
         * IconCameraReverse uses this same code.
         */
        final static char vvc_icon_ios_reverse_camera = 0xf49f;
        final static char vvc_icon_ios_rewind_outline = 0xf4a0;
        final static char vvc_icon_ios_rewind = 0xf4a1;
        final static char vvc_icon_ios_rose_outline = 0xf4a2;
        final static char vvc_icon_ios_rose = 0xf4a3;
        final static char vvc_icon_ios_search_strong = 0xf4a4;
        final static char vvc_icon_ios_search = 0xf4a5;
        final static char vvc_icon_ios_settings_strong = 0xf4a6;
        final static char vvc_icon_ios_settings = 0xf4a7;
        final static char vvc_icon_ios_shuffle_strong = 0xf4a8;
        final static char vvc_icon_ios_shuffle = 0xf4a9;
        final static char vvc_icon_ios_skipbackward_outline = 0xf4aa;
        final static char vvc_icon_ios_skipbackward = 0xf4ab;
        final static char vvc_icon_ios_skipforward_outline = 0xf4ac;
        final static char vvc_icon_ios_skipforward = 0xf4ad;
        final static char vvc_icon_ios_snowy = 0xf4ae;
        final static char vvc_icon_ios_speedometer_outline = 0xf4af;
        final static char vvc_icon_ios_speedometer = 0xf4b0;
        final static char vvc_icon_ios_star_half = 0xf4b1;
        final static char vvc_icon_ios_star_outline = 0xf4b2;
        final static char vvc_icon_ios_star = 0xf4b3;
        final static char vvc_icon_ios_stopwatch_outline = 0xf4b4;
        final static char vvc_icon_ios_stopwatch = 0xf4b5;
        final static char vvc_icon_ios_sunny_outline = 0xf4b6;
        final static char vvc_icon_ios_sunny = 0xf4b7;
        final static char vvc_icon_ios_telephone_outline = 0xf4b8;
        /**
         * IconTelephone uses this same code.
         */
        final static char vvc_icon_ios_telephone = 0xf4b9;
        final static char vvc_icon_ios_tennisball_outline = 0xf4ba;
        final static char vvc_icon_ios_tennisball = 0xf4bb;
        final static char vvc_icon_ios_thunderstorm_outline = 0xf4bc;
        final static char vvc_icon_ios_thunderstorm = 0xf4bd;
        final static char vvc_icon_ios_time_outline = 0xf4be;
        final static char vvc_icon_ios_time = 0xf4bf;
        final static char vvc_icon_ios_timer_outline = 0xf4c0;
        final static char vvc_icon_ios_timer = 0xf4c1;
        final static char vvc_icon_ios_toggle_outline = 0xf4c2;
        final static char vvc_icon_ios_toggle = 0xf4c3;
        final static char vvc_icon_ios_trash_outline = 0xf4c4;
        final static char vvc_icon_ios_trash = 0xf4c5;
        final static char vvc_icon_ios_undo_outline = 0xf4c6;
        final static char vvc_icon_ios_undo = 0xf4c7;
        final static char vvc_icon_ios_unlocked_outline = 0xf4c8;
        final static char vvc_icon_ios_unlocked = 0xf4c9;
        final static char vvc_icon_ios_upload_outline = 0xf4ca;
        final static char vvc_icon_ios_upload = 0xf4cb;
        final static char vvc_icon_ios_videocam_outline = 0xf4cc;
        final static char vvc_icon_ios_videocam = 0xf4cd;
        final static char vvc_icon_ios_volume_high = 0xf4ce;
        final static char vvc_icon_ios_volume_low = 0xf4cf;
        final static char vvc_icon_ios_wineglass_outline = 0xf4d0;
        final static char vvc_icon_ios_wineglass = 0xf4d1;
        final static char vvc_icon_ios_world_outline = 0xf4d2;
        /**
         * Last entry of the ios run at 0xf4d3.
         */
        final static char vvc_icon_ios_world = 0xf4d3;
        /**
         * From here the names return to alphabetical order without the ios prefix, but the codes
         * stop rising: they alternate between values near 0xf1f9 and near 0xf295, so finding an
         * entry by code requires scanning the whole table.
         */
        final static char vvc_icon_ipad = 0xf1f9;
        final static char vvc_icon_iphone = 0xf1fa;
        final static char vvc_icon_ipod = 0xf1fb;
        final static char vvc_icon_jet = 0xf295;
        final static char vvc_icon_key = 0xf296;
        final static char vvc_icon_knife = 0xf297;
        final static char vvc_icon_laptop = 0xf1fc;
        final static char vvc_icon_leaf = 0xf1fd;
        final static char vvc_icon_levels = 0xf298;
        final static char vvc_icon_lightbulb = 0xf299;
        final static char vvc_icon_link = 0xf1fe;
        final static char vvc_icon_load_a = 0xf29a;
        final static char vvc_icon_load_b = 0xf29b;
        final static char vvc_icon_load_c = 0xf29c;
        final static char vvc_icon_load_d = 0xf29d;
        final static char vvc_icon_location = 0xf1ff;
        final static char vvc_icon_locked = 0xf200;
        final static char vvc_icon_log_in = 0xf29e;
        final static char vvc_icon_log_out = 0xf29f;
        final static char vvc_icon_loop = 0xf201;
        final static char vvc_icon_magnet = 0xf2a0;
        final static char vvc_icon_male = 0xf2a1;
        final static char vvc_icon_man = 0xf202;
        final static char vvc_icon_map = 0xf203;
        final static char vvc_icon_medkit = 0xf2a2;
        final static char vvc_icon_mic_a = 0xf204;
        final static char vvc_icon_mic_b = 0xf205;
        final static char vvc_icon_mic_c = 0xf206;
        final static char vvc_icon_minus_circled = 0xf207;
        final static char vvc_icon_minus_round = 0xf208;
        final static char vvc_icon_minus = 0xf209;
        final static char vvc_icon_monitor = 0xf20a;
        final static char vvc_icon_more = 0xf20b;
        final static char vvc_icon_music_note = 0xf20c;
        final static char vvc_icon_navicon_round = 0xf20d;
        final static char vvc_icon_navicon = 0xf20e;
        final static char vvc_icon_navigate = 0xf2a3;
        final static char vvc_icon_nuclear = 0xf2a4;
        /**
         * IconAttachment uses this same code.
         */
        final static char vvc_icon_paperclip = 0xf20f;
        final static char vvc_icon_pause = 0xf210;
        final static char vvc_icon_person_add = 0xf211;
        final static char vvc_icon_person_stalker = 0xf212;
        final static char vvc_icon_person = 0xf213;
        final static char vvc_icon_pie_graph = 0xf2a5;
        final static char vvc_icon_pin = 0xf2a6;
        final static char vvc_icon_pinpoint = 0xf2a7;
        final static char vvc_icon_pizza = 0xf2a8;
        final static char vvc_icon_plane = 0xf214;
        /**
         * This entry jumps to 0xf343 while its neighbours sit near 0xf214, another case where the
         * name order says nothing about the code.
         */
        final static char vvc_icon_planet = 0xf343;
        final static char vvc_icon_play = 0xf215;
        final static char vvc_icon_plus_circled = 0xf216;
        final static char vvc_icon_plus_round = 0xf217;
        final static char vvc_icon_plus = 0xf218;
        final static char vvc_icon_pound = 0xf219;
        final static char vvc_icon_printer = 0xf21a;
        final static char vvc_icon_record = 0xf21b;
        final static char vvc_icon_refresh = 0xf21c;
        final static char vvc_icon_reply_all = 0xf21d;
        final static char vvc_icon_reply = 0xf21e;
        final static char vvc_icon_search = 0xf21f;
        final static char vvc_icon_settings = 0xf2ad;
        final static char vvc_icon_share = 0xf220;
        final static char vvc_icon_shuffle = 0xf221;
        final static char vvc_icon_skip_backward = 0xf222;
        final static char vvc_icon_skip_forward = 0xf223;
        final static char vvc_icon_social_android_outline = 0xf224;
        final static char vvc_icon_social_android = 0xf225;
        final static char vvc_icon_social_apple_outline = 0xf226;
        final static char vvc_icon_social_apple = 0xf227;
        final static char vvc_icon_social_buffer_outline = 0xf228;
        final static char vvc_icon_social_buffer = 0xf229;
        final static char vvc_icon_social_designernews_outline = 0xf22a;
        final static char vvc_icon_social_designernews = 0xf22b;
        final static char vvc_icon_social_dribbble_outline = 0xf22c;
        final static char vvc_icon_social_dribbble = 0xf22d;
        final static char vvc_icon_social_dropbox_outline = 0xf22e;
        final static char vvc_icon_social_dropbox = 0xf22f;
        final static char vvc_icon_social_facebook_outline = 0xf230;
        final static char vvc_icon_social_facebook = 0xf231;
        final static char vvc_icon_social_github_outline = 0xf232;
        final static char vvc_icon_social_github = 0xf233;
        final static char vvc_icon_social_googleplus_outline = 0xf234;
        final static char vvc_icon_social_googleplus = 0xf235;
        final static char vvc_icon_social_hackernews_outline = 0xf236;
        final static char vvc_icon_social_hackernews = 0xf237;
        final static char vvc_icon_social_linkedin_outline = 0xf238;
        final static char vvc_icon_social_linkedin = 0xf239;
        final static char vvc_icon_social_pinterest_outline = 0xf2b0;
        final static char vvc_icon_social_pinterest = 0xf2b1;
        final static char vvc_icon_social_reddit_outline = 0xf23a;
        final static char vvc_icon_social_reddit = 0xf23b;
        final static char vvc_icon_social_rss_outline = 0xf23c;
        final static char vvc_icon_social_rss = 0xf23d;
        final static char vvc_icon_social_skype_outline = 0xf23e;
        final static char vvc_icon_social_skype = 0xf23f;
        final static char vvc_icon_social_tumblr_outline = 0xf240;
        final static char vvc_icon_social_tumblr = 0xf241;
        final static char vvc_icon_social_twitter_outline = 0xf242;
        final static char vvc_icon_social_twitter = 0xf243;
        final static char vvc_icon_social_vimeo_outline = 0xf244;
        final static char vvc_icon_social_vimeo = 0xf245;
        final static char vvc_icon_social_windows_outline = 0xf246;
        final static char vvc_icon_social_windows = 0xf247;
        final static char vvc_icon_social_wordpress_outline = 0xf248;
        final static char vvc_icon_social_wordpress = 0xf249;
        final static char vvc_icon_social_yahoo_outline = 0xf24a;
        final static char vvc_icon_social_yahoo = 0xf24b;
        final static char vvc_icon_social_youtube_outline = 0xf24c;
        final static char vvc_icon_social_youtube = 0xf24d;
        /**
         * A short rising stretch starts here, from 0xf24e up to 0xf25d at the last alphabetical
         * name.
         */
        final static char vvc_icon_star = 0xf24e;
        final static char vvc_icon_stop = 0xf24f;
        final static char vvc_icon_thermometer = 0xf2b6;
        final static char vvc_icon_thumbsdown = 0xf250;
        final static char vvc_icon_thumbsup = 0xf251;
        final static char vvc_icon_trash_a = 0xf252;
        final static char vvc_icon_trash_b = 0xf253;
        final static char vvc_icon_unlocked = 0xf254;
        final static char vvc_icon_upload = 0xf255;
        final static char vvc_icon_usb = 0xf2b8;
        final static char vvc_icon_videocamera = 0xf256;
        final static char vvc_icon_volume_high = 0xf257;
        final static char vvc_icon_volume_low = 0xf258;
        final static char vvc_icon_volume_medium = 0xf259;
        final static char vvc_icon_volume_mute = 0xf25a;
        final static char vvc_icon_waterdrop = 0xf25b;
        final static char vvc_icon_wifi = 0xf25c;
        final static char vvc_icon_woman = 0xf25d;
        /**
         * After this point the entries follow no order by name or by code, so a new entry can go
         * anywhere, but its code must still match the font's glyph table.
         */
        final static char vvc_icon_eye_disabled = 0xf306;
        final static char vvc_icon_mouse = 0xf340;
        final static char vvc_icon_merge = 0xf33f;
        final static char vvc_icon_android_bar = 0xf368;
        final static char vvc_icon_bug = 0xf2be;
        final static char vvc_icon_egg = 0xf277;
        final static char vvc_icon_calculator = 0xf26d;
        final static char vvc_icon_quote = 0xf347;
        /**
         * 0xf4f7 is the highest code in this table; like every value here it lies inside the
         * Unicode Private Use Area, which ends at U+F8FF.
         */
        final static char vvc_icon_tshirt = 0xf4f7;
        final static char vvc_icon_erlenmeyer_flask = 0xf3c5;
        final static char vvc_icon_fireball = 0xf319;
        final static char vvc_icon_tshirt_outline = 0xf4f6;
        final static char vvc_icon_clock = 0xf26e;
        final static char vvc_icon_icecream = 0xf27d;
        final static char vvc_icon_arrow_move = 0xf263;
        final static char vvc_icon_android_star_half = 0xf3ad;
        final static char vvc_icon_lock_combination = 0xf4d4;
        final static char vvc_icon_code = 0xf271;
        final static char vvc_icon_funnel = 0xf31b;
        final static char vvc_icon_wand = 0xf358;
        final static char vvc_icon_paper_airplane = 0xf2c3;
        final static char vvc_icon_android_cancel = 0xf36e;
        final static char vvc_icon_edit = 0xf2bf;
        final static char vvc_icon_android_create = 0xf37e;
        final static char vvc_icon_asterisk = 0xf314;
        final static char vvc_icon_android_microphone = 0xf2ec;
        final static char vvc_icon_bonfire = 0xf315;
        final static char vvc_icon_ribbon_a = 0xf348;
        final static char vvc_icon_qr_scanner = 0xf346;
        final static char vvc_icon_code_download = 0xf26f;
        final static char vvc_icon_android_settings = 0xf2f7;
        /**
         * IconAgentJoin uses this same code.
         */
        final static char vvc_icon_android_arrow_dropright_circle = 0xf362;
        final static char vvc_icon_android_volume_off = 0xf3b9;
        final static char vvc_icon_android_map = 0xf393;
        /**
         * This code, 0xf361, differs by one from vvc_icon_android_arrow_dropleft_circle (0xf360),
         * which IconAgentLeft uses; copying the wrong neighbour into a public string gives a
         * different glyph.
         */
        final static char vvc_icon_android_arrow_dropleft = 0xf361;
        final static char vvc_icon_android_boat = 0xf36a;
        final static char vvc_icon_android_funnel = 0xf38b;
        final static char vvc_icon_social_snapchat = 0xf4ec;
        final static char vvc_icon_fork_repo = 0xf2c0;
        final static char vvc_icon_social_snapchat_outline = 0xf4eb;
        final static char vvc_icon_android_document = 0xf381;
        final static char vvc_icon_android_folder_open = 0xf38a;
        final static char vvc_icon_android_add = 0xf2c7;
        final static char vvc_icon_code_working = 0xf270;
        final static char vvc_icon_android_hand = 0xf2e3;
        final static char vvc_icon_android_close = 0xf2d7;
        final static char vvc_icon_social_whatsapp = 0xf4f0;
        final static char vvc_icon_social_whatsapp_outline = 0xf4ef;
        final static char vvc_icon_android_contacts = 0xf2d9;
        final static char vvc_icon_android_download = 0xf2dd;
        final static char vvc_icon_android_exit = 0xf385;
        final static char vvc_icon_android_color_palette = 0xf37b;
        final static char vvc_icon_android_menu = 0xf394;
        final static char vvc_icon_android_phone_landscape = 0xf3a1;
        final static char vvc_icon_android_plane = 0xf3a4;
        final static char vvc_icon_android_upload = 0xf3b6;
        final static char vvc_icon_android_sunny = 0xf3b0;
        final static char vvc_icon_social_bitcoin = 0xf2af;
        final static char vvc_icon_social_bitcoin_outline = 0xf2ae;
        final static char vvc_icon_android_checkbox_outline_blank = 0xf372;
        final static char vvc_icon_android_bookmark = 0xf36b;
        final static char vvc_icon_android_checkbox_blank = 0xf371;
        final static char vvc_icon_android_notifications_none = 0xf399;
        final static char vvc_icon_android_notifications_off = 0xf39a;
        final static char vvc_icon_android_notifications = 0xf39b;
        final static char vvc_icon_android_open = 0xf39c;
        final static char vvc_icon_android_print = 0xf3a5;
        final static char vvc_icon_android_radio_button_off = 0xf3a6;
        final static char vvc_icon_android_radio_button_on = 0xf3a7;
        final static char vvc_icon_android_share = 0xf2f8;
        final static char vvc_icon_android_star_outline = 0xf3ae;
        final static char vvc_icon_android_stopwatch = 0xf2fd;
        final static char vvc_icon_android_favorite_outline = 0xf387;
        final static char vvc_icon_android_cart = 0xf370;
        final static char vvc_icon_bowtie = 0xf3c0;
        final static char vvc_icon_cash = 0xf316;
        final static char vvc_icon_easel = 0xf3c2;
        final static char vvc_icon_cube = 0xf318;
        final static char vvc_icon_hammer = 0xf27b;
        final static char vvc_icon_help_buoy = 0xf27c;
        final static char vvc_icon_paintbrush = 0xf4d5;
        final static char vvc_icon_steam = 0xf30b;
        final static char vvc_icon_android_sad = 0xf3ab;
        final static char vvc_icon_android_car = 0xf36f;
        final static char vvc_icon_android_call = 0xf2d2;
        final static char vvc_icon_android_contact = 0xf2d8;
        final static char vvc_icon_android_alarm_clock = 0xf35a;
        final static char vvc_icon_android_calendar = 0xf2d1;
        final static char vvc_icon_android_camera = 0xf2d3;
        final static char vvc_icon_arrow_return_right = 0xf266;
        final static char vvc_icon_arrow_graph_up_left = 0xf261;
        final static char vvc_icon_paintbucket = 0xf4d6;
        final static char vvc_icon_android_lock = 0xf392;
        final static char vvc_icon_android_unlock = 0xf3b5;
        final static char vvc_icon_android_globe = 0xf38c;
        final static char vvc_icon_android_archive = 0xf2c9;
        final static char vvc_icon_android_search = 0xf2f5;
        final static char vvc_icon_crop = 0xf3c1;
        final static char vvc_icon_android_add_circle = 0xf359;
        final static char vvc_icon_android_alert = 0xf35b;
        final static char vvc_icon_android_apps = 0xf35c;
        /**
         * This entry sits at 0xf2ca and the forward arrow at 0xf30f, well away from the other
         * android arrow entries near 0xf35d, so related names do not imply nearby codes.
         */
        final static char vvc_icon_android_arrow_back = 0xf2ca;
        final static char vvc_icon_android_arrow_down = 0xf35d;
        final static char vvc_icon_android_arrow_dropdown = 0xf35f;
        final static char vvc_icon_android_arrow_dropdown_circle = 0xf35e;
        /**
         * IconAgentLeft uses this same code.
         */
        final static char vvc_icon_android_arrow_dropleft_circle = 0xf360;
        final static char vvc_icon_android_arrow_dropright = 0xf363;
        final static char vvc_icon_android_arrow_dropup = 0xf365;
        final static char vvc_icon_android_arrow_dropup_circle = 0xf364;
        final static char vvc_icon_android_arrow_forward = 0xf30f;
        final static char vvc_icon_android_arrow_up = 0xf366;
        final static char vvc_icon_android_attach = 0xf367;
        final static char vvc_icon_android_bicycle = 0xf369;
        final static char vvc_icon_android_bulb = 0xf36c;
        final static char vvc_icon_android_bus = 0xf36d;
        final static char vvc_icon_android_chat = 0xf2d4;
        final static char vvc_icon_android_checkbox = 0xf374;
        final static char vvc_icon_android_checkbox_outline = 0xf373;
        final static char vvc_icon_android_checkmark_circle = 0xf375;
        final static char vvc_icon_android_clipboard = 0xf376;
        final static char vvc_icon_android_cloud = 0xf37a;
        final static char vvc_icon_android_cloud_circle = 0xf377;
        final static char vvc_icon_android_cloud_done = 0xf378;
        final static char vvc_icon_android_cloud_outline = 0xf379;
        final static char vvc_icon_android_compass = 0xf37c;
        final static char vvc_icon_android_contract = 0xf37d;
        final static char vvc_icon_android_delete = 0xf37f;
        final static char vvc_icon_android_desktop = 0xf380;
        final static char vvc_icon_android_done = 0xf383;
        final static char vvc_icon_android_done_all = 0xf382;
        final static char vvc_icon_android_drafts = 0xf384;
        final static char vvc_icon_android_expand = 0xf386;
        final static char vvc_icon_android_favorite = 0xf388;
        final static char vvc_icon_android_film = 0xf389;
        final static char vvc_icon_android_folder = 0xf2e0;
        final static char vvc_icon_android_hangout = 0xf38d;
        final static char vvc_icon_android_happy = 0xf38e;
        final static char vvc_icon_android_home = 0xf38f;
        final static char vvc_icon_android_image = 0xf2e4;
        final static char vvc_icon_android_laptop = 0xf390;
        final static char vvc_icon_android_list = 0xf391;
        final static char vvc_icon_android_locate = 0xf2e9;
        final static char vvc_icon_android_mail = 0xf2eb;
        final static char vvc_icon_android_microphone_off = 0xf395;
        final static char vvc_icon_android_more_horizontal = 0xf396;
        final static char vvc_icon_android_more_vertical = 0xf397;
        final static char vvc_icon_android_navigate = 0xf398;
        final static char vvc_icon_android_options = 0xf39d;
        final static char vvc_icon_android_people = 0xf39e;
        final static char vvc_icon_android_person = 0xf3a0;
        final static char vvc_icon_android_person_add = 0xf39f;
        final static char vvc_icon_android_phone_portrait = 0xf3a2;
        final static char vvc_icon_android_pin = 0xf3a3;
        final static char vvc_icon_android_playstore = 0xf2f0;
        final static char vvc_icon_android_refresh = 0xf3a8;
        final static char vvc_icon_android_remove = 0xf2f4;
        final static char vvc_icon_android_remove_circle = 0xf3a9;
        final static char vvc_icon_android_restaurant = 0xf3aa;
        final static char vvc_icon_android_send = 0xf2f6;
        final static char vvc_icon_android_share_alt = 0xf3ac;
        final static char vvc_icon_android_star = 0xf2fc;
        final static char vvc_icon_android_subway = 0xf3af;
        final static char vvc_icon_android_sync = 0xf3b1;
        final static char vvc_icon_android_textsms = 0xf3b2;
        final static char vvc_icon_android_time = 0xf3b3;
        final static char vvc_icon_android_train = 0xf3b4;
        final static char vvc_icon_android_volume_down = 0xf3b7;
        final static char vvc_icon_android_volume_mute = 0xf3b8;
        final static char vvc_icon_android_volume_up = 0xf3ba;
        final static char vvc_icon_android_walk = 0xf3bb;
        final static char vvc_icon_android_warning = 0xf3bc;
        final static char vvc_icon_android_watch = 0xf3bd;
        final static char vvc_icon_android_wifi = 0xf305;
        final static char vvc_icon_aperture = 0xf313;
        final static char vvc_icon_arrow_expand = 0xf25e;
        final static char vvc_icon_arrow_graph_down_left = 0xf25f;
        final static char vvc_icon_arrow_graph_down_right = 0xf260;
        final static char vvc_icon_arrow_graph_up_right = 0xf262;
        final static char vvc_icon_arrow_resize = 0xf264;
        final static char vvc_icon_arrow_return_left = 0xf265;
        final static char vvc_icon_arrow_shrink = 0xf267;
        final static char vvc_icon_arrow_swap = 0xf268;
        final static char vvc_icon_backspace = 0xf3bf;
        final static char vvc_icon_backspace_outline = 0xf3be;
        final static char vvc_icon_beaker = 0xf269;
        final static char vvc_icon_beer = 0xf26a;
        final static char vvc_icon_bookmark = 0xf26b;
        final static char vvc_icon_briefcase = 0xf26c;
        final static char vvc_icon_closed_captioning = 0xf317;
        final static char vvc_icon_coffee = 0xf272;
        final static char vvc_icon_compass = 0xf273;
        final static char vvc_icon_connection_bars = 0xf274;
        final static char vvc_icon_contrast = 0xf275;
        final static char vvc_icon_earth = 0xf276;
        final static char vvc_icon_email_unread = 0xf3c3;
        final static char vvc_icon_erlenmeyer_flask_bubbles = 0xf3c4;
        final static char vvc_icon_female = 0xf278;
        final static char vvc_icon_flag = 0xf279;
        final static char vvc_icon_flame = 0xf31a;
        final static char vvc_icon_fork = 0xf27a;
        final static char vvc_icon_happy = 0xf31c;
        final static char vvc_icon_happy_outline = 0xf3c6;
        final static char vvc_icon_heart_broken = 0xf31d;
        final static char vvc_icon_model_s = 0xf2c1;
        final static char vvc_icon_network = 0xf341;
        final static char vvc_icon_no_smoking = 0xf2c2;
        final static char vvc_icon_outlet = 0xf342;
        final static char vvc_icon_playstation = 0xf30a;
        final static char vvc_icon_podium = 0xf344;
        final static char vvc_icon_power = 0xf2a9;
        final static char vvc_icon_pricetag = 0xf2aa;
        final static char vvc_icon_pricetags = 0xf2ab;
        final static char vvc_icon_pull_request = 0xf345;
        final static char vvc_icon_radio_waves = 0xf2ac;
        final static char vvc_icon_ribbon_b = 0xf349;
        final static char vvc_icon_sad = 0xf34a;
        final static char vvc_icon_sad_outline = 0xf4d7;
        final static char vvc_icon_scissors = 0xf34b;
        final static char vvc_icon_social_angular = 0xf4d9;
        final static char vvc_icon_social_angular_outline = 0xf4d8;
        final static char vvc_icon_social_chrome = 0xf4db;
        final static char vvc_icon_social_chrome_outline = 0xf4da;
        final static char vvc_icon_social_codepen = 0xf4dd;
        final static char vvc_icon_social_codepen_outline = 0xf4dc;
        final static char vvc_icon_social_css3 = 0xf4df;
        final static char vvc_icon_social_css3_outline = 0xf4de;
        final static char vvc_icon_social_euro = 0xf4e1;
        final static char vvc_icon_social_euro_outline = 0xf4e0;
        final static char vvc_icon_social_foursquare = 0xf34d;
        final static char vvc_icon_social_foursquare_outline = 0xf34c;
        final static char vvc_icon_social_freebsd_devil = 0xf2c4;
        final static char vvc_icon_social_google = 0xf34f;
        final static char vvc_icon_social_google_outline = 0xf34e;
        final static char vvc_icon_social_html5 = 0xf4e3;
        final static char vvc_icon_social_html5_outline = 0xf4e2;
        final static char vvc_icon_social_instagram = 0xf351;
        final static char vvc_icon_social_instagram_outline = 0xf350;
        final static char vvc_icon_social_javascript = 0xf4e5;
        final static char vvc_icon_social_javascript_outline = 0xf4e4;
        final static char vvc_icon_social_markdown = 0xf4e6;
        final static char vvc_icon_social_nodejs = 0xf4e7;
        final static char vvc_icon_social_octocat = 0xf4e8;
        final static char vvc_icon_social_python = 0xf4e9;
        final static char vvc_icon_social_sass = 0xf4ea;
        final static char vvc_icon_social_tux = 0xf2c5;
        final static char vvc_icon_social_twitch = 0xf4ee;
        final static char vvc_icon_social_twitch_outline = 0xf4ed;
        final static char vvc_icon_social_usd = 0xf353;
        final static char vvc_icon_social_usd_outline = 0xf352;
        final static char vvc_icon_social_yen = 0xf4f2;
        final static char vvc_icon_social_yen_outline = 0xf4f1;
        final static char vvc_icon_soup_can = 0xf4f4;
        final static char vvc_icon_soup_can_outline = 0xf4f3;
        final static char vvc_icon_speakerphone = 0xf2b2;
        final static char vvc_icon_speedometer = 0xf2b3;
        final static char vvc_icon_spoon = 0xf2b4;
        final static char vvc_icon_stats_bars = 0xf2b5;
        final static char vvc_icon_toggle = 0xf355;
        final static char vvc_icon_toggle_filled = 0xf354;
        final static char vvc_icon_transgender = 0xf4f5;
        final static char vvc_icon_trophy = 0xf356;
        final static char vvc_icon_umbrella = 0xf2b7;
        final static char vvc_icon_university = 0xf357;
        final static char vvc_icon_wineglass = 0xf2b9;
        final static char vvc_icon_wrench = 0xf2ba;
        /**
         * Last constant. Adding a glyph for public use means adding its code here and a matching
         * String in JalverexFontValues, since the public class repeats the numbers as literals
         * instead of reading these fields.
         */
        final static char vvc_icon_xbox = 0xf30c;
    }

    /**
     * Inner class containing Jalverex icons codes
     */
    public static class JalverexFontValues {
        /**
         * Each public value is a one-character String built from a code in
         * JalverexFontValuesInternal, ready for setText or the icon parameter of the setup methods.
         * The public names describe the role, not the glyph: this one uses the same code as
         * vvc_icon_ios_videocam.
         */
        public final static String IconCamera = String.valueOf((char)0xf4cd);
        /**
         * The (char) cast selects String.valueOf(char); without it String.valueOf(int) would run
         * and produce decimal digits, for example "62623" for 0xf49f, instead of the one-character
         * icon. Same code as vvc_icon_ios_reverse_camera.
         */
        public final static String IconCameraReverse = String.valueOf((char)0xf49f);
        /**
         * Same code as vvc_icon_ios_telephone. A String.valueOf call is not a constant expression,
         * so these fields are set when the class initializes and read at run time, not copied into
         * calling classes at compile time.
         */
        public final static String IconTelephone = String.valueOf((char)0xf4b9);
        /**
         * Same code as vvc_icon_ios_mic_off.
         */
        public final static String IconMicOff = String.valueOf((char)0xf45f);
        /**
         * Same code as vvc_icon_ios_mic.
         */
        public final static String IconMic = String.valueOf((char)0xf461);
        /**
         * Same code as vvc_icon_ios_contact.
         */
        public final static String IconAgent = String.valueOf((char)0xf41a);
        /**
         * Same code as vvc_icon_ios_arrow_back.
         */
        public final static String IconBack = String.valueOf((char)0xf3cf);
        /**
         * Same code as vvc_icon_ios_paperplane.
         */
        public final static String IconPaperPlane = String.valueOf((char)0xf474);
        /**
         * Same code as vvc_icon_ios_more.
         */
        public final static String IconTyping = String.valueOf((char)0xf46a);
        /**
         * Same code as vvc_icon_ios_close.
         */
        public final static String IconClose = String.valueOf((char)0xf406);
        /**
         * Same code as vvc_icon_ios_arrow_down.
         */
        public final static String IconMinimize = String.valueOf((char)0xf3d0);
        /**
         * Same code as vvc_icon_chatbubble.
         */
        public final static String IconChatBaloon = String.valueOf((char)0xf11e);
        /**
         * Same code as vvc_icon_android_arrow_dropleft_circle, not the plain dropleft entry one
         * code higher.
         */
        public final static String IconAgentLeft = String.valueOf((char)0xf360);
        /**
         * Same code as vvc_icon_android_arrow_dropright_circle.
         */
        public final static String IconAgentJoin = String.valueOf((char)0xf362);
        /**
         * Same code as vvc_icon_paperclip.
         */
        public final static String IconAttachment = String.valueOf((char)0xf20f);
        /**
         * Same code as vvc_icon_document.
         */
        public final static String IconFile = String.valueOf((char)0xf12f);
        /**
         * Same code as vvc_icon_alert_circled, the lowest code in the internal table.
         */
        public final static String IconAlert = String.valueOf((char)0xf100);
        /**
         * Same code as vvc_icon_ios_arrow_left; RightArrow below is one code higher.
         */
        public final static String LeftArrow = String.valueOf((char)0xf3d2);
        /**
         * Same code as vvc_icon_ios_arrow_right.
         */
        public final static String RightArrow = String.valueOf((char)0xf3d3);
        /**
         * Same code as vvc_icon_eye. Like every entry here, the string has length 1 and draws as
         * an icon only in a view given the typeface from getFont.
         */
        public final static String IconEye = String.valueOf((char)0xf133);
    }
}
