/*
 * Draws a shogi board view (board image, pieces, both hands, coordinates, last-move highlights and
 * the name, clock and move labels) and turns touches and gestures into piece selection, moves,
 * replay steps and dialogs. The constructor sets the layout fields once from the activity's device
 * flags, and every draw helper and its matching invalidate helper (DrawName and UpdateName,
 * DrawMoveText and UpdateMoveText, getSelectedRect and UpdateSquare) rebuilds rectangles from
 * those same fields. Play input is a two-step state machine: MODE_PLAY1 waits for a piece to pick,
 * MODE_PLAY2 waits for a destination, and ExecMove hands the finished move to kifu, applies it to
 * cbd and invalidates only the touched areas. In MODE_MAIN a 100 ms timer steps continuous replay
 * forward or back, and during play a 1 s timer drives the running clock. Both timers post their
 * work to Handlers created with the view, so board and kifu state are changed on that thread
 * rather than on the timer threads.
 */
package com.evrodor.kifu.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BoardView extends SurfaceView implements SurfaceHolder.Callback, Runnable, View.OnClickListener, MediaPlayer.OnCompletionListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Sizes both the SoundPool stream count and the mSounds slot array; onAttachedToWindow loads
     * only slots 0 to 2, and the play methods read only those three.
     */
    private static final int MAX_SOUND_COUNT = 5;
    private Bitmap image;
    private KifuActivity app;
    private Board cbd;
    private Board start;
    private KifuData kifu;
    private Context context;
    private SurfaceHolder holder;
    private Thread thread = null;

    /**
     * True draws the board rotated, with the other side at the bottom. onDraw reloads it from the
     * flip preference at the start of every draw, so a value set from outside lasts only until the
     * next repaint.
     */
    public boolean bdinv_flg;
    /**
     * Zero in sente or gote lets gameStart write a default player name into kifu, and Modosu takes
     * a move back only when both are zero.
     */
    private int gote;
    private int sente;
    private long last_move_time;
    /**
     * Set while Modosu runs so that a second call during it returns at once.
     */
    private int matta_flg;

    private SoundPool mSoundPool;
    private int[] mSounds = new int[MAX_SOUND_COUNT];

    public final static int MODE_MAIN = 0;
    /**
     * Side bit of piece and hand codes. Code below compares cbd.teban with piece & SENTE and
     * computes SENTE - cbd.teban, so teban holds either SENTE or GOTE and that subtraction gives
     * the other side.
     */
    final int SENTE = 0x80;
    final int GOTE = 0x00;
    /**
     * Piece kinds live in the low nibble of a board code. Hand codes keep only kinds 1 to 7 (mask
     * 7), and xy_to_sq compares the kind with GY when deciding what may be selected or covered.
     */
    final short FU = 1;
    final short KI = 5;
    final short HI = 7;
    final short GY = 8;

    /**
     * MODE_PLAY1 waits for the player to pick a piece and MODE_PLAY2 for its destination. The two
     * EDIT modes change the hit rules in xy_to_sq and show the editing label in DrawMoveText.
     */
    final int MODE_PLAY1 = 1;
    final int MODE_PLAY2 = 2;
    final int MODE_EDIT1 = 3;
    final int MODE_EDIT2 = 4;
    int mode = MODE_MAIN;

    /**
     * Filled across taps: ModePlay1Proc sets f and k, ModePlay2Proc sets t (with bit 0x80 for a
     * forced promotion), and exec_human_move refreshes k and c from the board just before
     * ExecMove.
     */
    Move human_move = new Move();
    /**
     * 1 after DragStart, reset to 0 by DragEnd and raised to 2 when the mode is still PLAY2 or
     * EDIT2 afterwards. Any nonzero value makes onTouchUp send the next tap to DragEnd instead of
     * the normal tap handling.
     */
    int drag_flg;
    int drag_f;
    int drag_k;

    /**
     * The defaults describe a 480-pixel-wide layout and the constructor overwrites them per
     * device. BD_ORG_X/Y is the top-left corner of the 9x9 grid and squares are SQ_SIZE pixels
     * apart. Worked default: square 91 (file 9, rank 1) is drawn at x = 10 + 0*51 + 1 = 11, y =
     * 102 + 0*53 + 1 = 103.
     */
    private float scale = 1;
    private int koma_size_x = 48;
    private int koma_size_y = 50;
    private int SQ_SIZE_X = koma_size_x + 3;
    private int SQ_SIZE_Y = koma_size_y + 3;
    private int BD_ORG_X = 10;
    private int BD_ORG_Y = 102;
    private int IMAGE_OFF = 0;
    private int EDGE_X = 10;
    private int EDGE_Y = 11;
    private int Y_GAP = 0;
    private int MOTI_TEXT = 16;
    private int MOTI_EDGE_Y = 6;
    private int NAME_LABEL_WIDTH = 280;
    private int MOVE_LABEL_X = 280 + 12;
    private int INFO_LABEL_WIDTH = 480 - MOVE_LABEL_X;
    private int INFO_LABEL_H = 30;

    private Bitmap image_sente, image_gote;

    /**
     * Null while the clock is stopped; startTimer schedules only when it is null and stopTimer
     * cancels it and nulls it again.
     */
    Timer mTimer = null;
    MyTimerTask timerTask = null;
    Handler mHandler = new Handler();
    /**
     * Seconds counted since the last fresh startTimer. DrawName shows it as the current thinking
     * time and adds it to the previous total.
     */
    private int timer_count;

    /**
     * Milliseconds between continuous replay steps; ReplayTimerTask turns it into a count of 100
     * ms ticks.
     */
    public int replay_speed;
    /**
     * Direction of continuous replay driven by ReplayTimerTask: above zero steps forward, below
     * zero steps back, zero stops.
     */
    public int renzoku_replay_go = 0;

    Timer rTimer = null;
    ReplayTimerTask rtimerTask = null;
    Handler rHandler = new Handler();
    private int replay_timer_count;

    /**
     * Indexed [set][code & 0x0f]. DrawPiece uses set 0 for pieces of the side drawn at the bottom
     * and set 1 for the side at the top, after the flip is applied.
     */
    private Bitmap[][] komaImage = new Bitmap[2][16];

    final int INFO_LABEL_MARGIN_Y = 2;
    private int gestureStartPointX;
    private int gestureStartPointY;
    private int touchX = 0;
    private int touchY = 0;
    private int touchAction = -999;
    /**
     * Largest movement in pixels, on each axis, between down and up that onTouchUp still treats as
     * a tap.
     */
    private final int TAP_WIDTH = 20;
    private GestureDetector gestureDetector;
    private final boolean DEBUG = true;
    private String Language;
    /**
     * Set by onLongPress once it starts continuous replay. Until the next down clears it,
     * onTouchEvent and onTouchUp ignore the rest of that gesture so lifting the finger does not
     * also step or pick.
     */
    private boolean longPressed;

    /**
     * Chooses ExecMove's path: PLAY stores the move through kifu.store_kifu and runs the clock,
     * the others step kifu with current_p_susumeru, and SILENT also skips invalidation and, when
     * mov_sound is 0, the piece sound.
     */
    enum ExeMode {
        EXE_MODE_PLAY, EXE_MODE_REPLAY, EXE_MODE_EDIT, EXE_MODE_SILENT
    };

    /**
     * Takes the activity for its device flags and callbacks, the shared current board cbd, the
     * starting position start and the record kifu. All four are used by reference and later
     * changed in place.
     */
    public BoardView(KifuActivity app, Context context, KifuData kifu, Board cbd, Board start, Save save) {

        super(context);

        if (DEBUG)
            Log.d("K", "--- BoardView BoardView");

        // With 100 ms ticks, 500 makes continuous replay step every fifth tick.
        replay_speed = 500;

        Language = Locale.getDefault().getLanguage();
        Log.d("K", "Language=" + Language);

        // The view is its own gesture listener; onTouchEvent offers each event to this detector
        // first.
        gestureDetector = new GestureDetector(this);

        this.app = app;
        this.cbd = cbd;
        this.start = start;
        this.kifu = kifu;
        this.context = context;

        this.setBackgroundColor(0xffffffff);

        Resources r = this.context.getResources();

        // Scale factor from the 480-pixel base layout. Example: a display_width of 1080 gives
        // scale 2.25 and MOVE_LABEL_X = (int)(292 * 2.25) = 657; the fhd branch keeps that value
        // and sets INFO_LABEL_WIDTH = 1080 - 657 = 423.
        scale = (float) app.display_width / 480;
        Log.d("K", "scale=" + scale);

        MOVE_LABEL_X = (int) (292 * scale);

        // The first matching flag wins, so the order of these branches matters; w1440 is skipped
        // on ZenPadS8, and the last branch keeps the 480-pixel defaults apart from the scaled
        // MOVE_LABEL_X.
        if (app.w1440_flg == true && app.ZenPadS8_flg != true) {
            image = BitmapFactory.decodeResource(r, R.drawable.ban_w1440);
            koma_size_x = 144;
            koma_size_y = 150;
            SQ_SIZE_X = 153;
            SQ_SIZE_Y = 159;
            BD_ORG_X = 30;
            BD_ORG_Y = 306;
            EDGE_X = 30;
            EDGE_Y = 33;
            Y_GAP = 6;
            NAME_LABEL_WIDTH = 7 * 120;
            INFO_LABEL_WIDTH = 1440 - MOVE_LABEL_X;
            INFO_LABEL_H = 90;
            MOTI_TEXT = 32;
        } else if (app.aquos_flg == true || app.is03_flg == true) {
            image = BitmapFactory.decodeResource(r, R.drawable.ban_aquos);
            koma_size_x = 54;
            koma_size_y = 56;
            SQ_SIZE_X = koma_size_x + 3;
            SQ_SIZE_Y = koma_size_y + 3;
            BD_ORG_X = 13;
            BD_ORG_Y = 118;
            EDGE_X = 11;
            EDGE_Y = 12;
            Y_GAP = 10;
        } else if (app.w1200_flg == true) {
            image = BitmapFactory.decodeResource(r, R.drawable.ban_w1200);
            koma_size_x = 120;
            koma_size_y = 124;
            SQ_SIZE_X = 128;
            SQ_SIZE_Y = 132;
            BD_ORG_X = 25;
            BD_ORG_Y = 255;
            if (app.nexus7_2013_flg) {
                IMAGE_OFF = -10;
            }
            EDGE_X = 25;
            EDGE_Y = 28;
            Y_GAP = 6;
            MOVE_LABEL_X = 730;
            NAME_LABEL_WIDTH = 100 * 7;
            INFO_LABEL_WIDTH = 1200 - MOVE_LABEL_X;
            INFO_LABEL_H = 75;
            MOTI_TEXT = 32;
        } else if (app.fhd_flg == true) {
            image = BitmapFactory.decodeResource(r, R.drawable.ban_fhd);
            koma_size_x = 108;
            koma_size_y = 112;
            SQ_SIZE_X = 115;
            SQ_SIZE_Y = 119;
            BD_ORG_X = 22;
            BD_ORG_Y = 230;
            EDGE_X = 23;
            EDGE_Y = 25;
            Y_GAP = 6;
            NAME_LABEL_WIDTH = 90 * 7;
            INFO_LABEL_WIDTH = 1080 - MOVE_LABEL_X;
            INFO_LABEL_H = 68;
        } else if (app.w800_flg) {
            image = BitmapFactory.decodeResource(r, R.drawable.ban_w800);
            koma_size_x = 80;
            koma_size_y = 84;
            SQ_SIZE_X = koma_size_x + 3;
            SQ_SIZE_Y = koma_size_y + 3;
            BD_ORG_X = 27;
            BD_ORG_Y = 160;
            EDGE_X = 19;
            EDGE_Y = 20;
            Y_GAP = 6;
            MOVE_LABEL_X = 488;
            NAME_LABEL_WIDTH = 13 * 36;
            INFO_LABEL_WIDTH = 800 - MOVE_LABEL_X;
            INFO_LABEL_H = 45;
        } else if (app.xhdpi_flg) {
            image = BitmapFactory.decodeResource(r, R.drawable.ban_xhdpi);
            koma_size_x = 72;
            koma_size_y = 75;
            SQ_SIZE_X = koma_size_x + 3;
            SQ_SIZE_Y = koma_size_y + 3;
            BD_ORG_X = 21;
            BD_ORG_Y = 160;
            EDGE_X = 19;
            EDGE_Y = 21;
            Y_GAP = 10;
            MOVE_LABEL_X = 438;

            NAME_LABEL_WIDTH = 60 * 7;

            INFO_LABEL_WIDTH = 720 - MOVE_LABEL_X;
            INFO_LABEL_H = 45;
        } else {
            image = BitmapFactory.decodeResource(r, R.drawable.ban2);
        }

        Log.d("K", "MOVE_LABEL_X=" + MOVE_LABEL_X + " INFO_LABEL_WIDTH=" + INFO_LABEL_WIDTH);
        // IMAGE_OFF moves both the board image (drawn at that y in onDraw) and the grid origin, so
        // pieces stay aligned with the image; only the nexus7_2013 case inside the w1200 branch
        // sets it.
        BD_ORG_Y += IMAGE_OFF;

        // loadKomaImage reads app flags and this.context, which are assigned above, so this call
        // must stay after them.
        loadKomaImage();

        // The side marker images follow a separate flag chain from the board image; nexus7 and
        // tablet2 get the double-size markers in the fallback branch.
        if (app.w1440_flg == true && app.ZenPadS8_flg != true) {
            image_sente = BitmapFactory.decodeResource(r, R.drawable.sente);
            image_gote = BitmapFactory.decodeResource(r, R.drawable.gote);
        } else if (app.w1200_flg == true) {
            image_sente = BitmapFactory.decodeResource(r, R.drawable.sente2x);
            image_gote = BitmapFactory.decodeResource(r, R.drawable.gote2x);
        } else if (app.fhd_flg == true) {
            image_sente = BitmapFactory.decodeResource(r, R.drawable.sente);
            image_gote = BitmapFactory.decodeResource(r, R.drawable.gote);
        } else {
            if (app.nexus7_flg == true || app.tablet2_flg == true) {
                image_sente = BitmapFactory.decodeResource(r, R.drawable.sente2x);
                image_gote = BitmapFactory.decodeResource(r, R.drawable.gote2x);
            } else {
                image_sente = BitmapFactory.decodeResource(r, R.drawable.sente);
                image_gote = BitmapFactory.decodeResource(r, R.drawable.gote);
            }
        }

        // Registering the callback lets surfaceDestroyed null thread, which ends the loop in run.
        holder = getHolder();
        holder.addCallback(this);

        holder.setFixedSize(getWidth(), 460);

        // The replay timer runs from construction on, but each tick does nothing unless mode is
        // MODE_MAIN and renzoku_replay_go is nonzero.
        startReplayTimer();

    }

    /**
     * Starts the one-second clock after a one-second delay and resets timer_count. A call while
     * the clock is already running does nothing, so the count keeps growing.
     */
    private void startTimer() {
        if (mTimer == null) {
            timerTask = new MyTimerTask();
            timer_count = 0;
            mTimer = new Timer(true);
            // タイマーの開始(遅延1000ミリ秒, 間隔1000ミリ秒)
            mTimer.schedule(timerTask, 1000, 1000);
        }
    }

    /**
     * Cancelling and nulling mTimer lets the next startTimer build a fresh Timer, since a
     * cancelled Timer cannot schedule again.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Same pattern as startTimer with a 100 ms delay and period. The Timer is a daemon, so it does
     * not keep the process alive.
     */
    public void startReplayTimer() {
        Log.d("K", "startReplayTimer");
        if (rTimer == null) {
            rtimerTask = new ReplayTimerTask();
            replay_timer_count = 0;
            rTimer = new Timer(true);
            rTimer.schedule(rtimerTask, 100, 100);
        }
    }

    public void stopReplayTimer() {
        Log.d("K", "stopReplayTimer");
        if (rTimer != null) {
            rTimer.cancel();
            rTimer = null;
        }
    }

    /**
     * run executes on the Timer's background thread and posts the real work to mHandler, so
     * timer_count and the label invalidation happen on the view's thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    timer_count++;
                    UpdateName();
                }
            });
        }
    }

    // ===============================
    class ReplayTimerTask extends TimerTask {
        @Override
        public void run() {
            rHandler.post(new Runnable() {
                public void run() {
                    replay_timer_count++;
                    // Example: replay_speed 500 gives 500 / 100 = 5, so a step happens on every
                    // fifth 100 ms tick. Any speed below 100 makes the quotient 0, and then every
                    // tick steps.
                    if (replay_timer_count >= replay_speed / 100) {
                        if (mode == MODE_MAIN) {
                            // Forward replay stops, and the replay buttons are rebuilt, once
                            // kifu.can_susumeru reports no next move; backward replay stops at
                            // move 0.
                            if (renzoku_replay_go > 0) {
                                app.replay_next();
                                if (kifu.can_susumeru() == false) {
                                    renzoku_replay_go = 0;
                                    app.makeReplayButtons();
                                    app.mainteReplayButtons();
                                }
                            } else if (renzoku_replay_go < 0) {
                                app.replay_back();
                                if (kifu.move_no <= 0) {
                                    renzoku_replay_go = 0;
                                    app.makeReplayButtons();
                                    app.mainteReplayButtons();
                                }
                            }
                        }
                        // The counter resets on every threshold even when nothing stepped, so
                        // switching back to MODE_MAIN does not release a burst of steps.
                        replay_timer_count = 0;
                    }
                }
            });
        }
    }

    // ===============================

    public void SetRepeat(int renzoku_replay_go) {
        this.renzoku_replay_go = renzoku_replay_go;
    }

    /**
     * The piece-style preference picks one of two sprite sheets and the device flags pick its
     * resolution, following the same flag order as the constructor.
     */
    public void loadKomaImage() {
        boolean piece_check_value = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("pref_piece_checkbox", false);

        Log.d("K", "piece checkboxValue=" + piece_check_value);

        Resources r = this.context.getResources();
        Bitmap koma = null;
        if (app.w1440_flg == true && app.ZenPadS8_flg != true) {
            if (piece_check_value == true)
                koma = BitmapFactory.decodeResource(r, R.drawable.piece1_w1440);
            else
                koma = BitmapFactory.decodeResource(r, R.drawable.piece2_w1440);
        } else if (app.aquos_flg == true || app.is03_flg == true) {
            if (piece_check_value == true)
                koma = BitmapFactory.decodeResource(r, R.drawable.piece1_aquos);
            else
                koma = BitmapFactory.decodeResource(r, R.drawable.piece2_aquos);
        } else if (app.w1200_flg == true) {
            if (piece_check_value == true)
                koma = BitmapFactory.decodeResource(r, R.drawable.piece1_w1200);
            else
                koma = BitmapFactory.decodeResource(r, R.drawable.piece2_1200);
        } else if (app.fhd_flg == true) {
            if (piece_check_value == true)
                koma = BitmapFactory.decodeResource(r, R.drawable.piece1_fhd);
            else
                koma = BitmapFactory.decodeResource(r, R.drawable.piece2_fhd);
        } else if (app.w800_flg) {
            if (piece_check_value == true)
                koma = BitmapFactory.decodeResource(r, R.drawable.piece1_w800);
            else
                koma = BitmapFactory.decodeResource(r, R.drawable.piece2_w800);
        } else if (app.xhdpi_flg) {
            if (piece_check_value == true)
                koma = BitmapFactory.decodeResource(r, R.drawable.piece1_xhdpi);
            else
                koma = BitmapFactory.decodeResource(r, R.drawable.piece2_xhdpi);
        } else {
            if (piece_check_value == true)
                koma = BitmapFactory.decodeResource(r, R.drawable.piece1);
            else
                koma = BitmapFactory.decodeResource(r, R.drawable.piece2);
        }

        // The sheet is cut into an 8 by 4 grid of equal cells. Rows 0 and 1 fill set 0 and rows 2
        // and 3 fill set 1; in each pair the first row goes to index j and the second to index j +
        // 8.
        int img_x, img_y, i, j;
        img_x = koma.getWidth();
        img_y = koma.getHeight();
        img_x /= 8;
        img_y /= 4;
        for (i = 0; i < 8; i++) {
            // Column i maps to code j = 8 - i, with 8 wrapped to 0: column 0 gives 0, column 1
            // gives 7, column 3 gives 5. For the second row, column 0 fills index 8 and column 1
            // index 15; code 5 gets no second-row image, so index 13 stays null.
            j = 8 - i;
            if (j == 8)
                j = 0;
            komaImage[0][j] = Bitmap.createBitmap(koma, i * img_x, 0, img_x, img_y);
            komaImage[1][j] = Bitmap.createBitmap(koma, i * img_x, img_y * 2, img_x, img_y);
            if (j != 5) {
                j += 8;
                if (j == 16)
                    j = 8;
                komaImage[0][j] = Bitmap.createBitmap(koma, i * img_x, img_y, img_x, img_y);
                komaImage[1][j] = Bitmap.createBitmap(koma, i * img_x, img_y * 3, img_x, img_y);
            }
        }

    }

    protected void onResume() {
        Log.d("K", "onResume");
    }

    /**
     * The three play methods share a pattern: they read the sound preference (default on) and play
     * slots 1, 0 and 2 respectively. mSoundPool exists only after onAttachedToWindow, so they
     * depend on the view being attached.
     */
    public void playKomaoto() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = getContext().getString(R.string.pref_sound_checkbox);
        boolean sound_checkbox = prefs.getBoolean(key, true);
        if (sound_checkbox == false) {
            return;
        }

        mSoundPool.play(mSounds[1], 1.0f, 1.0f, 0, 0, 1.0f);
    }

    public void playSoundSelect() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = getContext().getString(R.string.pref_sound_checkbox);
        boolean sound_checkbox = prefs.getBoolean(key, true);
        if (sound_checkbox == false) {
            return;
        }

        mSoundPool.play(mSounds[0], 1.0f, 1.0f, 0, 0, 1.0f);
    }

    public void playErrorSound() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = getContext().getString(R.string.pref_sound_checkbox);
        boolean sound_checkbox = prefs.getBoolean(key, true);
        if (sound_checkbox == false) {
            return;
        }

        mSoundPool.play(mSounds[2], 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * 成り確認ダイアログを表示
     * 
     * @param activity
     */
    private void showPromoteDialog(Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.dialog_promote_title);
        alertDialogBuilder.setMessage(R.string.dialog_promote_message);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                human_move.t = (short) (human_move.t | 0x80);
                exec_human_move();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                exec_human_move();
            }
        });

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Draws a dot of radius 5 at the centre of a square. Example with default sizes and no flip:
     * to = 76 gives tx = 10 - 7 = 3 and ty = 6, so x = 10 + 3*51 - 25 = 138 and y = 102 + 6*53 -
     * 26 = 394.
     */
    private void guide_point(Canvas canvas, int to) {
        Paint paint = new Paint();
        int tx, ty, x, y;

        ty = to % 10;
        tx = to / 10;
        if (bdinv_flg == false) {
            tx = 10 - tx;
        } else {
            ty = 10 - ty;
        }

        x = BD_ORG_X + tx * SQ_SIZE_X - SQ_SIZE_X / 2;
        y = BD_ORG_Y + ty * SQ_SIZE_Y - SQ_SIZE_Y / 2;

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(170, 100, 6));
        canvas.drawCircle(x, y, 5, paint);

    }

    /**
     * Invalidates the 10 by 10 box around the same centre guide_point uses, so the dot is drawn or
     * erased on the next pass.
     */
    private void guide_point_update(int to) {
        int tx, ty, x, y;

        ty = to % 10;
        tx = to / 10;
        if (bdinv_flg == false) {
            tx = 10 - tx;
        } else {
            ty = 10 - ty;
        }

        x = BD_ORG_X + tx * SQ_SIZE_X - SQ_SIZE_X / 2;
        y = BD_ORG_Y + ty * SQ_SIZE_Y - SQ_SIZE_Y / 2;

        Rect rect = new Rect(x - 5, y - 5, x + 5, y + 5);

        invalidate(rect);
    }

    /**
     * Draws a dot on every target of the piece on square f that does not leave the mover's king
     * attacked. Hand codes (above 99) return early, so drops get no dots.
     */
    void guide(Canvas canvas, int f) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = getContext().getString(R.string.pref_guide_checkbox);
        boolean guide_checkbox = prefs.getBoolean(key, true);
        if (guide_checkbox == false) {
            return;
        }

        short k;
        if (f > 99)
            return;
        // r targets are read from to[1] through to[r]. The board is changed in place from here
        // until the restore at the end, so any new early exit inside the loop must put
        // cbd.board[f] back first.
        k = cbd.FromToK(f);
        int[] to = new int[40];
        int r = cbd.gen_move(f, k & SENTE, to);
        int i, t, kk, kiki;
        short okk;
        short ou;
        if (cbd.teban > 0) {
            ou = cbd.square[39];
        } else {
            ou = cbd.square[40];
        }
        // Emptying the origin stops the moving piece from blocking lines through its own square
        // while each target is tested.
        cbd.board[f] = 0;
        for (i = 1; i <= r; i++) {
            t = to[i];
            // When the looked-up king square is 0 the attack test is skipped and every generated
            // target gets a dot.
            if (ou != 0) {
                okk = cbd.board[t];
                cbd.board[t] = k;
                // If the moving piece stands on the king square it is the king itself, so the
                // attack test is made on the destination instead.
                if (f == ou) {
                    kk = t;
                } else {
                    kk = ou;
                }
                int[] ktr = new int[20];
                kiki = cbd.gen_kiki(kk, SENTE - cbd.teban, 1, ktr);
                cbd.board[t] = okk;
                // 王手になる移動先は表示しない
                if (kiki > 0) {
                    continue;
                }
            }
            guide_point(canvas, t);
        }
        // 駒を元に戻す
        cbd.board[f] = k;
    }

    /**
     * Runs the same filter as guide but invalidates the dots instead of drawing them; it must stay
     * in step with guide so that exactly the dots drawn get repainted.
     */
    void guide_update(int f) {

        short k;

        if (f > 99)
            return;
        k = cbd.FromToK(f);
        int[] to = new int[40];
        int r = cbd.gen_move(f, k & SENTE, to);
        int i, t, kk, kiki;
        short okk;
        short ou;
        if (cbd.teban > 0) {
            ou = cbd.square[39];
        } else {
            ou = cbd.square[40];
        }
        cbd.board[f] = 0;
        for (i = 1; i <= r; i++) {
            t = to[i];
            if (ou != 0) {
                okk = cbd.board[t];
                cbd.board[t] = k;
                if (f == ou) {
                    kk = t;
                } else {
                    kk = ou;
                }
                int[] ktr = new int[20];
                kiki = cbd.gen_kiki(kk, SENTE - cbd.teban, 1, ktr);
                cbd.board[t] = okk;
                if (kiki > 0) {
                    continue;
                }
            }
            guide_point_update(t);
        }
        // 駒を元に戻す
        cbd.board[f] = k;
    }

    /**
     * Draws a piece at pixel coordinates, used for hand pieces. The side is swapped when the board
     * is flipped so the image set matches where the piece is shown.
     */
    private void DrawPiece(Canvas canvas, int x, int y, int k) {
        int bk, s;
        if ((k & SENTE) != 0)
            s = SENTE;
        else
            s = GOTE;
        if (bdinv_flg == true) {
            if (s == SENTE)
                s = GOTE;
            else
                s = SENTE;
        }
        if ((k & SENTE) != 0)
            bk = k & 0x0f;
        else
            bk = k & 0x0f;
        // 1 - (s >> 7) turns SENTE (0x80) into set 0 and GOTE (0) into set 1.
        canvas.drawBitmap(komaImage[1 - (s >> 7)][bk], x, y, null);

    }

    /**
     * Draws the piece on square t; code 0 and code 255 draw nothing. Example with default sizes: t
     * = 76, not flipped, gives x = 10 + (9 - 7)*51 + 1 = 113 and y = 102 + 5*53 + 1 = 368.
     */
    private void DrawPiece(Canvas canvas, int t, short b) {
        if ((b == 0) || (b == 255))
            return;
        int tx, ty, x, y, s, bk;
        ty = t % 10;
        tx = t / 10;
        if (bdinv_flg == true) {
            ty = 10 - ty;
            tx = 10 - tx;
        }
        x = BD_ORG_X + (9 - tx) * SQ_SIZE_X + 1;
        y = BD_ORG_Y + (ty - 1) * SQ_SIZE_Y + 1;

        // The fhd layout nudges pieces two pixels right and down inside the square.
        if (app.fhd_flg == true) {
            x += 2;
            y += 2;
        }

        if (b == 0)
            return;
        else if ((b & SENTE) != 0)
            s = SENTE;
        else
            s = GOTE;
        if (bdinv_flg == true) {
            if (s == SENTE)
                s = GOTE;
            else
                s = SENTE;
        }
        bk = b & 0x0f;
        canvas.drawBitmap(komaImage[1 - (s >> 7)][bk], x, y, null);
    }

    /**
     * Gives the rectangle of a board square or of a hand slot, used for both highlight drawing and
     * invalidation. Codes below 11 give an empty rectangle. A hand code uses bit 0x10 for the side
     * and its low 3 bits for the kind, and its slot is placed exactly as DrawMotiN places that
     * kind.
     */
    Rect getSelectedRect(int te) {
        int tx, ty, x, y;

        if (te < 11) {
            return new Rect(0, 0, 0, 0);
        }

        if (te > 99) {
            int m = te & 0x10;
            int gm = 0;
            if (m != 0)
                gm = SENTE;
            int mk = te & 7;
            if (bdinv_flg == false) {
                if (gm != 0) {
                    // Example with defaults, not flipped: hand code 0x97 (side bit set, kind 7)
                    // lands on the bottom row at column 7 - 7 = 0, so x = 10 - 1 = 9, y = 102 +
                    // 477 + 11 + 0 + 2 = 592, and the result is Rect(9, 592, 58, 643).
                    y = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP + 2;
                    x = BD_ORG_X + (7 - mk) * (SQ_SIZE_X + MOTI_TEXT);
                } else {
                    y = BD_ORG_Y - EDGE_Y - Y_GAP - SQ_SIZE_Y;
                    x = BD_ORG_X + (mk - 1) * (SQ_SIZE_X + MOTI_TEXT);
                }
            } else {
                if (gm != 0) {
                    y = BD_ORG_Y - EDGE_Y - Y_GAP - SQ_SIZE_Y;
                    x = BD_ORG_X + (mk - 1) * (SQ_SIZE_X + MOTI_TEXT);
                } else {
                    y = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP + 2;
                    x = BD_ORG_X + (7 - mk) * (SQ_SIZE_X + MOTI_TEXT);
                }
            }

            x -= 1;
            int x2 = x + SQ_SIZE_X - 3;
            int y2 = y + SQ_SIZE_Y - 3;
            return new Rect(x, y, x2 + 1, y2 + 1);

        } else {
            ty = te % 10;
            tx = te / 10;
            if (bdinv_flg == true) {
                ty = 10 - ty;
                tx = 10 - tx;
            }
            x = BD_ORG_X + (9 - tx) * SQ_SIZE_X + 1;
            y = BD_ORG_Y + (ty - 1) * SQ_SIZE_Y + 1;
            int x2 = x + SQ_SIZE_X - 2;
            int y2 = y + SQ_SIZE_Y - 2;
            return new Rect(x, y, x2, y2);
        }
    }

    /**
     * Fills the last move's destination with a brown square and, when flg > 0, redraws the piece
     * or hand slot on top, since the fill covers what drawBoard drew earlier. On w1440 the stars
     * are redrawn because the fill can cover them.
     */
    void DrawLastPiece(Canvas canvas, int te, int flg) {
        if (te < 11) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(204, 158, 111));
        canvas.drawRect(getSelectedRect(te), paint);

        if (flg > 0) {
            if (te > 99) {
                int m = te & 0x10;
                int mk = te & 7;
                if (m != 0)
                    m |= SENTE;
                DrawMotiN(canvas, mk | m, 1);
            } else {
                DrawPiece(canvas, te, cbd.board[te]);
            }
        }

        if (app.w1440_flg == true) {
            stars(canvas);
        }

    }

    /**
     * Fills the last move's origin square in a lighter shade and draws no piece there; drops
     * (codes above 99) get no highlight.
     */
    void DrawLastPieceFrom(Canvas canvas, int f, int flg) {
        if (f < 11) {
            return;
        }
        if (f > 99) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(224, 178, 131));
        canvas.drawRect(getSelectedRect(f), paint);

        if (app.w1440_flg == true) {
            stars(canvas);
        }

        return;
    }

    /**
     * Overlays a half-transparent green square on the selected square or hand slot and redraws its
     * piece so the piece stays visible under the tint.
     */
    void DrawSelectedPiece(Canvas canvas, int f) {

        Log.d("K", "DrawSelectedPiece s=" + f);

        if (f < 11)
            return;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(128, 100, 200, 100)); // green
        canvas.drawRect(getSelectedRect(f), paint);

        if (f > 99) {
            int m = f & 0x10;
            int mk = f & 7;
            if (m != 0)
                m = SENTE;
            DrawMotiN(canvas, mk | m, 1);
        } else
            DrawPiece(canvas, f, cbd.board[f]);

    }

    /**
     * Repaints only the area of one square or hand slot; codes below 11 give an empty rectangle.
     */
    void UpdateSquare(int te) {
        invalidate(getSelectedRect(te));
    }

    /**
     * 駒台の駒を描画する
     * 
     * @param canvas
     * @param b
     * @param type
     */
    private void DrawMotiN(Canvas canvas, int b, int type) {
        int x, x0, x3, y, n;
        int sm = b & SENTE;
        int gm = 0;
        if (sm != 0)
            gm = 1;
        int mm = b & 7;
        n = cbd.motigoma[gm][mm];

        if (n <= 0)
            return;

        int m = 0;
        if (bdinv_flg == false)
            m = SENTE;

        if (sm != m) {
            y = BD_ORG_Y - EDGE_Y - Y_GAP - SQ_SIZE_Y;
            x = BD_ORG_X + (mm - 1) * (SQ_SIZE_X + MOTI_TEXT);

        } else {
            y = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP + 2;

            x = BD_ORG_X + (7 - mm) * (SQ_SIZE_X + MOTI_TEXT);
        }

        x0 = x;
        x3 = x;
        if (n == 2) {
            x3 += MOTI_TEXT;
            DrawPiece(canvas, x3, y, b);
        } else if (n == 3) {
            x3 += MOTI_TEXT;
            DrawPiece(canvas, x3, y, b);
            x3 = x0 + MOTI_TEXT / 2;
            DrawPiece(canvas, x3, y, b);
        }
        DrawPiece(canvas, x, y, b);

        x3 = x0;
        // For four or more pieces a single image is drawn and the count is written near its right
        // edge, with the baseline placed differently for the top and bottom rows.
        if (n > 3) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            if (app.w1200_flg == true) {
                paint.setTextSize(45);
            } else if (app.nexus7_flg == true) {
                paint.setTextSize(35);
            } else if (app.xhdpi_flg == true) {
                paint.setTextSize(30);
            } else {
                paint.setTextSize(20);
            }

            String n_str = String.valueOf(n);
            if (sm != m) {
                y += (SQ_SIZE_Y - 12);
            } else {
                y = y + 20;
                if (app.w1200_flg == true) {
                    y += 10;
                } else if (app.nexus7_flg == true) {
                    y += 10;
                }
            }

            // 影
            paint.setColor(Color.rgb(50, 50, 50));
            // The dark copy one pixel down and right acts as a shadow under the white number drawn
            // next.
            canvas.drawText(n_str, x3 + SQ_SIZE_X - 6 + 1, y + 1, paint);

            paint.setColor(Color.rgb(255, 255, 255));
            canvas.drawText(n_str, x3 + SQ_SIZE_X - 6, y, paint);

        }
    }

    /**
     * Walks kinds 7 down to 1, so kind 0 in motigoma is never drawn.
     */
    private void drawKomadai(Canvas canvas, int s) {
        int i;
        int gm = 0;
        if (s != 0)
            gm = 1;
        for (i = 7; i >= 1; i--) {
            if (cbd.motigoma[gm][i] != 0) {
                DrawMotiN(canvas, i | s, 0);
            }
        }
    }

    /**
     * Invalidates one side's whole hand row across the board width plus both edges; the top row
     * also includes MOTI_EDGE_Y of margin above it.
     */
    void UpdateKomadai(int s) {
        int x1, x2, y1, y2, m;
        m = 0;
        if (bdinv_flg == false)
            m = SENTE;

        if (s != m)
        {
            y1 = BD_ORG_Y - EDGE_Y - Y_GAP - SQ_SIZE_Y - MOTI_EDGE_Y;
        } else
        {
            y1 = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP;
        }

        x1 = BD_ORG_X - EDGE_X;
        x2 = BD_ORG_X + SQ_SIZE_X * 9 + EDGE_X;

        y2 = y1 + SQ_SIZE_Y + MOTI_EDGE_Y;

        Rect rect = new Rect(x1, y1, x2, y2);

        invalidate(rect);
    }

    /**
     * Writes file digits along one edge and rank labels along the other, in kanji when
     * app.Language is "ja" and in letters otherwise. Flipping moves both rows of labels to the
     * opposite edges and reverses their order.
     */
    private void drawCoord(Canvas canvas) {

        String n_str[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

        String jp_num[] = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

        String num[] = { "零", "a", "b", "c", "d", "e", "f", "g", "h", "i" };

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(Color.rgb(0, 0, 0));

        int i, k, x, y;
        if (bdinv_flg == false) {
            if (app.fhd_flg == true) {
                paint.setTextSize(29);
            } else if (app.xhdpi_flg == true) {
                paint.setTextSize(18);
            } else {
                paint.setTextSize(11);
            }

            y = BD_ORG_Y - EDGE_Y + 9;

            if (app.w1200_flg == true) {
                y = BD_ORG_Y - EDGE_Y + 23;
            } else if (app.fhd_flg == true) {
                y = BD_ORG_Y - EDGE_Y + 18;
            } else if (app.xhdpi_flg == true) {
                y = BD_ORG_Y - EDGE_Y + 14;
            }

            for (i = 1; i <= 9; i++) {

                k = i;
                x = BD_ORG_X + (9 - k) * SQ_SIZE_X + SQ_SIZE_X / 2 - 4;
                canvas.drawText(n_str[i], x, y, paint);
            }

            if (app.w1200_flg == true) {
                paint.setTextSize(22);
            } else if (app.fhd_flg == true) {
                paint.setTextSize(25);
            } else if (app.xhdpi_flg == true) {
                paint.setTextSize(18);
            } else {
                paint.setTextSize(11);
            }

            x = BD_ORG_X + SQ_SIZE_X * 9;

            if (app.fhd_flg == true) {
                x -= 2;
            }

            if (app.aquos_flg == true) {
                x += 2;
            } else if (app.xhdpi_flg == true) {
                x += 4;
            }

            for (i = 1; i <= 9; i++) {

                k = i;

                y = BD_ORG_Y + (k - 1) * SQ_SIZE_Y + SQ_SIZE_Y / 2 + 4;
                if (app.Language.equals("ja")) {
                    canvas.drawText(jp_num[k], x, y, paint);
                } else {
                    canvas.drawText(num[k], x + 2, y, paint);
                }

            }
        } else {

            if (app.fhd_flg == true) {
                paint.setTextSize(29);
            } else if (app.xhdpi_flg == true) {
                paint.setTextSize(18);
            } else {
                paint.setTextSize(11);
            }

            y = BD_ORG_Y + SQ_SIZE_Y * 9 + 10;

            if (app.w1200_flg == true) {
                y = BD_ORG_Y + SQ_SIZE_Y * 9 + 25;
            } else if (app.fhd_flg == true) {
                y = BD_ORG_Y + SQ_SIZE_Y * 9 + 21;
            } else if (app.w800_flg == true) {
                y = BD_ORG_Y + SQ_SIZE_Y * 9 + 18;
            } else if (app.xhdpi_flg == true) {
                y = BD_ORG_Y + SQ_SIZE_Y * 9 + 16;
            }

            for (i = 1; i <= 9; i++) {

                // Flipped: column i, counted from the right, gets label 10 - i, so the rightmost
                // column shows 9 where the normal view shows 1.
                k = 9 - i + 1;
                x = BD_ORG_X + (9 - i) * SQ_SIZE_X + SQ_SIZE_X / 2 - 4;
                canvas.drawText(n_str[k], x, y, paint);
            }

            x = BD_ORG_X - 10;

            if (app.w1200_flg == true) {
                paint.setTextSize(22);
                x = BD_ORG_X - 24;
            } else if (app.fhd_flg == true) {
                paint.setTextSize(25);
                x = BD_ORG_X - 21;
            } else if (app.w800_flg == true) {
                paint.setTextSize(18);
                x = BD_ORG_X - 22;
            } else if (app.xhdpi_flg == true) {
                paint.setTextSize(18);
                x = BD_ORG_X - 18;
            } else if (app.aquos_flg == true) {
                x = BD_ORG_X - 12;
            } else {
                paint.setTextSize(11);
            }

            for (i = 1; i <= 9; i++) {

                k = 9 - i + 1;

                y = BD_ORG_Y + (i - 1) * SQ_SIZE_Y + SQ_SIZE_Y / 2 + 5;
                if (app.Language.equals("ja")) {
                    canvas.drawText(jp_num[k], x, y, paint);
                } else {
                    canvas.drawText(num[k], x + 1, y, paint);
                }

            }
        }
    }

    /**
     * 星を１つ描画する
     * 
     * @param x
     * @param y
     */
    private void star(Canvas canvas, int x, int y) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 0, 0));

        x = BD_ORG_X + x * SQ_SIZE_X;
        y = BD_ORG_Y + y * SQ_SIZE_Y;

        int radius = 8;

        canvas.drawCircle(x, y, radius, paint);

    }

    private void stars(Canvas canvas) {
        star(canvas, 3, 3);
        star(canvas, 6, 3);
        star(canvas, 3, 6);
        star(canvas, 6, 6);
    }

    /**
     * 盤の線と駒を描画する
     */
    private void drawBoard(Canvas canvas) {

        if (app.w1440_flg == true) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(0, 0, 0));

            int i, x, y;
            for (i = 0; i <= 9; i++) {
                y = BD_ORG_Y + SQ_SIZE_Y * i;
                canvas.drawLine(BD_ORG_X, y, BD_ORG_X + SQ_SIZE_X * 9, y, paint);
            }
            for (i = 0; i <= 9; i++) {
                x = BD_ORG_X + SQ_SIZE_X * i;
                canvas.drawLine(x, BD_ORG_Y, x, BD_ORG_Y + SQ_SIZE_Y * 9, paint);
            }

            stars(canvas);
        }

        drawCoord(canvas);

        int i, j, b;

        for (i = 1; i <= 9; i++) {
            for (j = 1; j <= 9; j++) {
                b = i * 10 + j;
                DrawPiece(canvas, b, cbd.board[b]);
            }
        }
        drawKomadai(canvas, SENTE);
        drawKomadai(canvas, GOTE);

        Move mov = kifu.get_last_disp_move();
        // Masking with 0x7f clears bit 0x80, which ModePlay2Proc and the promotion dialog set on
        // t, leaving the destination square or hand code.
        int t = mov.t & 0x7f;
        if (t > 0) {
            DrawLastPiece(canvas, t, 1);
            DrawLastPieceFrom(canvas, mov.f, 0);
        }

        if (mode == MODE_PLAY2 || mode == MODE_EDIT2) {
            DrawSelectedPiece(canvas, human_move.f);
            if (mode == MODE_PLAY2) {
                guide(canvas, human_move.f);
            }
        }

    }

    /**
     * The label sits below the bottom hand row; with default sizes y = 102 + 477 + 11 + 0 + 53 + 6
     * + 2 = 651. Edit modes show a fixed text; otherwise it shows the move number, the mover's
     * marker and the move text.
     */
    private void DrawMoveText(Canvas canvas) {
        int x, y, ty;

        y = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP + SQ_SIZE_Y + MOTI_EDGE_Y + INFO_LABEL_MARGIN_Y;

        if (app.nexus7_2013_flg) {
            y = y - 10;
        } else if (app.nexus7_flg) {
            y = y - 5;
        }

        x = MOVE_LABEL_X;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Rect rect = new Rect(x, y, x + INFO_LABEL_WIDTH, y + INFO_LABEL_H);

        // Style：ペイントのスタイルを設定する。
        // Stroke お絵かきモードにする。外周だけ。
        // Fill 塗りつぶしモード。
        // StrokeAndFill 塗りつぶしモード。
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(255, 255, 255));
        canvas.drawRect(rect, paint); // 塗りつぶし

        if (app.ZenPadS8_flg) {
            paint.setTextSize(45);
        } else if (app.w1440_flg == true) {
            paint.setTextSize(60);
        } else if (app.fhd_flg == true) {
            paint.setTextSize(45);
        } else if (app.xhdpi_flg == true) {
            paint.setTextSize(30);
        } else {
            paint.setTextSize(20);
        }

        paint.setColor(Color.rgb(0, 0, 0));
        ty = y + 22;

        if (app.w1440_flg == true) {
            ty = y + 66;
        } else if (app.fhd_flg == true) {
            ty = y + 49;
        } else if (app.xhdpi_flg == true) {
            ty = y + 33;
        }

        if (mode == MODE_EDIT1 || mode == MODE_EDIT2) {
            if (app.Language.equals("ja")) {
                canvas.drawText(" 0. 局面編集中", x + 10, ty, paint);
            } else {
                canvas.drawText(" 0. Editing position", x + 10, ty, paint);
            }
        } else {

            String star_str = "";
            String str_move = kifu.get_comment(kifu.move_no);
            // A comment on the current move adds a mark, " #" when the comment contains "※" and "
            // ＊" otherwise.
            if (str_move != null && str_move.length() > 0) {
                if (str_move.indexOf("※") >= 0)
                    star_str = " #";
                else
                    star_str = " ＊";
            }

            String n_str = String.format("%3d.", kifu.move_no);

            // At move 0 there is no move text, so the comment mark is appended to the number and
            // the method returns after drawing it.
            if (kifu.move_no <= 0) {
                str_move = kifu.get_comment(kifu.move_no);
                if (str_move != null) {
                    n_str = n_str + star_str;
                }
            }

            canvas.drawText(n_str, x + 10, ty, paint);

            if (kifu.move_no <= 0) {
                return;
            }

            int width = 42;

            if (app.fhd_flg == true) {
                width = 83;
            } else if (app.xhdpi_flg == true) {
                width = 63;
            }

            int y_off;
            if (app.w1440_flg == true) {
                y_off = 8;
            } else {
                y_off = 2;
            }

            // The marker follows move parity and who moved first. Example: with start.teban > 0,
            // move 3 is odd and shows image_sente, and move 4 shows image_gote.
            if (start.teban > 0) {
                if ((1 & kifu.move_no) > 0) {
                    canvas.drawBitmap(image_sente, x + width, y + y_off, null);
                } else {
                    canvas.drawBitmap(image_gote, x + width, y + y_off, null);
                }
            } else {
                if ((1 & kifu.move_no) > 0) {
                    canvas.drawBitmap(image_gote, x + width, y + y_off, null);
                } else {
                    canvas.drawBitmap(image_sente, x + width, y + y_off, null);
                }
            }

            String move_str = kifu.mov_strm(2, 0, kifu.move_no, 0);

            width = 70;

            if (app.fhd_flg == true) {
                width = 150;
            } else if (app.xhdpi_flg == true) {
                width = 105;
            }

            canvas.drawText(move_str + star_str, x + width, ty, paint);

        }
    }

    /**
     * Invalidates the move label area; this rectangle omits the nexus7 offsets that DrawMoveText
     * applies.
     */
    void UpdateMoveText() {
        int x, y, y2;

        y = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP + SQ_SIZE_Y + MOTI_EDGE_Y + INFO_LABEL_MARGIN_Y;

        x = MOVE_LABEL_X;
        y2 = y + INFO_LABEL_H;

        Rect rect = new Rect(x, y, x + INFO_LABEL_WIDTH, y2);

        invalidate(rect);
    }

    /**
     * Builds both sides' "move time / total" strings, then draws the bottom player label and the
     * top label at y = 0. In play modes the side to move shows timer_count and the previous total
     * plus timer_count, so the clock advances each time UpdateName repaints.
     */
    private void DrawName(Canvas canvas) {
        int x, x2, y, y2, ty;

        String gote_name, sente_name, sente_time, gote_time;

        int total_time = kifu.get_total_time(kifu.move_no - 1);
        String prev_total_str = KLib.timeToString(total_time);
        int mt = kifu.get_time_n(kifu.move_no - 1);
        String prev_time_str = KLib.timeToString1(mt);

        String timer_str = KLib.timeToString1(timer_count);

        total_time += timer_count;
        String timer_total_str = KLib.timeToString(total_time);

        int total_time2 = kifu.get_total_time(kifu.move_no);
        String time_str = KLib.timeToString1(kifu.get_time_n(kifu.move_no));
        String total_str = KLib.timeToString(total_time2);
        Kifup kifup = kifu.get_kifup_n(kifu.move_no);
        short t;
        if (kifup != null) {
            t = kifup.t;
        } else {
            t = 0;
        }

        sente_time = "";
        gote_time = "";

        // Outside play the side to move normally shows the current entry's times, but when that
        // entry is missing or its t is 11 or more it shows the previous entry's. The other side
        // uses the opposite choice, so the two labels never show the same entry.
        if (cbd.teban > 0) {
            if (mode == MODE_PLAY1 || mode == MODE_PLAY2) {
                sente_time = timer_str + " / " + timer_total_str;
            } else {
                if (t < 11) {
                    sente_time = time_str + " / " + total_str;
                } else {
                    sente_time = prev_time_str + " / " + prev_total_str;
                }
            }
        } else {
            if (t < 11) {
                sente_time = prev_time_str + " / " + prev_total_str;
            } else {
                sente_time = time_str + " / " + total_str;
            }
        }

        if (cbd.teban == 0) {
            if (mode == MODE_PLAY1 || mode == MODE_PLAY2) {
                gote_time = timer_str + " / " + timer_total_str;
            } else {
                if (t < 11) {
                    gote_time = time_str + " / " + total_str;
                } else {
                    gote_time = prev_time_str + " / " + prev_total_str;
                }
            }
        } else {
            if (t < 11) {
                gote_time = prev_time_str + " / " + prev_total_str;
            } else {
                gote_time = time_str + " / " + total_str;
            }
        }

        y = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP + SQ_SIZE_Y + MOTI_EDGE_Y + INFO_LABEL_MARGIN_Y;

        if (app.nexus7_2013_flg) {
            y = y - 10;
        } else if (app.nexus7_flg) {
            y = y - 5;
        }

        x = 0;
        x2 = x + NAME_LABEL_WIDTH;
        y2 = y + INFO_LABEL_H;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Rect rect = new Rect(x, y, x2, y2);

        int y_text = 22;
        if (app.ZenPadS8_flg) {
            y_text = 58;
        } else if (app.w1440_flg == true) {
            y_text = 66;
        } else if (app.fhd_flg == true) {
            y_text = 49;
        } else if (app.xhdpi_flg == true) {
            y_text = 33;
        }
        ty = y + y_text;

        // Style：ペイントのスタイルを設定する。
        // Stroke お絵かきモードにする。外周だけ。
        // Fill 塗りつぶしモード。
        // StrokeAndFill 塗りつぶしモード。
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(255, 255, 255));
        canvas.drawRect(rect, paint); // 塗りつぶし

        if (app.ZenPadS8_flg) {
            paint.setTextSize(45);
        } else if (app.w1440_flg == true) {
            paint.setTextSize(60);
        } else if (app.fhd_flg == true) {
            paint.setTextSize(45);
        } else if (app.xhdpi_flg == true) {
            paint.setTextSize(30);
        } else {
            paint.setTextSize(20);
        }

        if (mode == MODE_PLAY1 || mode == MODE_PLAY2) {

            if (cbd.teban > 0 && bdinv_flg == false) {
                paint.setColor(Color.rgb(0, 0, 0xff));
            } else if (cbd.teban == 0 && bdinv_flg == true) {
                paint.setColor(Color.rgb(0, 0, 0xff));
            } else {
                paint.setColor(Color.rgb(0, 0, 0));
            }

        } else {
            paint.setColor(Color.rgb(0, 0, 0));
        }

        sente_name = kifu.sente_name;
        gote_name = kifu.gote_name;

        // Names are cut to their first four characters so they fit before the time column.
        if (sente_name.length() > 4) {
            sente_name = sente_name.substring(0, 4);

        }

        if (gote_name.length() > 4) {
            gote_name = gote_name.substring(0, 4);

        }

        int x3 = 25;

        if (app.fhd_flg == true) {
            x3 = 60;
        } else if (app.xhdpi_flg == true) {
            x3 = 38;
        }

        // The time column starts at 120 base pixels scaled, for example 180 at scale 1.5.
        int tkm = (int) (120 * scale);

        if (bdinv_flg == false) {
            canvas.drawBitmap(image_sente, x, y + 2, null);
            canvas.drawText(sente_name, x3, ty, paint);
            canvas.drawText(sente_time, tkm, ty, paint);
        } else {
            canvas.drawBitmap(image_gote, x, y + 2, null);
            canvas.drawText(gote_name, x3, ty, paint);
            canvas.drawText(gote_time, tkm, ty, paint);
        }

        // The second label is the top band at y = 0, with the other player's marker, name and
        // times.
        y = 0;
        y2 = y + INFO_LABEL_H;
        rect = new Rect(x, y, x2, y2);
        paint.setColor(Color.rgb(255, 255, 255));
        canvas.drawRect(rect, paint);

        ty = y + y_text;

        if (mode == MODE_PLAY1 || mode == MODE_PLAY2) {
            if (cbd.teban == 0 && bdinv_flg == false) {
                paint.setColor(Color.rgb(0, 0, 0xff));
            } else if (cbd.teban != 0 && bdinv_flg == true) {
                paint.setColor(Color.rgb(0, 0, 0xff));
            } else {
                paint.setColor(Color.rgb(0, 0, 0));
            }
        } else {
            paint.setColor(Color.rgb(0, 0, 0));
        }

        int y_off = 2;
        if (app.w1440_flg == true) {
            y_off = 8;
        }
        if (bdinv_flg == false) {
            canvas.drawBitmap(image_gote, x, y + y_off, null);
            canvas.drawText(gote_name, x3, ty, paint);
            canvas.drawText(gote_time, tkm, ty, paint);
        } else {
            canvas.drawBitmap(image_sente, x, y + y_off, null);
            canvas.drawText(sente_name, x3, ty, paint);
            canvas.drawText(sente_time, tkm, ty, paint);
        }
    }

    /**
     * Invalidates both name bands; MyTimerTask calls it every second, so the running clock
     * repaints without redrawing the board.
     */
    void UpdateName() {
        int x1, x2, y, y1, y2;
        y = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP + SQ_SIZE_Y + MOTI_EDGE_Y + INFO_LABEL_MARGIN_Y;
        x1 = 0;
        x2 = x1 + NAME_LABEL_WIDTH;
        y1 = y;
        y2 = y + INFO_LABEL_H;

        Rect rect = new Rect(x1, y1, x2, y2);

        invalidate(rect);

        y = 0;
        y2 = y + INFO_LABEL_H;
        rect = new Rect(x1, y, x2, y2);
        invalidate(rect);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("K", "surfaceCreated");

    }

    /**
     * Nulling thread makes the loop in run exit after its current sleep.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread = null;
    }

    /**
     * The sound pool lives only while the view is attached: slot 0 for selection, slot 1 for
     * placing a piece, slot 2 for errors. onDetachedFromWindow releases it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSoundPool = new SoundPool(MAX_SOUND_COUNT, AudioManager.STREAM_MUSIC, 0);
        mSounds[0] = mSoundPool.load(getContext(), R.raw.mokin_k, 1);
        mSounds[1] = mSoundPool.load(getContext(), R.raw.ke22c, 1);
        mSounds[2] = mSoundPool.load(getContext(), R.raw.buuu_k, 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSoundPool.release();
    }

    /**
     * Locks and posts the surface canvas every 500 ms while thread is non-null; surfaceDestroyed
     * ends the loop.
     */
    @Override
    public void run() {
        Canvas canvas = null;
        while (thread != null) {
            canvas = holder.lockCanvas();
            holder.unlockCanvasAndPost(canvas);
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The flip preference is read first so that every helper called below sees the same
        // orientation in this pass.
        bdinv_flg = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getString(R.string.pref_frip_checkbox), false);
        if (app.ZenPadS8_flg) {
            int w = app.display_width;
            int h = app.display_height;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(77, 77, 77));
            canvas.drawRect(new Rect(0, 0, w, h), paint); // 塗りつぶし
        }

        if (image != null) {
            canvas.drawBitmap(image, 0, IMAGE_OFF, null);
        }
        drawBoard(canvas);
        DrawMoveText(canvas);
        DrawName(canvas);
    }

    /**
     * Repaints only what a move changes: the previous destination highlight, the origin square
     * unless it is a drop, the new destination, the mover's hand row after a drop or capture, and
     * the move label. Moves with t of 10 or less repaint nothing.
     */
    void ExcmovDisp(Move mov) {
        int t;
        if (mov.t <= 10)
            return;
        t = kifu.get_last_disp_move1().t & 0x7f;
        UpdateSquare(t);
        if (mov.f <= 99) {
            UpdateSquare(mov.f);
        }
        UpdateSquare(mov.t & 0x7f);
        if (mov.f > 99 || mov.c != 0) {
            // ExecMove flips teban before calling here, so SENTE - cbd.teban is the side that just
            // moved, whose hand changed.
            UpdateKomadai(SENTE - cbd.teban);
        }
        UpdateMoveText();
    }

    void set_last_move_tick() {
        last_move_time = System.currentTimeMillis();
    }

    /**
     * Returns a nonzero code from store_kifu or current_p_susumeru unchanged, 1 when a play move
     * has t == 1, and 0 otherwise. In PLAY mode the clock is stopped first and the elapsed whole
     * seconds since the last tick are stored with the move.
     */
    int ExecMove(ExeMode exe_mode, Move mov, int mov_sound) {

        int r = 0;
        long last_move;
        int move_time;

        if (exe_mode == ExeMode.EXE_MODE_PLAY) {
            stopTimer();
            last_move = System.currentTimeMillis();
            move_time = (int) (last_move - last_move_time) / 1000;
            r = kifu.store_kifu(cbd, start, mov, move_time);
            if (r != 0) {
                Log.d("K", "ExecMove store_kifu r=" + r);
                return r;
            }

            // セーブする
            app.autoSave();

            // A t of 1 is stored and saved but never applied to the board, and the clock stays
            // stopped.
            if (mov.t == 1) {
                return 1;
            }

            // 次使うためセット
            set_last_move_tick();
            // タイマー再開
            startTimer();
        } else {
            r = kifu.current_p_susumeru(mov);
            if (r != 0) {
                return r;
            }
        }

        // Every move applied here increases move_no, but only t above 10 passes the turn, so
        // special moves take a number without changing the side to move.
        cbd.exec_move(mov);
        kifu.move_no += 1;
        if (mov.t > 10)
            cbd.FripTeban();

        if (exe_mode != ExeMode.EXE_MODE_SILENT) {
            ExcmovDisp(mov);
        }

        if (mov.t < 11) { // 特殊手
            return 0;
        }

        // A mov_sound of 0 plays the sound only outside SILENT mode, while a nonzero value always
        // plays it.
        if (mov_sound == 0) {
            if (exe_mode != ExeMode.EXE_MODE_SILENT) {
                playKomaoto();
            }
        } else {
            playKomaoto();
        }

        if (exe_mode == ExeMode.EXE_MODE_PLAY) {
            set_last_move_tick();
        }

        return 0;
    }

    /**
     * Returns 1 at the starting position and 0 otherwise. For a normal move teban is flipped back
     * before the board undo, mirroring ExecMove. Special moves only repaint; disp > 0 plays the
     * sound and repaints, and sound alone only plays it.
     */
    int BackMove(int sound, int disp) {
        if (kifu.move_no <= 0) {
            return 1;
        }
        Kifup kifup = kifu.get_kifup_n(kifu.move_no);
        if (kifup.t >= 11) {
            cbd.FripTeban();
        }
        Move mov = kifu.kp_to_move(kifup);
        cbd.BackMove(mov);
        kifu.move_no = kifu.move_no - 1;
        kifu.current_p_back();
        if (kifup.t < 11) { // 特殊手
            invalidate();
            return 0;
        } else if (disp > 0) {
            playKomaoto();
            invalidate();
        } else if (sound != 0) {
            playKomaoto();
        }
        return 0;
    }

    /**
     * Maps a touch to a selection code given the current selection f. It returns a square 11 to 99
     * in the grid band, a hand code (kind | 0x80, plus 0x10 for the SENTE hand) in a hand row, 0
     * to ignore the tap, and -1 to cancel. In edit or PLAY2 modes the hand rows can also give 1 or
     * 2.
     */
    int xy_to_sq(int x, int y, int f) {
        int s, sq, tx, ty;
        int hand_x;
        int hand_flg;
        int k, m;

        // Column counted from the left edge of the grid; it is computed before the band checks and
        // used only in the grid band.
        hand_x = (x - BD_ORG_X) / SQ_SIZE_X;

        s = 0;
        if (bdinv_flg == false)
            s = SENTE;

        // While a destination is awaited, taps more than a quarter square beyond the grid's top or
        // bottom are rejected.
        if (mode == MODE_PLAY2) {
            if (y > BD_ORG_Y + SQ_SIZE_Y * 9 + (EDGE_Y + SQ_SIZE_Y / 4)) {
                return -1;
            }
            if (y < BD_ORG_Y - EDGE_Y - SQ_SIZE_Y / 4) {
                return -1;
            }
        }

        int n_hand = 0;
        if (cbd.teban != 0) {
            n_hand = cbd.motigoma[1][0];
        } else {
            n_hand = cbd.motigoma[0][0];
        }

        hand_flg = 0;

        // 盤上(上下に半マスの余裕)
        if (y >= BD_ORG_Y - SQ_SIZE_Y / 2 && y <= BD_ORG_Y + SQ_SIZE_Y * 9 + SQ_SIZE_Y / 2) {
            hand_flg = 1;
        }

        if (hand_flg != 0) {
            // Example with defaults, not flipped: a tap at (200, 300) gives hand_x = 190 / 51 = 3,
            // so tx = 6, and m = 198 / 53 = 3, so ty = 4 and sq = 64; flipped, the same tap gives
            // 46.
            tx = 9 - hand_x;
            m = (y - BD_ORG_Y) / SQ_SIZE_Y;
            ty = m + 1;

            // Taps in the half-square margins above and below the grid, and beyond its sides, are
            // clamped onto the nearest edge square.
            if (ty > 9)
                ty = 9;
            if (ty < 1)
                ty = 1;
            if (tx < 1)
                tx = 1;
            if (tx > 9)
                tx = 9;

            Log.d("K", "xy_to_sq x=" + hand_x);

            if (bdinv_flg == true) {
                tx = 10 - tx;
                ty = 10 - ty;
            }
            sq = tx * 10 + ty;

            short board_sq = cbd.board[sq];

            // Picking needs a piece of the side to move with at least one generated move.
            if (mode == MODE_PLAY1) {

                if (board_sq == 0) {
                    return 0;
                }
                short sente_or_gote = (short) (board_sq & SENTE);
                if (sente_or_gote != cbd.teban) {
                    return 0;
                }
                int[] move = new int[40];
                int n = cbd.gen_move(sq, sente_or_gote, move);
                if (n == 0) {
                    return 0;
                }

            } else if (mode == MODE_PLAY2) {
                // Tapping another piece of the side to move that has moves returns it so
                // ModePlay2Proc can switch the selection; when a hand piece is being dropped,
                // occupied squares give 0.
                if (board_sq > 0) {
                    short sente_or_gote = (short) (board_sq & SENTE);
                    if (sente_or_gote == cbd.teban) {
                        int[] move = new int[40];
                        int n = cbd.gen_move(sq, sente_or_gote, move);
                        if (n == 0) {
                            return 0;
                        }
                        return sq;
                    }
                }

                if (f > 99) {
                    if (board_sq > 0) {
                        return 0;
                    }
                }

            } else if (mode == MODE_EDIT1) {
                if (board_sq == 0) {
                    return 0;
                }
            } else if (mode == MODE_EDIT2) {
                // In edit placement a king (GY) may be dropped back on its own square, but nothing
                // may cover a king, and a hand or special source may not cover any piece.
                int fk = cbd.FromToK(f) & 0xf;
                int tk = board_sq & 0xf;

                if (fk == GY) {
                    if (sq == f) {
                        return sq;
                    }
                }

                if (board_sq > 0 && (tk == GY || f < 11 || f > 99)) {
                    return 0;
                }
            }

            return sq;

        } else if (y > BD_ORG_Y + SQ_SIZE_Y * 9) {

            if (f > 0) {
                k = cbd.FromToK(f);
                if ((k & 0xf) == GY)
                    return 0;
                if (f > 99) {
                    if ((k & SENTE) == s) {
                        return -1;
                    }
                }
            }

            if (mode == MODE_EDIT2) {
                return 1;
            }

            // Inverse of DrawMotiN's bottom layout, which puts kind mm at slot 7 - mm: slot 0
            // gives kind 7 and slot 6 gives kind 1; anything else gives 0.
            int wm = (x - BD_ORG_X) / (SQ_SIZE_X + MOTI_TEXT);
            k = 9 - wm - 2;

            System.out.println("hand_y=" + y + " k=" + k);
            if (k < 1 || k > 7) {
                return 0;
            }

            // The bottom hand is motigoma[1], the SENTE hand, unless the board is flipped.
            m = 0;
            if (s != SENTE)
                m = 0;
            else
                m = 1;
            if (cbd.motigoma[m][k] == 0)
                return 0;
            if (s != SENTE) {
                k |= 0x80;
            } else {
                k |= 0x90;
            }

            return k;
        } else if (y < BD_ORG_Y) {
            if (f > 0) {
                k = cbd.FromToK(f);
                if ((k & 0xf) == GY)
                    return 0;
                if (f > 99) {
                    if ((k & SENTE) != s) {
                        return -1;
                    }
                }
            }

            if (mode == MODE_PLAY2) {
                return 2;
            } else if (mode == MODE_EDIT1 || mode == MODE_EDIT2) {
                // 編集中はどちらの駒台も選べる
            } else {
                if (cbd.teban == s) {
                    return 0;
                }
            }
            // The top row is laid out from the left, so slot 0 is kind 1.
            int wm = (x - BD_ORG_X) / (SQ_SIZE_X + MOTI_TEXT);
            k = wm + 1;

            System.out.println("hand_y=" + y + " k=" + k);
            if (k < 1 || k > 7) {
                return 0;
            }

            m = 0;
            if (s != SENTE)
                m = 1;
            else
                m = 0;
            if (cbd.motigoma[m][k] == 0)
                return 0;
            if (s != SENTE) {
                k |= 0x90;
            } else {
                k |= 0x80;
            }
            return k;
        }
        return 0;
    }

    /**
     * Records the picked square and piece code and always returns 1, so ModePlay1Proc always
     * enters MODE_PLAY2 after a successful pick.
     */
    int DragStart(int f, int k) {
        Log.d("K", "DragStart");
        drag_flg = 1;
        drag_f = f;
        drag_k = k;
        return 1;
    }

    /**
     * Called for the next tap after a pick. In PLAY2 it completes or changes the selection, and
     * drag_flg becomes 2 if the mode is still PLAY2 afterwards.
     */
    void DragEnd(int x, int y) {
        Log.d("K", "DragEnd");

        drag_flg = 0;
        if (mode == MODE_PLAY2) {
            ModePlay2Proc(x, y);
            if (mode == MODE_PLAY2) {
                drag_flg = 2;
            }
        } else if (mode == MODE_EDIT2) {
            if (mode == MODE_EDIT2) {
                drag_flg = 2;
            }
        }
    }

    /**
     * Returns the xy_to_sq code. A positive code becomes human_move.f, with k taken from the hand
     * code or the board, the mode switches to PLAY2, and the square and its guide dots are
     * repainted.
     */
    int ModePlay1Proc(int x, int y) {
        int r;
        int s;

        Log.d("K", "ModePlay1Proc");

        s = xy_to_sq(x, y, 0);

        Log.d("K", "ModePlay1Proc f=" + s);

        System.out.println("hand_x=" + x);
        if (s > 0) {
            human_move.f = (short) s;
            // Square codes are below 0x80, so s & 0x90 is 0 or 0x10 for them and they fall through
            // to the board lookup; 0x90 marks a SENTE hand piece and 0x80 a GOTE one.
            r = s & 0x90;
            if (r == 0x90) {
                human_move.k = (short) ((s & 0x7) | 0x80);
            } else if (r == 0x80) {
                human_move.k = (short) (s & 0x7);
            } else {
                human_move.k = cbd.board[s];
            }

            r = DragStart(s, human_move.k);
            if (r != 0) {
                mode = MODE_PLAY2;

                UpdateSquare(s);
                guide_update(s);

                playSoundSelect();
            }
        }
        return s;
    }

    void human_move() {
        UpdateName();
    }

    /**
     * k and c are refreshed from the board here because the promotion dialog may run this long
     * after the pick.
     */
    void exec_human_move() {
        human_move.k = cbd.FromToK(human_move.f);
        human_move.c = cbd.board[human_move.t & 0x7f];
        int r = ExecMove(ExeMode.EXE_MODE_PLAY, human_move, 1);
        // -1 and -2 from ExecMove end the game with an error message and leave play mode.
        if (r == -1) {
            gameEnd();
            app.showKifuStoreError();
            app.PlayEnd();
            invalidate();
            return;
        }
        if (r == -2) {
            gameEnd();
            app.showKifuOver();
            app.PlayEnd();
            invalidate();
            return;
        }
        if (human_move.t < 11) {
            return;
        }

        // A count of 4 or more from kifu.perpetual_now ends the game through perpetual.
        if (kifu.perpetual_now(cbd) >= 4) {
            perpetual();
            app.showPerpetual();
            app.PlayEnd();
            return;
        }

        mode = MODE_PLAY1;

        human_move();

    }

    /**
     * Handles the destination tap: it re-selects another own piece, cancels on a negative code or
     * the same square, rejects illegal moves with a message and the error sound, asks about
     * optional promotion, or executes the move.
     */
    private int ModePlay2Proc(int x, int y) {
        int s;

        Log.d("K", "ModePlay2Proc");

        short f = human_move.f;
        s = xy_to_sq(x, y, f);
        if (s == 0) {
            return 0;
        }
        if ((s >= 0) && (s != f)) {
            short b = cbd.FromToK(s);
            if ((b != 0) && ((b & SENTE) == cbd.teban)) { // 手番の自分の駒
                UpdateSquare(f);
                guide_update(f);
                human_move.f = (short) s;
                playSoundSelect();
                human_move.k = cbd.FromToK(s);
                UpdateSquare(s);
                guide_update(s);
                return 1;
            }

            // A promote result of 2 forces bit 0x80 onto the destination and 1 opens the Yes/No
            // dialog; tstlgl checks the destination with any forced bit already set.
            int r = cbd.promote(f, s, human_move.k);

            if (r == 2) { // 強制成り
                s |= 0x80;
            }

            human_move.t = (short) s;
            int lgl = cbd.tstlgl(human_move.f, s, cbd.teban);

            if (lgl != 0) {
                String msg = String.format("err=%d", lgl);
                Log.d("K", msg);

                // Only codes 12, 13 and 2 get a toast; every nonzero code plays the error sound
                // and returns to picking.
                if (lgl == 12) {
                    if (Language.equals("ja")) {
                        msg = "王手です。";
                    } else {
                        msg = "Check";
                    }
                    Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
                } else if (lgl == 13) {
                    if (Language.equals("ja")) {
                        msg = "二歩です。";
                    } else {
                        msg = "Two Powns.";
                    }
                    Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
                } else if (lgl == 2) {
                    if (Language.equals("ja")) {
                        msg = "打歩詰です。";
                    } else {
                        msg = "Drop Pown mate.";
                    }
                    Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
                }

                playErrorSound();
                mode = MODE_PLAY1;
                invalidate();
                return 0;
            }

            // The dialog finishes the move later, so the mode drops back to PLAY1 now while
            // human_move.t already holds the destination.
            if (r == 1) { // 選択成り
                showPromoteDialog((Activity) getContext());
                mode = MODE_PLAY1;
                return 0;
            }

            exec_human_move();

        } else {
            Log.i("K", "cancel the selection");
            mode = MODE_PLAY1;
            UpdateSquare(f);
            guide_update(f);
            return 0;
        }
        return 0;
    }

    /**
     * Stops the clock and saves before leaving play mode, so the saved record includes the last
     * stored move's time.
     */
    void gameEnd() {
        stopTimer();
        app.autoSave();
        mode = MODE_MAIN;
    }

    /**
     * Prepares play from the current position: a special move at the end is taken back first,
     * later moves are cleared unless current is true with branching on, and at move 0 the start
     * time and default names are set. It ends in MODE_PLAY1 with the clock started.
     */
    void gameStart(boolean current) {

        // 最後の着手が特殊手の場合の処理を先にする
        if (kifu.get_last_move().t < 11) {
            BackMove(0, 0);
            invalidate();
        }

        Log.d("K", "==gameStart 手数=" + kifu.move_no + " 手番=" + cbd.teban);

        // 現在の手以降を消す
        if (current == false || app.bunki_flg == false) {
            kifu.clear_kifu_later(kifu.move_no);
        }

        if (kifu.move_no == 0) {

            if (current == false || app.bunki_flg == false) {
                kifu.clear_kifu();
            }

            if (current == false || kifu.get_kifu_size() == 0) {

                /* 開始日付を設定 */
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DATE);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);

                kifu.date = String.format("%4d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
            }
            // Default names depend on cbd.teai: above zero, the handicap labels are used.
            if (sente == 0 && current == false) {
                if (cbd.teai > 0) {
                    kifu.sente_name = "下手";
                } else {
                    kifu.sente_name = "先手";
                }
            }
            if (gote == 0 && current == false) {
                if (cbd.teai > 0) {
                    kifu.gote_name = "上手";
                } else {
                    kifu.gote_name = "後手";
                }
            }
        }

        invalidate();
        app.autoSave();
        mode = MODE_PLAY1;

        // 次使うためセット
        set_last_move_tick();

        startTimer();

    }

    /**
     * Moves silently to move number no, clamped to at least 0: forward through ExecMove in SILENT
     * mode, backward through BackMove.
     */
    public void jump(int no) {

        if (app.bunki_show_flg == true) {
            app.hideBunkiButtons();
        }

        if (no < 0)
            no = 0;
        if (kifu.move_no < no) {
            while (kifu.move_no < no) {
                if (kifu.can_susumeru() == true) {
                    Move mov = kifu.get_next_move();
                    // Forward jumping stops before a move whose t is between 1 and 10, so such
                    // moves are never passed over silently.
                    if (mov.t <= 10 && mov.t != 0)
                        break;

                    ExecMove(ExeMode.EXE_MODE_SILENT, mov, 0);
                } else {
                    break;
                }
            }
        } else if (kifu.move_no > no) {
            // Each BackMove lowers move_no by one, and no is at least 0, so this loop ends.
            while (kifu.move_no > no) {
                BackMove(0, 0);
            }
        }

        invalidate();
        app.mainteReplayButtons();

    }

    /**
     * Plays every remaining move silently, stopping after the first special move, then clears
     * continuous replay.
     */
    void replay_last() {

        if (app.bunki_show_flg == true) {
            app.hideBunkiButtons();
        }

        Move mov;

        while (kifu.can_susumeru() == true) {
            mov = kifu.get_next_move();
            ExecMove(ExeMode.EXE_MODE_SILENT, mov, 0);
            if (mov.t < 11) {
                break;
            }
        }
        invalidate();

        renzoku_replay_go = 0;
        app.mainteReplayButtons();

    }

    /**
     * Resets by copying start into cbd and restarting kifu, with no per-move undo.
     */
    void replay_top() {

        if (app.bunki_show_flg == true) {
            app.hideBunkiButtons();
        }

        cbd.Copy(start);
        kifu.start();
        invalidate();

        renzoku_replay_go = 0;
        app.mainteReplayButtons();

    }

    /**
     * When the next position has more than one branch and the branch buttons are hidden, it shows
     * them and does not move; a call while they are shown hides them and advances.
     */
    void replay_next() {

        Log.d("K", "replay_next move_no=" + kifu.move_no);

        if (kifu.can_susumeru() == false) {
            return;
        }

        if (app.bunki_show_flg == true) {
            app.hideBunkiButtons();
        } else {
            int m = kifu.getBranchN();
            if (m > 1) {
                app.showBunkiButtons();
                return;
            }
        }

        Move mov;

        mov = kifu.get_next_move();

        Log.d("K", "replay_next f=" + mov.f + " t=" + mov.t);

        // Moves with t of 10 or less are played only when t is not 1 and f is positive.
        if (mov.t > 10 || (mov.t != 1 && mov.f > 0)) {
            ExecMove(ExeMode.EXE_MODE_REPLAY, mov, 1);
            invalidate();
            app.mainteReplayButtons();
            app.showComment();
        }
    }

    /**
     * Steps back one move with sound and repaint; BackMove itself does nothing at move 0.
     */
    void replay_back() {

        Log.d("K", "replay_back move_no=" + kifu.move_no);

        if (app.bunki_show_flg == true) {
            app.hideBunkiButtons();
        }

        BackMove(1, 1);
        invalidate();

        app.mainteReplayButtons();
        app.showComment();

    }

    public void chudan() {
        gameEnd();
    }

    /**
     * toryo, jishogi, hansoku, timeup and perpetual each record a special move with f = 1 and a
     * fixed t below 11 through the PLAY path of ExecMove, then end the game.
     */
    public void toryo() {
        Move mov = new Move();
        mov.f = 1;
        mov.t = 0;
        ExecMove(ExeMode.EXE_MODE_PLAY, mov, 1);
        gameEnd();
    }

    public void jishogi() {
        Move mov = new Move();
        mov.f = 1;
        mov.t = 5;
        ExecMove(ExeMode.EXE_MODE_PLAY, mov, 1);
        gameEnd();
    }

    public void hansoku() {
        Move mov = new Move();
        mov.f = 1;
        mov.t = 2;
        ExecMove(ExeMode.EXE_MODE_PLAY, mov, 1);
        gameEnd();
    }

    public void timeup() {
        Move mov = new Move();
        mov.f = 1;
        mov.t = 9;
        ExecMove(ExeMode.EXE_MODE_PLAY, mov, 1);
        gameEnd();
    }

    private void perpetual() {
        Move mov = new Move();
        mov.f = 1;
        mov.t = 7;
        ExecMove(ExeMode.EXE_MODE_PLAY, mov, 1);
        gameEnd();
    }

    /**
     * Takes back the last move, sound and repaint included, and removes it from the record, but
     * only when both sente and gote are zero; the mode is reset to picking in any case.
     */
    public void Modosu() {

        Log.d("K", "Modosu move_no=" + kifu.move_no);

        if (matta_flg > 0)
            return;
        if (kifu.move_no <= 0) {
            return;
        }
        matta_flg = 1;

        mode = MODE_PLAY1;
        drag_flg = 0;

        if (sente == 0 && gote == 0) {
            Move mov = kifu.get_last_move();

            Log.d("K", "last_move f=" + mov.f + " t=" + mov.t);

            BackMove(1, 1);
            kifu.clear_kifu_move(kifu.get_current_p(), mov);
        }
        invalidate();

        matta_flg = 0;

    }

    void lastPositionMessage() {
        if (Language.equals("ja")) {
            Toast.makeText(this.app, "最終局面です。", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.app, "Last position", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the down position used by onTouchUp's tap test and clears any long press from the
     * previous gesture.
     */
    private void onTouchDown(MotionEvent e) {
        gestureStartPointX = touchX = (int) e.getX();
        gestureStartPointY = touchY = (int) e.getY();
        longPressed = false;
    }

    private void onTouchMove(MotionEvent e) {
        touchX = (int) e.getX();
        touchY = (int) e.getY();
        Log.i("K", "onTouchMove x=" + touchX + " y=" + touchY);
    }

    private void onTouchUp(MotionEvent e) {
        touchX = (int) e.getX();

        touchY = (int) e.getY();
        Log.d("K", "onTouchUp x=" + touchX + " y=" + touchY);
        if( longPressed == true ) {
            Log.d("K", "*longPressed cncel");
            return;
        }
        
        // Example: a finger that moves 15 pixels across and 5 down is still a tap; 25 pixels on
        // either axis is not.
        int sx = Math.abs(touchX - gestureStartPointX);
        int sy = Math.abs(touchY - gestureStartPointY);

        if (sx <= TAP_WIDTH && sy <= TAP_WIDTH) {

            Log.d("K", "Tap mode=" + mode);

            if (drag_flg > 0) {
                DragEnd(touchX, touchY);
                return;
            }

            // Top of the move and name label band, computed as in DrawMoveText without its nexus7
            // offsets.
            int labelY = BD_ORG_Y + SQ_SIZE_Y * 9 + EDGE_Y + Y_GAP + SQ_SIZE_Y + MOTI_EDGE_Y + INFO_LABEL_MARGIN_Y;
            if (mode == MODE_PLAY1) {

                if (touchY >= labelY && touchY <= labelY + INFO_LABEL_H) {
                    if (touchX >= MOVE_LABEL_X) {
                        app.showKifuListDialog();
                    } else {// 情報ダイアログ表示
                        app.gameInfoDialog().show();
                    }
                } else {
                    ModePlay1Proc(touchX, touchY);
                }
            } else if (mode == MODE_MAIN) {

                if (renzoku_replay_go != 0) {
                    app.replay_stop();
                    return;
                }

                // In browse mode taps below the labels are ignored. The band from the grid's
                // bottom edge to the label bottom, which includes the bottom hand row, opens the
                // kifu list on the right or the game info dialog on the left.
                if (touchY > labelY + INFO_LABEL_H) {
                    return;
                }

                int labelY2 = BD_ORG_Y + SQ_SIZE_Y * 9;

                if (touchY >= labelY2 && touchY <= labelY + INFO_LABEL_H) {
                    if (touchX >= MOVE_LABEL_X) {
                        // 棋譜一覧ダイアログ
                        app.showKifuListDialog();
                    } else {// 情報ダイアログ表示
                        app.gameInfoDialog().show();
                    }
                } else if (touchY <= BD_ORG_Y + SQ_SIZE_Y * 9) {

                    // On the grid, the right three columns step forward, the left three step back,
                    // and the middle three do nothing.
                    if (touchX >= BD_ORG_X + SQ_SIZE_X * 6) {
                        if (kifu.can_susumeru() == false) {
                            lastPositionMessage();
                            return;
                        }
                        replay_next();
                        app.mainteReplayButtons();
                    } else if (touchX <= BD_ORG_X + SQ_SIZE_X * 3) {
                        app.hideBunkiButtons();
                        if (kifu.move_no <= 0) {
                            return;
                        }
                        replay_back();
                        app.mainteReplayButtons();
                    }
                }
            }
        }
    }

    private void onTouchCancel(MotionEvent e) {
        touchX = (int) e.getX();
        touchY = (int) e.getY();
        Log.i("K", "onTouchCancel x=" + touchX + " y=" + touchY);
    }

    /**
     * The gesture detector sees every event first. If it consumes one, or a long press is active,
     * the manual tap handling below is skipped, and the method always reports the event as
     * handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        boolean result = this.gestureDetector.onTouchEvent(e);
        if (result == true) {
            return true;
        }
        
        if( longPressed == true ) {
            return true;
        }

        touchX = (int) e.getX();
        touchY = (int) e.getY();

        touchAction = e.getAction();

        if (touchAction == MotionEvent.ACTION_DOWN) {
            onTouchDown(e);
        }
        if (touchAction == MotionEvent.ACTION_MOVE) {
            onTouchMove(e);
        }
        if (touchAction == MotionEvent.ACTION_UP) {
            onTouchUp(e);

        }
        if( touchAction == MotionEvent.ACTION_CANCEL ) {
            onTouchCancel(e);
        }

        return true;
    }

    /**
     * Uses touchX and touchY stored by the last handled event. In browse mode, the right or left
     * three columns start continuous replay and set longPressed, and the central 3 by 3 squares
     * flip the board.
     */
    @Override
    public void onLongPress(MotionEvent e) {

        Log.d("K", "onLongPress");

        if (mode == MODE_MAIN) {
            if (touchX >= BD_ORG_X + SQ_SIZE_X * 6) {

                if (kifu.can_susumeru() == false) {

                    lastPositionMessage();
                    return;
                }

                app.replay_go_repeat();
                longPressed = true;
            } else if (touchX <= BD_ORG_X + SQ_SIZE_X * 3) {
                if (kifu.move_no <= 0) {
                    return;
                }
                app.replay_bak_repeat();
                longPressed = true;
            } else if (touchX >= BD_ORG_X + SQ_SIZE_X * 3 && touchX <= BD_ORG_X + SQ_SIZE_X * 6) {
                if (touchY >= BD_ORG_Y + SQ_SIZE_Y * 3 && touchY <= BD_ORG_Y + SQ_SIZE_Y * 6) {
                    playKomaoto();
                    app.flip();
                }
            }
        }

    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d("K", "onDoubleTap");

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Log.v("INFO", "onDoubleTapEvent");
        return false;
    }

    /**
     * Returning true while continuous replay runs stops it and consumes the down event, so
     * onTouchEvent returns early and that touch starts no tap.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.d("K", "onDown");
        longPressed = false;

        if (renzoku_replay_go != 0) {
            app.replay_stop();
            return true;
        }

        return false;
    }

    /**
     * A flick counts as horizontal when it travels at least 60 pixels across at a horizontal to
     * vertical ratio of at least 2.9, and as vertical under the same test with the axes swapped.
     * Example: 120 across and 40 down gives 3.0 and qualifies.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        float speed_y, speed_x;
        float rate_spd, rate_len;

        speed_x = Math.abs(velocityX);
        speed_y = Math.abs(velocityY);
        if (speed_y != 0) {
            rate_spd = speed_x / speed_y;
        } else {
            rate_spd = 0;
        }

        int y = (int) e1.getY();

        float len_x = Math.abs(e2.getX() - e1.getX());
        float len_y = Math.abs(e2.getY() - e1.getY());
        if (len_y != 0) {
            rate_len = len_x / len_y;
        } else {
            rate_len = 0;
        }

        float dist_rate;
        if (len_x != 0) {
            dist_rate = len_y / len_x;
        } else {
            dist_rate = 0;
        }

        float distance_x = e2.getX() - e1.getX();
        float distance_y = e2.getY() - e1.getY();

        Log.d("K", "onFling velocityX=" + velocityX + " velocityY=" + velocityY + " rate=" + rate_spd);

        Log.d("K", "lenx=" + distance_x + " leny=" + len_y + " rate_len=" + rate_len);
        Log.d("K", "distance_x=" + distance_x + " distance_y=" + distance_y);

        if (len_x >= 60 && rate_len >= 2.9f) {
            Log.d("K", "*Horizontal Flick Detect!");
            if (mode == MODE_MAIN) {
                // In browse mode a horizontal flick starting below the fifth rank opens the
                // animation instead of replaying; higher up, a right flick jumps to the last move
                // and a left one to the start.
                if (y > BD_ORG_Y + SQ_SIZE_Y * 5) {
                    app.toKansenAnim();
                    return true;
                }

                if (distance_x > 0) {
                    if (kifu.can_susumeru() == true) {
                        replay_last();
                        playKomaoto();
                        return true;
                    }
                } else {
                    if (kifu.move_no <= 0) {
                        return false;
                    }
                    replay_top();
                    playKomaoto();
                    return true;
                }
            }
        }

        // An upward vertical flick in any mode opens the menu dialog; downward flicks do nothing.
        if (len_y >= 60 && dist_rate >= 2.9f) {
            Log.d("K", "*Vertical Flick Detect!");

            if (distance_y < 0) {
                app.showMenuDialog();
            }
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.v("INFO", "onShowPress");

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.v("INFO", "onSingleTapUp");
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Log.v("INFO", "onSingleTapConfirmed");
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    public void onCompletion(MediaPlayer mp) {
    }

}
