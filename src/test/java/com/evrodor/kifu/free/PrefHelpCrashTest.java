/*
 * Checks three services of the app: the preference screen and its effect on the board, the help
 * page chosen by the device language, and crash reports. An uncaught crash writes the BUG file,
 * and the next start offers its text by mail.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class PrefHelpCrashTest extends AppTestBase {

    @Test
    public void preferenceScreenChangesTakeEffect() throws Exception {
        start(null);
        menu(R.string.menu_pref);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Pref is built from the intent that the menu started.
        KifuActivity.Pref pref = Robolectric.buildActivity(KifuActivity.Pref.class, intent).setup().get();
        assertTrue(pref.findPreference("pref_speed_seekbar") instanceof SeekBarPreference);
        for (String key : new String[] { "pref_piece_checkbox", "pref_branch_checkbox",
                a.getString(R.string.pref_sound_checkbox), a.getString(R.string.pref_guide_checkbox),
                a.getString(R.string.pref_frip_checkbox), a.getString(R.string.pref_bug_report_checkbox) }) {
            CheckBoxPreference box = (CheckBoxPreference) pref.findPreference(key);
            // Each checkbox is flipped from its current value, so the test does not rely on any
            // particular starting value.
            box.setChecked(!box.isChecked());
        }
        // Speed 20 must give replay_speed 1000 after onResume, while ReplayTest expects 0 to give
        // 200.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("pref_speed_seekbar", 20).commit();
        Robolectric.buildActivity(KifuActivity.class).setup();     // leaving settings resumes the board
        a.onResume();
        assertEquals(1000, a.boardView.replay_speed);
        assertTrue(a.bunki_flg);
        // With branch play on, the first item of Play's dialog offers a variation.
        click(R.id.button_play);
        assertEquals("Play a variation from this position",
                dialog().getListView().getItemAtPosition(0));
    }

    @Test
    @Config(qualifiers = "ja-w480dp-h800dp-mdpi")
    public void helpOpensInTheDevicesLanguage() throws Exception {
        start(null);
        menu(R.string.menu_help);
        Intent intent = shadowOf(a).getNextStartedActivity();
        HelpView help = Robolectric.buildActivity(HelpView.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help_jp.html", shadowOf(web).getLastLoadedUrl());
        String page = new String(a.getAssets().open("help_jp.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("demo.onClick()") && page.contains("function changeImage()"));
    }

    @Test
    public void aCrashIsOfferedByMailAtTheNextStart() throws Exception {
        start(null);
        // The exception is uncaught in another thread, so it reaches the app's crash handling,
        // which must write the message to BUG in app storage.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
        assertTrue(new String(Files.readAllBytes(a.getFileStreamPath("BUG").toPath())).contains("boom"));
        // The next start finds BUG and asks first. OK then opens a SENDTO mail with the message in
        // its text.
        start(null);
        assertEquals(a.getString(R.string.bug_report), title());
        ok();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
    }
}
