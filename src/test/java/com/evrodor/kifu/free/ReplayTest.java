/*
 * Covers replay of a loaded record. It checks that the last record is restored at start and that
 * the screen thirds, buttons and flings step or jump. It also covers timed auto replay and its
 * pause, the branch buttons and board flipping. Each test starts from SAMPLE or an empty record
 * and reads move_no, squares of cbd and the comment view after each action.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ReplayTest extends AppTestBase {

    /**
     * Text of the comment view for the current move.
     */
    String comment() {
        return ((TextView) a.findViewById(R.id.textview_comment)).getText().toString();
    }

    @Test
    public void startRestoresTheLastRecord() throws Exception {
        start(SAMPLE);
        assertEquals("Alice", a.kifu.sente_name);
        assertEquals(0, a.kifu.move_no);
        assertEquals("開始コメント", comment());
        // At move 0 only forward is possible.
        assertFalse(a.findViewById(R.id.button_back).isEnabled());
        assertTrue(a.findViewById(R.id.button_next).isEnabled());
    }

    @Test
    public void tapsButtonsAndFlingsStepAndJump() throws Exception {
        start(SAMPLE);
        tap(400, 300);                                  // right third: next
        assertEquals(1, a.kifu.move_no);
        // The board squares change together with move_no on every step.
        assertEquals(0x81, a.cbd.board[76]);
        assertEquals(0, a.cbd.board[77]);
        assertEquals("初手の感想", comment());
        tap(60, 300);                                   // left third: back
        assertEquals(0, a.kifu.move_no);
        assertEquals(0x81, a.cbd.board[77]);
        click(R.id.button_next);
        click(R.id.button_next);
        assertEquals(2, a.kifu.move_no);
        assertEquals(0x01, a.cbd.board[84]);
        click(R.id.button_back);
        assertEquals(1, a.kifu.move_no);
        click(R.id.button_replay_end);
        assertEquals(25, a.kifu.move_no);               // ends with 投了
        // At the end, next is disabled and a tap on the right third only shows the Last position
        // toast.
        assertFalse(a.findViewById(R.id.button_next).isEnabled());
        tap(400, 300);
        assertEquals("Last position", ShadowToast.getTextOfLatestToast());
        click(R.id.button_replay_top);
        assertEquals(0, a.kifu.move_no);
        assertEquals(0x81, a.cbd.board[77]);
        fling(100, 200, 400, 210);                      // to the right on the upper board: last
        assertEquals(25, a.kifu.move_no);
        fling(400, 200, 100, 210);                      // to the left: first
        assertEquals(0, a.kifu.move_no);
    }

    @Test
    public void autoReplayRunsAtThePreferenceSpeedAndStops() throws Exception {
        // The preference must be written before start, because speed 0 has to give replay_speed
        // 200 when the activity comes up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_speed_seekbar", 0).commit();
        start(SAMPLE);
        assertEquals(200, a.boardView.replay_speed);
        a.boardView.jump(20);
        longPress(400, 300);                            // auto replay forward
        assertNotNull(a.findViewById(R.id.button_replay_pause));
        // Auto replay stops by itself at move 25, brings back the normal buttons and leaves
        // renzoku_replay_go at 0.
        waitFor(() -> a.kifu.move_no == 25);            // stops at the end
        waitFor(() -> a.findViewById(R.id.button_next) != null);
        assertEquals(0, a.boardView.renzoku_replay_go);
        click(R.id.button_backr);                       // auto replay back
        // Waits for at least two steps back before pausing.
        waitFor(() -> a.kifu.move_no <= 23);
        click(R.id.button_replay_pause);
        int stopped = a.kifu.move_no;
        assertNull(a.findViewById(R.id.button_replay_pause));
        // Waits and then runs pending tasks, so an unchanged move_no shows that no step ran after
        // the pause.
        Thread.sleep(500);
        idle();
        assertEquals(stopped, a.kifu.move_no);
    }

    @Test
    public void branchButtonsFollowTheirLine() throws Exception {
        start(SAMPLE);
        a.boardView.jump(2);
        // After jump(2) the next move has a variation, so the branch bar with one button per
        // choice appears instead of a step.
        click(R.id.button_next);
        assertEquals(2, a.kifu.move_no);                // the branch bar shows instead
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout2).getVisibility());
        LinearLayout row = (LinearLayout) a.findViewById(R.id.LinearLayout01);
        assertEquals(2, row.getChildCount());
        // Button 1 takes the variation to move 3, which has its own comment.
        row.getChildAt(1).performClick();
        idle();
        assertEquals(3, a.kifu.move_no);
        assertEquals(0x81, a.cbd.board[26]);
        assertEquals("変化の手", comment());
        click(R.id.button_next);
        assertEquals(0x01, a.cbd.board[85]);
        // After passing the branch point the bar is hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.linearLayout2).getVisibility());
        // Two backs and a next return to the branch point, where button 0 takes the main line.
        click(R.id.button_back);
        click(R.id.button_back);
        click(R.id.button_next);
        ((LinearLayout) a.findViewById(R.id.LinearLayout01)).getChildAt(0).performClick();
        idle();
        assertEquals(0x84, a.cbd.board[68]);            // main line: ６八銀
    }

    @Test
    public void flipByButtonAndLongPressOnTheCentre() throws Exception {
        start(null);
        String key = a.getString(R.string.pref_frip_checkbox);
        // The flip button stores the flip preference, and the next draw sets bdinv_flg.
        click(R.id.button_flip);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(key, false));
        a.boardView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 700,
                android.graphics.Bitmap.Config.ARGB_8888)));
        assertTrue(a.boardView.bdinv_flg);
        // A long press at the centre toggles the preference back.
        longPress(240, 340);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(key, true));
    }
}
