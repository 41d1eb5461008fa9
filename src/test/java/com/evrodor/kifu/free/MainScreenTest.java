/*
 * Checks the entry points on the main screen: taps on the move label and the name label, the
 * comment button, an upward fling for the menu, and a sideways fling low on the board for the
 * in-place move list. Each test loads SAMPLE or an empty record, acts through the base class
 * helpers, then checks the record, the board or the saved KIF text.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {

    @Test
    public void moveLabelOpensTheMoveListAndAPickJumps() throws Exception {
        start(SAMPLE);
        tap(400, LABEL_Y);
        // The move list runs as its own activity started for a result. The test builds it from the
        // same intent and passes its result back through receiveResult.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        KifuListView list = Robolectric.buildActivity(KifuListView.class, intent).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.kifu_list_view);
        assertEquals(26, lv.getCount());                // start position and 25 moves
        String row3 = (String) lv.getItemAtPosition(3);
        // Each row holds the move number, the side mark and the move, then the move's time and the
        // running total.
        assertTrue(row3, row3.startsWith("  3 ▲６八銀　 00:03 / 00:00:04"));
        // Picking row 5 must leave the board at move 5 once the result is received.
        lv.performItemClick(null, 5, 5);
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        assertEquals(5, a.kifu.move_no);
        assertEquals(0x81, a.cbd.board[66]);
    }

    @Test
    public void nameLabelOpensGameInfoAndEditsGoIntoTheRecord() throws Exception {
        start(SAMPLE);
        tap(100, LABEL_Y);
        type(R.id.edit_sente_name, "Carol");
        // An empty 棋戦 drops that line from the saved text.
        type(R.id.edit_kisen, "");
        ok();
        assertEquals("Carol", a.kifu.sente_name);
        String kif = a.save.MakeKifuStr().toString();
        assertTrue(kif.contains("先手：Carol\n"));
        assertTrue(!kif.contains("棋戦"));
    }

    @Test
    public void commentDialogEditsTheMovesComment() throws Exception {
        start(SAMPLE);
        click(R.id.button_next);
        click(R.id.button_next);
        click(R.id.button_comment);
        // A two-line comment attaches to move 2 and is saved as one * line per text line under
        // that move.
        type(R.id.edit_comment, "新しい\nコメント");
        ok();
        assertEquals("新しい\nコメント", ((TextView) a.findViewById(R.id.textview_comment)).getText().toString());
        assertTrue(a.save.MakeKifuStr().toString().contains("８四歩(83)   ( 0:02/00:00:02)\n*新しい\n*コメント\n"));
    }

    @Test
    public void upwardFlingOpensTheMenuWithItsJobs() throws Exception {
        start(null);
        // An upward fling near the centre opens the menu, whose item order is checked as one
        // string.
        fling(240, 500, 245, 200);
        ListView list = dialog().getListView();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add((String) list.getItemAtPosition(i));
        }
        assertEquals("[Move list, Game information, Comment, Play, Save, Load, Copy to clipboard, Link Dropbox, "
                + "Load from URL, Preferences, Help]", items.toString());
        // Item 0, Move list, starts KifuListView.
        pick(0);
        assertEquals(KifuListView.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flingOnTheLowerBoardOpensKansenAndAPickMovesTheBoard() throws Exception {
        start(SAMPLE);
        // After jump(2), row 2 is the current move and is drawn in the marking colour.
        a.boardView.jump(2);
        // A near-horizontal fling low on the board opens the list inside the main activity, not in
        // a new one.
        fling(100, 500, 400, 505);
        ListView list = (ListView) a.findViewById(R.id.list_view);
        assertEquals(26, list.getCount());
        TextView row = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.move);
        assertEquals(Color.rgb(0x1e, 0x90, 0xff), row.getCurrentTextColor());     // current move marked
        listClick(list, 1);
        assertEquals(1, a.kifu.move_no);
        assertEquals("初手の感想", ((TextView) a.findViewById(R.id.textview_comment)).getText().toString());
        // Back closes the list, and the board view must be in its frame and attached again.
        a.onBackPressed();
        assertEquals(a.boardView.getParent(), a.findViewById(R.id.frameLayout1));
        assertTrue(a.boardView.isAttachedToWindow());
    }
}
