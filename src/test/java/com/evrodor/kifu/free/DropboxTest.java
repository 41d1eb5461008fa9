/*
 * Drives the Dropbox features end to end against a temporary local folder whose path is put in the
 * dropbox.folder system property, so files written there appear in the app's Dropbox list and
 * uploads land there. The first test links, opens a missing file, browses into a subfolder, loads
 * a record, uploads through the save dialog, deletes by long press and unlinks. The second checks
 * the failure toasts for a folder that vanished before it was opened and for a download after
 * unlinking.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

public class DropboxTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Waits until the dialog both holds the list view and is showing, because the listing is
     * filled in later. Callers fetch it again after each click so they get the list that is
     * showing at that moment.
     */
    ListView dropboxList() throws Exception {
        waitFor(() -> dialog().findViewById(R.id.list_view) != null && dialog().isShowing());
        return (ListView) dialog().findViewById(R.id.list_view);
    }

    @Test
    public void linkBrowseDownloadUploadDeleteUnlink() throws Exception {
        System.setProperty("dropbox.folder", folder.getRoot().getPath());
        // Both files are written in Shift_JIS, so the root holds one file and one folder.
        write(new File(folder.getRoot(), "sub/game.kif"), SAMPLE, "Shift_JIS");
        write(new File(folder.getRoot(), "old.kif"), SAMPLE, "Shift_JIS");
        start(null);
        menu(R.string.menu_dropbox_link);
        a.onClickDropboxList("/missing.kif");           // DownloadDropboxFile's error path
        waitFor(() -> "Path '/missing.kif' not found".equals(ShadowToast.getTextOfLatestToast()));

        menu(R.string.menu_dropbox_load);
        ListView list = dropboxList();
        // Two root entries, old.kif and the sub folder, which sits at entry 1 and shows as
        // "/sub/".
        assertEquals(2, list.getCount());
        assertEquals("/old.kif", ((DropboxListBindData) list.getItemAtPosition(0)).fileName);
        assertTrue(((DropboxListBindData) list.getItemAtPosition(1)).modified.length() > 0);
        listClick(list, 1);                             // "/sub/"
        list = dropboxList();
        assertEquals("/sub/game.kif", ((DropboxListBindData) list.getItemAtPosition(0)).fileName);
        listClick(list, 0);
        waitFor(() -> "Alice".equals(a.kifu.sente_name));

        menu(R.string.menu_save);
        type(R.id.file_name_edit, "up");
        ((CheckBox) dialog().findViewById(R.id.checkBoxDropbox)).setChecked(true);
        ok();
        // The save dialog with the Dropbox box checked writes the local up.kif and a copy in the
        // folder, and the two texts must match.
        File up = new File(folder.getRoot(), "up.kif");
        waitFor(() -> up.exists());
        assertEquals(new String(Files.readAllBytes(a.getFileStreamPath("up.kif").toPath()), "UTF-8"),
                new String(Files.readAllBytes(up.toPath()), "UTF-8"));

        menu(R.string.menu_dropbox_load);
        // Entry 0 is expected to be old.kif, which OK on the confirm dialog deletes from the
        // folder.
        listLongClick(dropboxList(), 0);
        ok();
        assertFalse(new File(folder.getRoot(), "old.kif").exists());

        // After unlinking, no item of the main menu may still offer loading from Dropbox.
        menu(R.string.menu_dropbox_unlink);
        a.showMenuDialog();
        ListView menu = dialog().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            assertFalse(((String) menu.getItemAtPosition(i)).contains("Load from Dropbox"));
        }
    }

    @Test
    public void listingAndDownloadFailuresAreShown() throws Exception {
        System.setProperty("dropbox.folder", folder.getRoot().getPath());
        folder.newFolder("sub");
        start(null);
        menu(R.string.menu_dropbox_link);
        menu(R.string.menu_dropbox_load);
        ListView list = dropboxList();
        // The folder is removed after the list was built, so opening it fails at the listing step.
        assertTrue(new File(folder.getRoot(), "sub").delete());   // gone before it is picked
        listClick(list, 0);
        waitFor(() -> a.getString(R.string.message_can_not_get_files).equals(ShadowToast.getTextOfLatestToast()));

        menu(R.string.menu_dropbox_unlink);
        // A download after unlinking reports the authentication error rather than a missing path.
        a.onClickDropboxList("/game.kif");
        waitFor(() -> "This app wasn't authenticated properly.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
