/*
 * Covers play mode. It starts from the shown position or a new game and enters moves by taps,
 * including promotion, captures, drops and undo, then ends by resigning. Other tests cover refused
 * illegal moves, fourfold repetition, branch play from the middle of a record and a full record.
 * Moves go through the base class helpers, and results are read from the kifu fields and from the
 * auto-saved file, which holds each move as it is played.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends AppTestBase {

    /** Presses Play and picks an item of the start dialog (0 this position, 1 new game). */
    void play(int item) {
        click(R.id.button_play);
        pick(item);
        assertNotNull(a.findViewById(R.id.button_undo));
    }

    /**
     * Reads auto_save.kif from app storage and decodes it with KifuActivity.decode.
     */
    String autoSaved() throws Exception {
        return KifuActivity.decode(java.nio.file.Files.readAllBytes(a.getFileStreamPath("auto_save.kif").toPath()), "");
    }

    @Test
    public void newGameByTapsWithCapturePromotionDropUndoAndResign() throws Exception {
        start(SAMPLE);
        a.boardView.jump(4);
        // A new game discards the loaded record, so it is back at move 0 with the default name.
        play(1);
        assertEquals(0, a.kifu.move_no);
        assertEquals("先手", a.kifu.sente_name);
        move(77, 76);
        move(33, 34);
        // Move 2 is already in the auto-saved file.
        assertTrue(autoSaved().contains("   2 ３四歩(33)"));
        move(88, 22);                                   // 角成 is asked
        assertEquals(a.getString(R.string.dialog_promote_title),
                title());
        ok();
        // OK on the promotion dialog promotes the piece, and the capture adds one to
        // motigoma[1][6].
        assertEquals(0x80 | 14, a.cbd.board[22]);
        assertEquals(1, a.cbd.motigoma[1][6]);
        // The recapture puts one into motigoma[0][6] instead.
        move(31, 22);
        assertEquals(1, a.cbd.motigoma[0][6]);
        // A drop is a tap on the hand followed by a tap on the square, and it is the fifth move.
        tapHand(6);
        tapSq(55);
        assertEquals(0x86, a.cbd.board[55]);
        assertEquals(5, a.kifu.move_no);
        // Undo removes the drop, returns the piece to the hand and steps back to move 4.
        click(R.id.button_undo);
        assertEquals(0, a.cbd.board[55]);
        assertEquals(1, a.cbd.motigoma[1][6]);
        assertEquals(4, a.kifu.move_no);
        // Ending play with item 0 stores 投了 as move 5, brings back the replay buttons and is
        // auto-saved.
        click(R.id.button_play_end);
        pick(0);                                        // 投了
        assertEquals(5, a.kifu.move_no);
        assertTrue(a.kifu.mov_strm(2, 0, 5, 0).startsWith("投了"));
        assertNotNull(a.findViewById(R.id.button_play));
        assertTrue(autoSaved().contains("   5 投了"));
    }

    @Test
    public void illegalMovesAreRefusedWithTheirMessage() throws Exception {
        // Each attempt here is refused, so only the toast changes while the board, the hand and
        // move_no stay as they were.
        start(resource("mate.kif"));
        play(0);
        move(58, 48);                                   // the gold is pinned
        assertEquals("Check", ShadowToast.getTextOfLatestToast());
        assertEquals(0x85, a.cbd.board[58]);
        tapHand(1);
        tapSq(95);
        assertEquals("Two Powns.", ShadowToast.getTextOfLatestToast());
        tapHand(1);
        tapSq(12);
        assertEquals("Drop Pown mate.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.cbd.board[12]);
        assertEquals(1, a.cbd.motigoma[1][1]);
        assertEquals(0, a.kifu.move_no);
    }

    @Test
    public void fourfoldRepetitionEndsAsSennichite() throws Exception {
        start(null);
        play(1);
        // Three rounds of the same four moves repeat the position four times and end on move 12.
        // 千日手 is then stored as move 13 and play mode ends.
        for (int i = 0; i < 3; i++) {
            move(59, 58);
            move(51, 52);
            move(58, 59);
            move(52, 51);
        }
        assertEquals(a.getString(R.string.dialog_perpetual_title),
                title());
        assertEquals(13, a.kifu.move_no);
        assertTrue(a.kifu.mov_strm(2, 0, 13, 0).startsWith("千日手"));
        assertNotNull(a.findViewById(R.id.button_play));
    }

    @Test
    public void branchPlayFromTheMiddleAddsAVariation() throws Exception {
        // Branch play is turned on before start, so play(0) at move 4 adds a variation instead of
        // replacing the main line.
        android.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("pref_branch_checkbox", true).commit();
        start(SAMPLE);
        a.boardView.jump(4);
        play(0);
        move(27, 26);
        String kif = a.save.MakeKifuStr().toString();
        // The main line keeps its later moves, such as move 24, and the new move is saved as a
        // variation at move 5.
        assertTrue(kif.contains("  24 ４四歩(43)"));
        assertTrue(kif.contains("変化：5手\n   5 ２六歩(27)"));
    }

    @Test
    public void aFullRecordShowsTheMoveOverDialog() throws Exception {
        start(null);
        play(1);
        Move m = new Move(77, 76);
        // Stores the same move until store_kifu refuses, so the record is full and the next board
        // move overflows it.
        while (a.kifu.store_kifu(a.cbd, a.start, m, 0) == 0) {
            a.kifu.move_no++;
        }
        move(77, 76);
        assertEquals(a.getString(R.string.dialog_move_over_title),
                title());
        assertNotNull(a.findViewById(R.id.button_play));
    }
}
