/*
 * Checks saving and loading records in app storage and on external storage. It also covers the
 * sort orders of the load list, overwrite prompts, write failures, deletion and copying to the
 * clipboard. Records are compared through MakeKifuStr, whose text is what saving writes, and files
 * on external storage are read as Shift_JIS.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SaveLoadTest extends AppTestBase {

    /**
     * Saves the current record under name through the save dialog, and sd chooses external
     * storage.
     */
    void saveAs(String name, boolean sd) {
        menu(R.string.menu_save);
        type(R.id.file_name_edit, name);
        ((CheckBox) dialog().findViewById(R.id.checkBoxSD)).setChecked(sd);
        ok();
    }

    /**
     * File names of the list's entries, space separated and in list order.
     */
    static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            sb.append(((File) list.getItemAtPosition(i)).getName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void savedRecordsAreListedSortedAndLoadBack() throws Exception {
        start(SAMPLE);
        String kif = a.save.MakeKifuStr().toString();
        // b gets .kif appended, while a.kif keeps a single extension.
        saveAs("b", false);
        saveAs("a.kif", false);
        File b = a.getFileStreamPath("b.kif");
        // Moves b a minute ahead, so it is the newest by date even though c.kif is written later.
        assertTrue(b.setLastModified(b.lastModified() + 60000));
        saveAs("sd", true);
        File sd = new File(Environment.getExternalStorageDirectory(), "sd.kif");
        // The external copy is the record text encoded as Shift_JIS.
        assertEquals(kif, new String(Files.readAllBytes(sd.toPath()), "Shift_JIS"));

        start(null);                                    // a restart shows the last record
        assertEquals("Alice", a.kifu.sente_name);
        write(a.getFileStreamPath("c.kif"), "<html>no record</html>", "UTF-8");
        menu(R.string.menu_load);
        ListView list = (ListView) dialog().findViewById(R.id.list_view);
        // The default order is by name.
        assertEquals("a.kif b.kif c.kif", names(list));
        ((RadioGroup) dialog().findViewById(R.id.radioGroup)).check(R.id.radio1);
        idle();
        list = (ListView) dialog().findViewById(R.id.list_view);
        // radio1 lists the names in reverse.
        assertEquals("c.kif b.kif a.kif", names(list));
        ((RadioGroup) dialog().findViewById(R.id.radioGroup)).check(R.id.radio2);
        idle();
        list = (ListView) dialog().findViewById(R.id.list_view);
        // radio2 puts b.kif first, which matches newest first given its shifted time.
        assertEquals("b.kif", names(list).split(" ")[0]);
        // Picking c.kif reports that it holds no record and keeps the current record.
        listClick(list, java.util.Arrays.asList(names(list).split(" ")).indexOf("c.kif"));   // holds no record
        assertEquals("No record found.", ShadowToast.getTextOfLatestToast());
        assertEquals("Alice", a.kifu.sente_name);

        menu(R.string.menu_load);
        ((CheckBox) dialog().findViewById(R.id.checkBoxSD)).setChecked(true);
        idle();
        list = (ListView) dialog().findViewById(R.id.list_view);
        assertEquals("sd.kif", names(list));
        // The name is changed first, so a matching text proves the load replaced the record.
        a.kifu.sente_name = "nobody";
        listClick(list, 0);
        assertEquals(kif, a.save.MakeKifuStr().toString());
    }

    @Test
    public void overwriteAsksFirstAndSavesToTheLoadedPath() throws Exception {
        start(SAMPLE);
        saveAs("x", false);
        a.kifu.sente_name = "Dave";
        // The same name again asks before overwriting, and the file keeps the old name until OK.
        saveAs("x", false);
        assertEquals(a.getString(R.string.dialog_over_write_title), title());
        assertFalse(KifuActivity.decode(Files.readAllBytes(a.getFileStreamPath("x.kif").toPath()), "").contains("Dave"));
        ok();
        assertTrue(KifuActivity.decode(Files.readAllBytes(a.getFileStreamPath("x.kif").toPath()), "").contains("Dave"));

        menu(R.string.menu_load);
        // Loading remembers the path, and the save dialog then offers it for overwriting.
        listClick((ListView) dialog().findViewById(R.id.list_view), 0);
        a.kifu.sente_name = "Eve";
        menu(R.string.menu_save);
        assertEquals(a.getFileStreamPath("x.kif").getPath(), ((android.widget.EditText) dialog()
                .findViewById(R.id.editTextOver)).getText().toString());
        dialog().findViewById(R.id.button_over).performClick();
        idle();
        assertTrue(new String(Files.readAllBytes(a.getFileStreamPath("x.kif").toPath()), "Shift_JIS").contains("先手：Eve"));
    }

    @Test
    public void aFullDiskIsReportedAsNotSaved() throws Exception {
        start(SAMPLE);
        File full = new File(Environment.getExternalStorageDirectory(), "full.kif");
        Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());   // every write: no space
        // full.kif already exists as a link, so the save asks to overwrite first.
        saveAs("full", true);
        ok();                                           // overwrite
        assertEquals("Can not save.", ShadowToast.getTextOfLatestToast());

        // In the second case the remembered path of a loaded file is replaced by the link, so the
        // overwrite button's write fails too.
        saveAs("x", false);
        menu(R.string.menu_load);
        listClick((ListView) dialog().findViewById(R.id.list_view), 0);
        File x = a.getFileStreamPath("x.kif");
        assertTrue(x.delete());
        Files.createSymbolicLink(x.toPath(), new File("/dev/full").toPath());
        menu(R.string.menu_save);
        dialog().findViewById(R.id.button_over).performClick();
        idle();
        assertEquals("Can not save.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDeletesAfterAsking() throws Exception {
        start(SAMPLE);
        saveAs("del", false);
        menu(R.string.menu_load);
        // A long press asks first, and OK deletes the file.
        listLongClick((ListView) dialog().findViewById(R.id.list_view), 0);
        assertEquals(a.getString(R.string.dialog_delete_title), title());
        ok();
        assertFalse(a.getFileStreamPath("del.kif").exists());
    }

    @Test
    public void clipboardHoldsTheKifWithItsStartDiagram() throws Exception {
        // mate.kif starts from a set-up position, so the copied text holds the board diagram and
        // hand lines and equals MakeKifuStr.
        start(resource("mate.kif"));
        menu(R.string.menu_to_clipboard);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String kif = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(a.save.MakeKifuStr().toString(), kif);
        assertTrue(kif.contains("\n| ・ ・ ・ ・v飛 ・ ・ ・v玉|一\n") && kif.contains("\n先手の持駒：歩　\n"));
    }
}
