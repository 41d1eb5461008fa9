/*
 * Base for Robolectric tests that start KifuActivity in a 480x800 mdpi configuration and drive it
 * through simulated touches, view clicks, dialog items and menu choices. Most acting helpers then
 * run the main looper's queued tasks, so posted work has finished before the test checks state;
 * waitFor polls for work that ends later. Touch coordinates assume the unflipped 480 board layout.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts KifuActivity on the 480-pixel layout and works it as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public abstract class AppTestBase {
    static final String SAMPLE = resource("sample.kif");
    static final int LABEL_Y = 660;   // the name / move label row of the 480 layout

    KifuActivity a;

    static String resource(String name) {
        InputStream in = AppTestBase.class.getClassLoader().getResourceAsStream(name);
        // The \A delimiter makes the whole stream one token; an empty resource throws
        // NoSuchElementException.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Starts the app, with record (if not null) as the auto-saved record of the last run. */
    KifuActivity start(String record) throws Exception {
        if (record != null) {
            // The file is written before the activity is built, so it is already in place at
            // start-up.
            write(RuntimeEnvironment.getApplication().getFileStreamPath("auto_save.kif"), record, "UTF-8");
        }
        // setup() takes the activity through its start-up lifecycle before the looper is idled.
        a = Robolectric.buildActivity(KifuActivity.class).setup().get();
        idle();
        return a;
    }

    static void write(File f, String text, String charset) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(charset));
        out.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, running the looper each
        // time, then fails if the condition is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void touch(int action, long down, long at, float x, float y) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; all events
        // of one gesture share the same down time.
        a.boardView.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, x, y);
        // The up event comes 50 ms after the down, at the same point.
        touch(MotionEvent.ACTION_UP, t, t + 50, x, y);
        idle();
    }

    void longPress(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, x, y);
        // Advancing the looper clock 800 ms while the finger is down lets a long-press timeout
        // posted on the down fire before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        touch(MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), x, y);
        idle();
    }

    void fling(float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, x1, y1);
        // One move event halfway between the two points, then the up at 100 ms.
        touch(MotionEvent.ACTION_MOVE, t, t + 50, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_UP, t, t + 100, x2, y2);
        idle();
    }

    /** Taps square x*10+y of the unflipped 480 board. */
    void tapSq(int sq) {
        // Columns are 51 px wide from x = 10 with file 9 leftmost, rows 53 px from y = 102, and
        // +25/+26 aim at the centre: square 77 gives x = 10 + 2*51 + 25 = 137, y = 102 + 6*53 + 26
        // = 446.
        tap(10 + (9 - sq / 10) * 51 + 25, 102 + (sq % 10 - 1) * 53 + 26);
    }

    void move(int from, int to) {
        tapSq(from);
        tapSq(to);
    }

    /** Taps sente's piece of kind k in the hand under the board. */
    void tapHand(int k) {
        // Kinds run right to left, 67 px apart, from kind 7 at x = 30 to kind 1 at x = 432.
        tap(10 + (7 - k) * 67 + 20, 620);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        // Always the latest dialog shown, so helpers act on whichever dialog opened last.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Only sets the text in the latest dialog; a following ok() submits it.
     */
    static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /** Opens the menu and picks the item with that string. */
    void menu(int item) {
        // Items are matched by their visible string, so a missing item fails with an
        // AssertionError instead of clicking a wrong position.
        a.showMenuDialog();
        idle();
        ListView list = dialog().getListView();
        String name = a.getString(item);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                pick(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    static void listClick(ListView list, int position) {
        // performItemClick needs a view, so a fresh one is taken from the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void listLongClick(ListView list, int position) {
        // The listener is called directly with a null view, so it must not use the view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }
}
