/*
 * Main screen that shows a board view, a comment line and a swappable button bar, and routes
 * buttons and menu items to replay, play, saving, loading and Dropbox actions. The boards cbd and
 * start, the KifuData and the Save are created once in onCreate and shared with BoardView and
 * Save, so every path reads and changes the same record. Loads from app or SD files, Dropbox
 * downloads and URLs all end in loadKifuText, which parses into kifu and start and then rewinds to
 * the first position. Button bars are rebuilt by inflating a layout into buttonBar, so listeners
 * are attached again after each swap.
 */
package com.evrodor.kifu.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 起動アクティビティ: 盤面と再生・対局のボタン、各ダイアログ
 */
public class KifuActivity extends Activity implements FileListDialog.onFileListDialogListener,
        DropboxListDialog.onDropboxListDialogListener {

    /**
     * Request code for the move list activity, checked again in onActivityResult.
     */
    private static final int REQUEST_KIFU_LIST = 1;

    // BoardView が参照する画面の情報
    public int display_width, display_height;
    /**
     * The width bands do not overlap, so at most one of these five flags is true. A 1080-pixel
     * width sets only fhd_flg, and widths below 720 set none.
     */
    public boolean w1440_flg, w1200_flg, fhd_flg, w800_flg, xhdpi_flg;
    public boolean aquos_flg, is03_flg, nexus7_flg, nexus7_2013_flg, tablet2_flg, ZenPadS8_flg;
    public String Language;
    public boolean bunki_flg;       // 分岐対局の設定
    public boolean bunki_show_flg;  // 分岐ボタン表示中

    /**
     * start receives the starting position from read_kifu. Both boards are passed by reference to
     * Save and BoardView, so they are changed in place and never replaced.
     */
    Board cbd, start;
    KifuData kifu;
    Save save;
    BoardView boardView;
    private View mainView;
    private TextView commentView;
    private LinearLayout buttonBar, bunkiBar;

    private String file_path;       // 読み込んだ棋譜ファイルのパス（上書き保存用）
    /**
     * Chooses SD storage or app storage for the file list, for listed_file and for deletion. The
     * list dialog's checkbox callback updates it.
     */
    private boolean load_sd;
    private int sort_option;
    private UrlHistory urlHistory = new UrlHistory();
    /**
     * Built in onCreate. The menu entries and the save dialog's Dropbox checkbox depend on whether
     * its session is linked.
     */
    DropboxAPI<AndroidAuthSession> mApi;

    /**
     * The bug-report preference defaults to true, so ErrorReporter is set up unless the user
     * turned it off. cbd, start, kifu and save must exist before BoardView, which receives them.
     * The auto-save restore passes message false, so a record that fails to parse gives no toast
     * and is not saved again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(getString(R.string.pref_bug_report_checkbox), true)) {
            ErrorReporter.setup(this);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        display_width = dm.widthPixels;
        display_height = dm.heightPixels;
        w1440_flg = display_width >= 1440;
        w1200_flg = display_width >= 1200 && display_width < 1440;
        fhd_flg = display_width >= 1080 && display_width < 1200;
        w800_flg = display_width >= 800 && display_width < 1080;
        xhdpi_flg = display_width >= 720 && display_width < 800;
        is03_flg = Build.MODEL.equals("IS03");
        aquos_flg = Build.MODEL.startsWith("SH-");
        nexus7_flg = Build.MODEL.equals("Nexus 7");
        // True only when the model check and the 1200–1439 pixel band both hold.
        nexus7_2013_flg = nexus7_flg && w1200_flg;
        ZenPadS8_flg = Build.MODEL.equals("P01MA");
        Language = Locale.getDefault().getLanguage();

        cbd = new Board();
        start = new Board();
        kifu = new KifuData();
        save = new Save(this, kifu, cbd, start);

        mainView = LayoutInflater.from(this).inflate(R.layout.main, null);
        setContentView(mainView);
        boardView = new BoardView(this, this, kifu, cbd, start, save);
        ((FrameLayout) findViewById(R.id.frameLayout1)).addView(boardView);
        commentView = (TextView) findViewById(R.id.textview_comment);
        buttonBar = (LinearLayout) findViewById(R.id.linearLayout1);
        bunkiBar = (LinearLayout) findViewById(R.id.linearLayout2);

        // 前回の棋譜を復元する
        File auto = getFileStreamPath("auto_save.kif");
        if (auto.exists()) {
            loadKifuText(readFile(auto), null, false);
        }
        makeReplayButtons();
        mainteReplayButtons();
        showComment();

        // Dropbox の Session（スタンドイン）
        mApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(new AppKeyPair("", ""), AccessType.APP_FOLDER));

        ErrorReporter.bugreport(this);
    }

    /**
     * Reads the preferences again on every return, so changes made in Pref take effect here. The
     * speed is (stored value, default 7, plus SPEED_MIN) times SPEED_MULTI. Authentication started
     * from the menu returns to this activity, and it is completed here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boardView.replay_speed = (prefs.getInt("pref_speed_seekbar", 7) + SeekBarPreference.SPEED_MIN) * SeekBarPreference.SPEED_MULTI;
        bunki_flg = prefs.getBoolean("pref_branch_checkbox", false);
        boardView.loadKomaImage();
        boardView.invalidate();

        AndroidAuthSession session = mApi.getSession();
        if (session.authenticationSuccessful()) {
            session.finishAuthentication();
        }
    }

    public void autoSave() {
        save.autoSave();
    }

    // ---------------- 再生 ----------------

    public void replay_next() {
        boardView.replay_next();
    }

    public void replay_back() {
        boardView.replay_back();
    }

    /**
     * The repeat direction is 1 for forward, -1 for back and 0 for stop. While repeating, the bar
     * holds only the pause button.
     */
    public void replay_go_repeat() {
        boardView.SetRepeat(1);
        makeMovingButtons();
    }

    public void replay_bak_repeat() {
        boardView.SetRepeat(-1);
        makeMovingButtons();
    }

    /**
     * makeReplayButtons builds a fresh bar, and mainteReplayButtons then sets which buttons are
     * enabled for the current move.
     */
    public void replay_stop() {
        boardView.SetRepeat(0);
        makeReplayButtons();
        mainteReplayButtons();
    }

    /**
     * Removes the old bar first. inflate with attach true returns buttonBar itself, so
     * findViewById on the result searches the new bar.
     */
    private View setBar(int layout) {
        buttonBar.removeAllViews();
        return LayoutInflater.from(this).inflate(layout, buttonBar, true);
    }

    private void makeMovingButtons() {
        setBar(R.layout.layout_moving).findViewById(R.id.button_replay_pause).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                replay_stop();
            }
        });
    }

    /**
     * One listener serves all ten buttons. Navigation ids fall through to showComment so the
     * comment follows the new position, while play and the shared flip, comment and menu ids
     * return early.
     */
    public void makeReplayButtons() {
        View bar = setBar(R.layout.layout_replay);
        View.OnClickListener l = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.button_replay_top) {
                    boardView.replay_top();
                } else if (id == R.id.button_back) {
                    boardView.replay_back();
                } else if (id == R.id.button_backr) {
                    replay_bak_repeat();
                } else if (id == R.id.button_nextr) {
                    replay_go_repeat();
                } else if (id == R.id.button_next) {
                    boardView.replay_next();
                } else if (id == R.id.button_replay_end) {
                    boardView.replay_last();
                } else if (id == R.id.button_play) {
                    showStartDialog();
                    return;
                } else {
                    commonButton(id);
                    return;
                }
                showComment();
            }
        };
        // Every id listed must exist in layout_replay. A missing id makes findViewById return null
        // and this call throw.
        for (int id : new int[] { R.id.button_replay_top, R.id.button_back, R.id.button_backr, R.id.button_nextr,
                R.id.button_next, R.id.button_replay_end, R.id.button_play, R.id.button_flip, R.id.button_comment,
                R.id.button_menu }) {
            bar.findViewById(id).setOnClickListener(l);
        }
    }

    /**
     * Handles the ids that both the replay bar and the play bar contain; any other id does
     * nothing.
     */
    private void commonButton(int id) {
        if (id == R.id.button_flip) {
            flip();
        } else if (id == R.id.button_comment) {
            commentDialog();
        } else if (id == R.id.button_menu) {
            showMenuDialog();
        }
    }

    /**
     * Returns quietly when the id is not in the current bar, for example replay ids while the play
     * bar is shown. A disabled button also gets the separate disabled image.
     */
    private void mainteButton(int id, boolean enabled, int image, int disabled_image) {
        ImageButton b = (ImageButton) buttonBar.findViewById(id);
        if (b == null) {
            return;
        }
        b.setEnabled(enabled);
        b.setImageResource(enabled ? image : disabled_image);
    }

    /**
     * Going back is allowed whenever move_no is above 0; at move 0, top, back and repeat-back are
     * disabled.
     */
    public void mainteReplayButtons() {
        boolean back = kifu.move_no > 0;
        boolean next = kifu.can_susumeru();
        mainteButton(R.id.button_replay_top, back, R.drawable.top, R.drawable.wtop);
        mainteButton(R.id.button_back, back, R.drawable.back, R.drawable.wback);
        mainteButton(R.id.button_backr, back, R.drawable.backr, R.drawable.wbackr);
        mainteButton(R.id.button_nextr, next, R.drawable.nextr, R.drawable.wnextr);
        mainteButton(R.id.button_next, next, R.drawable.next, R.drawable.wnext);
        mainteButton(R.id.button_replay_end, next, R.drawable.last, R.drawable.wlast);
    }

    /**
     * Clears the bar first so repeated calls do not stack rows. It then adds one button per
     * alternative following the current node, walking the next node and then its branch chain. mov
     * is final, so each listener plays its own move in replay mode and then refreshes buttons and
     * comment.
     */
    public void showBunkiButtons() {
        bunki_show_flg = true;
        bunkiBar.removeAllViews();
        LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_bunki, bunkiBar, true)
                .findViewById(R.id.LinearLayout01);
        for (Kifup kp = kifu.get_current_p().next; kp != null; kp = kp.branch) {
            final Move mov = kifu.kp_to_move(kp);
            Button b = new Button(this);
            b.setText(kifu.mov_strm_kp(2, 1, kp, 0));
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideBunkiButtons();
                    boardView.ExecMove(BoardView.ExeMode.EXE_MODE_REPLAY, mov, 1);
                    boardView.invalidate();
                    mainteReplayButtons();
                    showComment();
                }
            });
            row.addView(b);
        }
        bunkiBar.setVisibility(View.VISIBLE);
    }

    public void hideBunkiButtons() {
        bunki_show_flg = false;
        bunkiBar.setVisibility(View.GONE);
    }

    /**
     * The orientation is kept only in the preference. commit writes it synchronously before
     * invalidate requests the redraw.
     */
    public void flip() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getString(R.string.pref_frip_checkbox);
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).commit();
        boardView.invalidate();
    }

    /**
     * A null comment is shown as empty text.
     */
    public void showComment() {
        String comment = kifu.get_comment(kifu.move_no);
        commentView.setText(comment == null ? "" : comment);
    }

    // ---------------- ダイアログ ----------------

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Picks Japanese only when the language read in onCreate is "ja"; every other language gets
     * English.
     */
    private String msg(String ja, String en) {
        return Language.equals("ja") ? ja : en;
    }

    /**
     * The No button has no listener, so only Yes runs the action.
     */
    private void confirm(int title, int message, DialogInterface.OnClickListener yes) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(R.drawable.icon)
                .setPositiveButton(R.string.dialog_yes, yes).setNegativeButton(R.string.dialog_no, null).show();
    }

    private void alert(int title) {
        new AlertDialog.Builder(this).setTitle(title).setIcon(R.drawable.icon)
                .setPositiveButton("OK", null).show();
    }

    public void showKifuStoreError() {
        alert(R.string.dialog_kifu_store_error_title);
    }

    public void showKifuOver() {
        alert(R.string.dialog_move_over_title);
    }

    public void showPerpetual() {
        alert(R.string.dialog_perpetual_title);
    }

    /**
     * The whole KifuData travels in the intent as an extra. The list sends the chosen index back
     * as ResultValue.
     */
    public void showKifuListDialog() {
        Intent intent = new Intent(this, KifuListView.class);
        intent.putExtra("KifuData", kifu);
        startActivityForResult(intent, REQUEST_KIFU_LIST);
    }

    /**
     * Only RESULT_OK from the list moves the board. A cancelled list keeps the position, and a
     * missing extra jumps to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_KIFU_LIST && resultCode == RESULT_OK) {
            boardView.jump(data.getIntExtra("ResultValue", 0));
            showComment();
        }
    }

    private static String text(View v, int id) {
        return ((EditText) v.findViewById(id)).getText().toString();
    }

    private static void setText(View v, int id, String s) {
        ((EditText) v.findViewById(id)).setText(s);
    }

    /**
     * Maps an empty field to null so optional header values are stored as absent.
     */
    private static String orNull(String s) {
        return s.length() == 0 ? null : s;
    }

    /**
     * Returns the dialog unshown; the caller shows it. Player names keep empty strings, while
     * date, end date, event and time limit become null when empty. OK saves the record through
     * autoSave.
     */
    public Dialog gameInfoDialog() {
        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_game_info, null);
        setText(v, R.id.edit_sente_name, kifu.sente_name);
        setText(v, R.id.edit_gote_name, kifu.gote_name);
        setText(v, R.id.edit_date, kifu.date);
        setText(v, R.id.edit_end_date, kifu.end_date);
        setText(v, R.id.edit_kisen, kifu.kisen);
        setText(v, R.id.edit_time_limit, kifu.motijikan);
        return new AlertDialog.Builder(this).setTitle(R.string.dialog_game_info_title).setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        kifu.sente_name = text(v, R.id.edit_sente_name);
                        kifu.gote_name = text(v, R.id.edit_gote_name);
                        kifu.date = orNull(text(v, R.id.edit_date));
                        kifu.end_date = orNull(text(v, R.id.edit_end_date));
                        kifu.kisen = orNull(text(v, R.id.edit_kisen));
                        kifu.motijikan = orNull(text(v, R.id.edit_time_limit));
                        autoSave();
                        boardView.invalidate();
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).create();
    }

    /**
     * Edits the comment of the current node; an empty text removes it by storing null.
     */
    private void commentDialog() {
        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_comment, null);
        setText(v, R.id.edit_comment, kifu.get_comment(kifu.move_no));
        new AlertDialog.Builder(this).setTitle(R.string.menu_comment).setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        kifu.get_current_p().comment = orNull(text(v, R.id.edit_comment));
                        autoSave();
                        showComment();
                        boardView.invalidate();
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).show();
    }

    /**
     * The list is built on every call so the Dropbox entries match the current link state. items
     * holds string ids, and the clicked position indexes back into it, so labels and actions stay
     * aligned.
     */
    public void showMenuDialog() {
        final List<Integer> items = new ArrayList<Integer>();
        for (int id : new int[] { R.string.menu_game_record, R.string.menu_game_info, R.string.menu_comment,
                R.string.button_play, R.string.menu_save, R.string.menu_load, R.string.menu_to_clipboard }) {
            items.add(id);
        }
        if (mApi.getSession().isLinked()) {
            items.add(R.string.menu_dropbox_load);
            items.add(R.string.menu_dropbox_unlink);
        } else {
            items.add(R.string.menu_dropbox_link);
        }
        items.add(R.string.menu_web);
        items.add(R.string.menu_pref);
        items.add(R.string.menu_help);
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(items.get(i));
        }
        new AlertDialog.Builder(this).setTitle(R.string.dialog_menu_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        menuSelected(items.get(which));
                    }
                }).show();
    }

    /**
     * Dispatches on the string id of the chosen label. The Dropbox list starts at the root folder
     * "/". Unlinking changes the menu the next time it is opened.
     */
    private void menuSelected(int item) {
        if (item == R.string.menu_game_record) {
            showKifuListDialog();
        } else if (item == R.string.menu_game_info) {
            gameInfoDialog().show();
        } else if (item == R.string.menu_comment) {
            commentDialog();
        } else if (item == R.string.button_play) {
            showStartDialog();
        } else if (item == R.string.menu_save) {
            saveDialog();
        } else if (item == R.string.menu_load) {
            new_file_list_dialog();
        } else if (item == R.string.menu_to_clipboard) {
            save.toClipboard(this);
        } else if (item == R.string.menu_dropbox_load) {
            DropboxListDialog dlg = new DropboxListDialog(this, mApi);
            dlg.setOnDropboxListDialogListener(this);
            dlg.show("/");
        } else if (item == R.string.menu_dropbox_link) {
            mApi.getSession().startAuthentication(this);
        } else if (item == R.string.menu_dropbox_unlink) {
            mApi.getSession().unlink();
        } else if (item == R.string.menu_web) {
            urlDialog();
        } else if (item == R.string.menu_pref) {
            startActivity(new Intent(this, Pref.class));
        } else if (item == R.string.menu_help) {
            startActivity(new Intent(this, HelpView.class));
        }
    }

    /** 設定画面 */
    public static class Pref extends PreferenceActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    // ---------------- 観戦画面 ----------------

    public void toKansenAnim() {
        // Replaces the content view with a move list. The first row is the start position and row
        // i is move i, so a list position equals the move number passed to jump. Rows are added
        // while get_kifup_n returns a node. mainView is detached, which onBackPressed uses to
        // return.
        View v = LayoutInflater.from(this).inflate(R.layout.layout_kansen, null);
        final TextView comment = (TextView) v.findViewById(R.id.textview_comment);
        final ListView list = (ListView) v.findViewById(R.id.list_view);
        List<MoveListBindData> data = new ArrayList<MoveListBindData>();
        data.add(new MoveListBindData(msg("開始局面", "Start")));
        for (int i = 1; kifu.get_kifup_n(i) != null; i++) {
            data.add(new MoveListBindData(String.format("%3d ", i) + kifu.mov_strm(2, 1, i, 0)));
        }
        list.setAdapter(new MoveListAdapter(this, data, kifu));
        list.setSelection(kifu.move_no);
        comment.setText(kifu.get_comment(kifu.move_no));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boardView.jump(position);
                comment.setText(kifu.get_comment(kifu.move_no));
                ((MoveListAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        });
        setContentView(v);
        v.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
    }

    @Override
    public void onBackPressed() {
        // While the move list is shown, mainView has no parent, so Back reattaches the board
        // screen instead of leaving.
        if (mainView.getParent() == null) {   // 観戦画面から盤面に戻る
            setContentView(mainView);
            showComment();
            return;
        }
        super.onBackPressed();
    }

    // ---------------- 対局 ----------------

    private void showStartDialog() {
        // Item 0 plays on from the current position, as a branch when the branch setting is on.
        // Item 1 rewinds first. gameStart receives true only for item 0.
        String[] items = { bunki_flg ? msg("現局面から分岐対局", "Play a variation from this position")
                : msg("現局面から対局", "Play from this position"), msg("新規対局", "New game") };
        new AlertDialog.Builder(this).setTitle(R.string.button_play)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hideBunkiButtons();
                        if (which == 1) {
                            boardView.replay_top();    // 新規対局は開始局面から
                        }
                        boardView.gameStart(which == 0);
                        makePlayButtons();
                    }
                }).show();
    }

    /**
     * Swaps in the play bar. The replay buttons are not maintained again until PlayEnd rebuilds
     * them.
     */
    private void makePlayButtons() {
        View bar = setBar(R.layout.layout_play);
        View.OnClickListener l = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.button_undo) {
                    boardView.Modosu();
                } else if (v.getId() == R.id.button_play_end) {
                    endDialog();
                } else {
                    commonButton(v.getId());
                }
            }
        };
        for (int id : new int[] { R.id.button_undo, R.id.button_play_end, R.id.button_flip, R.id.button_comment,
                R.id.button_menu }) {
            bar.findViewById(id).setOnClickListener(l);
        }
    }

    /**
     * Both label arrays keep the same order, so which picks the same ending in either language.
     * Every choice ends in PlayEnd, which restores the replay bar.
     */
    private void endDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.button_play_end)
                .setItems(Language.equals("ja") ? new String[] { "投了", "中断", "持将棋", "反則負け", "時間切れ" }
                        : new String[] { "Resign", "Interrupt", "Jishogi", "Foul", "Time up" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            boardView.toryo();
                        } else if (which == 1) {
                            boardView.chudan();
                        } else if (which == 2) {
                            boardView.jishogi();
                        } else if (which == 3) {
                            boardView.hansoku();
                        } else {
                            boardView.timeup();
                        }
                        PlayEnd();
                    }
                }).show();
    }

    public void PlayEnd() {
        makeReplayButtons();
        mainteReplayButtons();
        showComment();
        boardView.invalidate();
    }

    // ---------------- 保存・読み込み ----------------

    private File sd_dir() {
        // SD files are saved and listed directly in the external storage root, without a
        // subfolder.
        return Environment.getExternalStorageDirectory();
    }

    /**
     * An empty name closes the dialog without saving. A name without .kif, .ki2 or .kifu gets .kif
     * added, so "game" becomes "game.kif". An existing file asks for confirmation first. The
     * overwrite button saves to file_path, the last local file loaded, and is disabled when there
     * is none.
     */
    private void saveDialog() {
        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_save, null);
        final CheckBox dropbox = (CheckBox) v.findViewById(R.id.checkBoxDropbox);
        dropbox.setVisibility(mApi.getSession().isLinked() ? View.VISIBLE : View.GONE);
        setText(v, R.id.editTextOver, file_path);
        final Dialog dlg = new AlertDialog.Builder(this).setTitle(R.string.save_dialog_title).setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = text(v, R.id.file_name_edit).trim();
                        if (name.length() == 0) {
                            return;
                        }
                        if (!name.endsWith(".kif") && !name.endsWith(".ki2") && !name.endsWith(".kifu")) {
                            name += ".kif";
                        }
                        final boolean sd = ((CheckBox) v.findViewById(R.id.checkBoxSD)).isChecked();
                        final File file = sd ? new File(sd_dir(), name) : getFileStreamPath(name);
                        final String f = name;
                        final boolean upload = dropbox.isChecked();
                        if (file.exists()) {
                            confirm(R.string.dialog_over_write_title, R.string.dialog_over_write_message,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int w) {
                                            saveFile(f, sd, file, upload);
                                        }
                                    });
                        } else {
                            saveFile(f, sd, file, upload);
                        }
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).create();
        v.findViewById(R.id.button_over).setEnabled(file_path != null);
        v.findViewById(R.id.button_over).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                dlg.dismiss();
                savedMessage(save.save_full_path(file_path));
            }
        });
        dlg.show();
    }

    private void savedMessage(int r) {
        toast(r == 0 ? msg("保存しました。", "Saved.") : msg("保存できません。", "Can not save."));
    }

    /**
     * Uploads to the Dropbox root under the same name, passing the local File, only after the
     * local save returned 0.
     */
    private void saveFile(String name, boolean sd, File file, boolean upload) {
        int r = save.save(name, sd);
        savedMessage(r);
        if (r == 0 && upload) {
            new UploadDropbox(this, mApi, "/" + name, file).execute();
        }
    }

    /**
     * Lists SD or app storage according to load_sd. Toggling the checkbox reopens the dialog
     * through onClickFileListCheck with the new settings.
     */
    private void new_file_list_dialog() {
        FileListDialog dlg = new FileListDialog(this);
        dlg.setOnFileListDialogListener(this);
        String dir = load_sd ? sd_dir().getPath() : getFilesDir().getPath();
        dlg.show(dir, getString(R.string.dialog_load_title), load_sd, sort_option);
    }

    private File listed_file(String file_name) {
        return load_sd ? new File(sd_dir(), file_name) : getFileStreamPath(file_name);
    }

    @Override
    public void onClickFileList(String file_name) {
        // A null name means no file was chosen. The full path is kept as file_path so later
        // overwrite saves go back to this file.
        if (file_name == null) {
            return;
        }
        File f = listed_file(file_name);
        loadKifuText(readFile(f), f.getPath(), true);
    }

    @Override
    public void onClickFileListCheck(boolean is_check, int option) {
        load_sd = is_check;
        sort_option = option;
        new_file_list_dialog();
    }

    @Override
    public void onLongClickFileList(final String file_name) {
        // Deletes from the storage that load_sd currently selects, which is the same storage the
        // list was built from.
        confirm(R.string.dialog_delete_title, R.string.dialog_delete_message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listed_file(file_name).delete();
            }
        });
    }

    @Override
    public void onClickDropboxList(String file_name) {
        // A null name means the Dropbox listing failed, so only a toast is shown.
        if (file_name == null) {
            toast(getString(R.string.message_can_not_get_files));
            return;
        }
        new DownloadDropboxFile(this, mApi, file_name, this).execute();
    }

    @Override
    public void onLongClickDropboxList(final String file_name) {
        // The delete call runs inside the click handler, and a DropboxException is reported by its
        // message.
        confirm(R.string.dialog_delete_title, R.string.dialog_delete_message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mApi.delete(file_name);
                } catch (DropboxException e) {
                    toast(e.getMessage());
                }
            }
        });
    }

    public void loadDownloadedFile(String cachePath, String dropboxPath) {
        // The Dropbox path supplies the name for choosing the character set. file_path becomes
        // null, so overwrite stays disabled for downloads.
        loadKifuText(decode(readBytes(new File(cachePath)), dropboxPath), null, true);
    }

    /**
     * Reads in 4096-byte chunks until read returns 0 or -1, then closes the stream. An exception
     * during reading skips the close and propagates.
     */
    private static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Any failure, such as a missing file, yields an empty array and only a debug log.
     */
    private static byte[] readBytes(File f) {
        try {
            return readBytes(new FileInputStream(f));
        } catch (Exception e) {
            Log.d("K", "readBytes " + e);
            return new byte[0];
        }
    }

    private String readFile(File f) {
        return decode(readBytes(f), f.getName());
    }

    /**
     * .kifu は UTF-8、それ以外は UTF-8 として正しければ UTF-8（既定の文字コードで保存したもの）、
     * そうでなければ Shift_JIS として読む
     */
    static String decode(byte[] data, String name) {
        // newDecoder reports malformed input by default, so its decode throws on invalid UTF-8 and
        // the Shift_JIS branch runs. new String with a Charset never throws and replaces bad bytes
        // instead. For URLs the URL string serves as the name, so a URL ending in .kifu is read as
        // UTF-8.
        Charset utf8 = Charset.forName("UTF-8");
        if (name.toLowerCase().endsWith(".kifu")) {
            return new String(data, utf8);
        }
        try {
            return utf8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (Exception e) {
            return new String(data, Charset.forName("Shift_JIS"));
        }
    }

    /**
     * 棋譜を読み込んで開始局面を表示する。棋譜でなければ今の棋譜のまま。
     */
    private boolean loadKifuText(String text, String path, boolean message) {
        // message controls both the failure toast and autoSave, so the startup restore neither
        // complains nor writes itself back. A null path disables the overwrite button in the save
        // dialog.
        if (kifu.read_kifu(text, start) != 0) {
            if (message) {
                toast(msg("棋譜が読み込めません。", "No record found."));
            }
            return false;
        }
        file_path = path;
        if (message) {
            autoSave();     // 再起動で読み込んだ棋譜に戻る
        }
        hideBunkiButtons();
        boardView.replay_top();
        showComment();
        return true;
    }

    // ---------------- URL ----------------

    private void urlDialog() {
        // Reloads the history every time the dialog opens. Tapping an entry dismisses the dialog
        // and loads it. A long press deletes after confirmation, saves the history, and sets a new
        // adapter with the updated list.
        urlHistory.load(this);
        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_url, null);
        final ListView list = (ListView) v.findViewById(R.id.url_list_view);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, urlHistory.get_list()));
        final Dialog dlg = new AlertDialog.Builder(this).setTitle(R.string.dialog_url_title).setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadUrl(text(v, R.id.url_edit).trim());
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dlg.dismiss();
                loadUrl((String) parent.getItemAtPosition(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                confirm(R.string.dialog_delete_title, R.string.dialog_delete_message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                urlHistory.delete(position);
                                urlHistory.save(KifuActivity.this);
                                list.setAdapter(new ArrayAdapter<String>(KifuActivity.this,
                                        android.R.layout.simple_list_item_1, urlHistory.get_list()));
                            }
                        });
                return true;
            }
        });
        dlg.show();
    }

    /**
     * The network read runs on a new thread, and the result goes back through runOnUiThread, where
     * the toast and views are used. A URL is added to the history only when its text parsed as a
     * record: the history is reloaded, the URL is registered, and the history is saved.
     */
    private void loadUrl(final String url) {
        new Thread(new Runnable() {
            public void run() {
                String text = null;
                try {
                    text = decode(readBytes(new URL(url).openStream()), url);
                } catch (Exception e) {
                    Log.d("K", "loadUrl " + e);
                }
                final String result = text;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result == null) {
                            toast(msg("URLから読み込めません。", "Can not read the URL."));
                        } else if (loadKifuText(result, null, true)) {
                            urlHistory.load(KifuActivity.this);
                            urlHistory.regist(url, 0);
                            urlHistory.save(KifuActivity.this);
                        }
                    }
                });
            }
        }).start();
    }
}
