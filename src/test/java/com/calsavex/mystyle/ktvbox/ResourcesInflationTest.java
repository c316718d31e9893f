/*
 * Inflates the app's layouts, drawables and preference screen inside a plain Robolectric activity.
 * It checks that each resource has the view, drawable or preference type the app code casts it to.
 * The plain Application in the config keeps the app's own start-up out of these tests, so a
 * failure points at the resources. Each test builds its own activity, and the preference test
 * attaches the nested Settings fragment, which loads box_setting.
 */
package com.calsavex.mystyle.ktvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.mystyle.ktvbox.widget.BlindsView;
import com.fenteria.lyric.LyricRender;

import master.flame.danmaku.controller.IDanmakuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screens, dialogs and rows the code inflates, through the code's R ids, with the casts it makes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesInflationTest {

    /**
     * These layouts are inflated without a parent; the last one comes from a library's R class.
     */
    private static final int[] LAYOUTS = {
            R.layout.activity_login, R.layout.activity_mystylektvbox_bound, R.layout.activity_mystylektvbox_boxinfo_affirm,
            R.layout.activity_mystylektvbox_main, R.layout.activity_status, R.layout.activity_hdmi_in, R.layout.activity_web,
            R.layout.activity_mystylektvbox_searchktvlist, R.layout.gift_webview_with_name, R.layout.gift_with_name,
            R.layout.item_list_header, R.layout.layout_ktv_textview, R.layout.item_list_user, R.layout.item_server_info,
            R.layout.layout_song_list_item, R.layout.search_list_item, R.layout.layout_label_and_status,
            R.layout.layout_server_info_head, R.layout.layout_main_menu, R.layout.include_main_info, R.layout.toast,
            R.layout.box_loading_dialog, com.obtazo.library.R.layout.widget_refresh_header};

    @Test
    public void layoutsInflateWithTheViewsTheCodeCasts() {
        // setup() takes the activity through its start-up so that it can host views, dialogs and
        // fragments.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int layout : LAYOUTS) {
            // With a null parent only the XML itself is tested, and the root gets no layout
            // params.
            assertNotNull(View.inflate(activity, layout, null));
        }
        // rows whose looked-up child has its params changed must not be the root
        assertNotNull(View.inflate(activity, R.layout.item_list_user, null).findViewById(R.id.rl_parent).getLayoutParams());
        assertNotNull(View.inflate(activity, R.layout.gift_webview_with_name, null).findViewById(R.id.webView).getLayoutParams());
        // The root must be the TextView itself because the inflated view is cast directly.
        assertTrue(View.inflate(activity, R.layout.layout_ktv_textview, null) instanceof TextView);
        View header = View.inflate(activity, R.layout.item_list_header, null);
        // Each child is looked up inside its named container, so it must sit under that container
        // and not just anywhere in the row.
        assertNotNull(header.findViewById(R.id.rl1).findViewById(R.id.ll_popularity));
        assertNotNull(header.findViewById(R.id.rl3).findViewById(R.id.img8));
        // BlindsView (a LinearLayout) inflates a merge into itself
        assertTrue(new BlindsView(activity).getImageView().getLayoutParams() instanceof LinearLayout.LayoutParams);
        // MainMenuPopupWindow's dialog theme and content
        Dialog menu = new Dialog(activity, com.fenteria.lyric.R.style.transparent_dialog);
        menu.setContentView(R.layout.layout_main_menu);
        menu.show();
        // The close entry must be in the menu layout the dialog shows.
        assertNotNull(menu.findViewById(R.id.rl_close_ek));
        // The main layout is set on the activity so the ids below are looked up in the real screen
        // hierarchy.
        activity.setContentView(R.layout.activity_mystylektvbox_main);
        // These views must be direct FrameLayout children because code treats their params as
        // FrameLayout.LayoutParams.
        for (int id : new int[]{R.id.ll_qr_code_info, R.id.song_listView, R.id.lyricView, R.id.rl_player, R.id.rl_publisher}) {
            assertTrue(activity.findViewById(id).getLayoutParams() instanceof FrameLayout.LayoutParams);
        }
        assertTrue(activity.findViewById(R.id.iv_effect_guide).getParent() instanceof FrameLayout);
        assertTrue(activity.findViewById(R.id.lyricView) instanceof LyricRender);
        assertTrue(activity.findViewById(R.id.sv_danmaku) instanceof IDanmakuView);
        TextView recordTag = (TextView) activity.findViewById(R.id.tv_publish_record_tag);
        // Index 0 of the relative compound drawables is the start drawable, which must be an
        // animation.
        assertTrue(recordTag.getCompoundDrawablesRelative()[0] instanceof AnimationDrawable);
        assertNotNull(((ViewGroup) activity.findViewById(R.id.rl_qrcode_scan_guide)).findViewById(R.id.iv_ktvBoxCode));
    }

    @Test
    public void drawablesHaveTheKindsTheCodeCasts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // animation_loading is checked by simple class name because AnimatedRotateDrawable is not
        // part of the public SDK.
        assertTrue(activity.getDrawable(R.drawable.animation_song_playing) instanceof AnimationDrawable);
        assertTrue(activity.getDrawable(R.drawable.animation_xmpp_signalmark) instanceof AnimationDrawable);
        assertEquals("AnimatedRotateDrawable", activity.getDrawable(R.drawable.animation_loading).getClass().getSimpleName());
        assertTrue(activity.getDrawable(com.fenteria.lyric.R.drawable.record_img_stop) instanceof BitmapDrawable);
        for (int id : new int[] {R.drawable.bg_free_time_text1, R.drawable.bg_free_time_text2, R.drawable.bg_free_time_text3}) {
            assertTrue(activity.getDrawable(id) instanceof BitmapDrawable);
        }
        // kiss_anima is read as raw bytes, and its first four bytes must be the GIF signature.
        byte[] gif = new byte[4];
        activity.getResources().openRawResource(R.drawable.kiss_anima).read(gif);
        assertEquals("GIF8", new String(gif, "US-ASCII"));
        // The expression asset folder must hold exactly ten entries.
        assertEquals(10, activity.getAssets().list("expression").length);
        // display_action must take two arguments and join them with a colon.
        assertEquals("a:b", activity.getString(R.string.display_action, "a", "b"));
    }

    /** The settings screen's preferences have the types and defaults BoxSettingFragment and PreferencesUtil use. */
    @Test
    public void boxSettingHasTheKeysAndTypesTheCodeReads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings settings = new Settings();
        // commitNow runs the fragment's onCreate at once, so the preferences exist on the next
        // line.
        activity.getFragmentManager().beginTransaction().add(settings, "s").commitNow();
        // The key comes from a string resource that the XML and the code both use.
        ListPreference camera = (ListPreference) settings.findPreference(activity.getString(R.string.camera_id));
        // The camera list's default must equal the family default string, and its entry values
        // must pair one for one with the family name array.
        assertEquals(activity.getString(R.string.camera_id_default_family), camera.getValue());
        assertEquals(camera.getEntryValues().length, activity.getResources().getStringArray(R.array.camera_id_name_family).length);
        assertTrue(settings.findPreference(activity.getString(R.string.kfun)) instanceof EditTextPreference);
        assertTrue(settings.findPreference(activity.getString(R.string.wifi_ap_name)) instanceof EditTextPreference);
        assertTrue(settings.findPreference(activity.getString(R.string.wifi_ap_password)) instanceof EditTextPreference);
        assertTrue(settings.findPreference(activity.getString(R.string.live_camera_resolution)) instanceof ListPreference);
        // Keys written here as literals and keys taken from resources must both be found.
        for (String key : new String[]{"check_app_update", "system_setting", "system_launcher",
                activity.getString(R.string.box_check), activity.getString(R.string.wifi_ap_name_and_password)}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // The bandwidth default must be two comma-separated integers; parseInt, or a missing
        // second part, fails the test otherwise.
        String[] bandwidth = ((ListPreference) settings.findPreference(activity.getString(R.string.live_bandwidth_and_fps))).getValue().split(",");
        Integer.parseInt(bandwidth[0]);
        Integer.parseInt(bandwidth[1]);
    }

    /**
     * Public and static so the framework can create it through its no-argument constructor; it
     * only loads box_setting.
     */
    public static class Settings extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.box_setting);
        }
    }
}
