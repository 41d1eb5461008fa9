/*
 * Holds a shogi position and applies the rules to it: a 111-entry square array indexed x*10+y,
 * hand counts for each side, and the king squares. set_teai lays out an even or handicap start.
 * gen and gen_kiki produce destinations and attacks from the STEP/SLIDE offset tables. tstlgl
 * checks a move by playing it with exec_move, testing for check, and undoing it with BackMove.
 * exec_move and BackMove must be called as a pair on the same Move, so that the board, the
 * motigoma counts and the king squares in square[39]/[40] return to their prior values.
 */
package com.evrodor.kifu.free;

import java.io.Serializable;

// 盤面と将棋のルール
// 升目 x*10+y (x 筋 1..9, y 段 1..9 上が後手側)、盤外は 255
public class Board implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A piece value ORs SENTE (0x80) into its kind in the low bits, so b & SENTE gives the owner
	 * and b & 0xf the kind. GOTE is zero, so an empty square also masks as Gote, and callers test
	 * b != 0 first.
	 */
	static final int SENTE = 0x80;
	static final int GOTE = 0;

	/**
	 * The constructor fills every entry with 255 and clear_board zeroes only the 81 squares with
	 * both digits 1..9. Indices such as x*10+0 and 100..110 therefore stay 255.
	 */
	public short[] board = new short[111];
	public int teban;
	public int teai;
	/**
	 * exec_move and BackMove change [s][0] together with each per-kind count. set_ou recomputes
	 * [s][0] as the sum of kinds 1..7.
	 */
	public short[][] motigoma = new short[2][8];	// [1] 先手, [0] 後手; [s][0] 合計
	public short[] square = new short[41];		// [39] 先手玉, [40] 後手玉

	// 先手から見た利き (dx, dy) の組、dy<0 が前。後手は dy を反転する
	private static final int[] KIN = { 0,-1, -1,-1, 1,-1, -1,0, 1,0, 0,1 };
	private static final int[] DIAG = { -1,-1, 1,-1, -1,1, 1,1 };
	private static final int[] ORTH = { 0,-1, -1,0, 1,0, 0,1 };
	private static final int[] ALL = { 0,-1, -1,-1, 1,-1, -1,0, 1,0, 0,1, -1,1, 1,1 };
	private static final int[] NONE = {};
	/**
	 * Both tables are indexed by b & 0xf, so promoted kinds (bit 8 added) sit at 9..15. A kind can
	 * have both step and slide entries: kind 14 steps ORTH and slides DIAG, and kind 15 does the
	 * reverse.
	 */
	private static final int[][] STEP = {
		NONE, { 0,-1 }, NONE, { -1,-2, 1,-2 }, { 0,-1, -1,-1, 1,-1, -1,1, 1,1 }, KIN, NONE, NONE, ALL,
		KIN, KIN, KIN, KIN, NONE, ORTH, DIAG };
	private static final int[][] SLIDE = {
		NONE, NONE, { 0,-1 }, NONE, NONE, NONE, DIAG, ORTH, NONE,
		NONE, NONE, NONE, NONE, NONE, DIAG, ORTH };

	// 平手の後手 1段目 (x=1..9)
	private static final short[] BACK = { 0, 2, 3, 4, 5, 8, 5, 4, 3, 2 };
	// 手合ごとに後手(上手)から除く駒の升
	private static final int[][] OTOSU = {
		{}, { 11 }, { 91 }, { 22 }, { 82 }, { 82, 11 }, { 82, 22 }, { 82, 22, 11 },
		{ 82, 22, 11, 91 }, { 82, 22, 11, 91, 21 }, { 82, 22, 11, 91, 81 },
		{ 82, 22, 11, 91, 21, 81 }, { 82, 22, 11, 91, 21, 81, 31, 71 },
		{ 82, 22, 11, 91, 21, 81, 31, 71, 41, 61 } };

	/**
	 * Marks every index as off-board before set_teai(0) clears the 9x9 area, so the frame around
	 * it keeps 255.
	 */
	public Board() {
		for (int i = 0; i < board.length; i++)
			board[i] = 255;
		set_teai(0);
	}

	private static boolean on_board(int x, int y) {
		return x >= 1 && x <= 9 && y >= 1 && y <= 9;
	}

	/**
	 * For teai outside 0..13 the board is left empty with Sente to move and both king squares
	 * zero. Otherwise ranks 1 and 3 get Gote's back rank and pawns, ranks 7 and 9 get Sente's, and
	 * OTOSU[teai] removes Gote's pieces; for example, teai 1 empties only square 11. Any handicap
	 * gives Gote the first move.
	 */
	void set_teai(int teai) {
		this.teai = teai;
		clear_board();
		teban = SENTE;
		if (teai >= 14 || teai < 0)
			return;
		for (int x = 1; x <= 9; x++) {
			board[x * 10 + 1] = BACK[x];
			board[x * 10 + 3] = 1;
			board[x * 10 + 7] = (short) (SENTE | 1);
			board[x * 10 + 9] = (short) (SENTE | BACK[x]);
		}
		board[82] = 7;
		board[22] = 6;
		board[28] = (short) (SENTE | 7);
		board[88] = (short) (SENTE | 6);
		for (int sq : OTOSU[teai])
			board[sq] = 0;
		if (teai > 0)
			teban = GOTE;	// 上手から指す
		set_ou();
	}

	/**
	 * Resets only the playable squares, the hands and the king squares. teban and teai are set by
	 * the caller.
	 */
	void clear_board() {
		for (int x = 1; x <= 9; x++)
			for (int y = 1; y <= 9; y++)
				board[x * 10 + y] = 0;
		for (int s = 0; s < 2; s++)
			for (int k = 0; k < 8; k++)
				motigoma[s][k] = 0;
		square[39] = 0;
		square[40] = 0;
	}

	// 玉の位置と持駒の合計を盤面・持駒から求め直す
	void set_ou() {
		// Kind 8 is the piece this code tracks as the king. The scan runs x then y, so if a side
		// has two such pieces, the later one overwrites the earlier.
		square[39] = 0;
		square[40] = 0;
		for (int x = 1; x <= 9; x++)
			for (int y = 1; y <= 9; y++) {
				short b = board[x * 10 + y];
				if ((b & 0xf) == 8)
					square[(b & SENTE) != 0 ? 39 : 40] = (short) (x * 10 + y);
			}
		for (int s = 0; s < 2; s++) {
			int n = 0;
			for (int k = 1; k <= 7; k++)
				n += motigoma[s][k];
			motigoma[s][0] = (short) n;
		}
	}

	/**
	 * Square codes up to 99 read the board. A larger code is a drop, and the piece is rebuilt from
	 * its low three bits (kind) and bit 0x10 (Sente).
	 */
	short FromToK(int f) {
		if (f <= 99)
			return board[f];
		return (short) ((f & 7) | ((f & 0x10) != 0 ? SENTE : 0));
	}

	// 駒 k を f に置いたときの行先。own: 自駒の升も含める(利きの計算用)
	private int gen(int f, int k, int[] to, boolean own) {
		// Fills to[1..n] and returns n, leaving to[0] unused. d flips dy so that Gote moves toward
		// larger y. A slide stops at the first occupied square and includes it only if it holds an
		// enemy piece or own is set. Callers pass 40-entry arrays.
		int s = k & SENTE;
		int kind = k & 0xf;
		int d = (s != 0) ? 1 : -1;
		int fx = f / 10, fy = f % 10;
		int n = 0;
		int[] st = STEP[kind];
		for (int i = 0; i < st.length; i += 2) {
			int x = fx + st[i], y = fy + st[i + 1] * d;
			if (!on_board(x, y))
				continue;
			short b = board[x * 10 + y];
			if (!own && b != 0 && (b & SENTE) == s)
				continue;
			to[++n] = x * 10 + y;
		}
		int[] sl = SLIDE[kind];
		for (int i = 0; i < sl.length; i += 2) {
			int x = fx, y = fy;
			while (true) {
				x += sl[i];
				y += sl[i + 1] * d;
				if (!on_board(x, y))
					break;
				short b = board[x * 10 + y];
				if (b != 0) {
					if (own || (b & SENTE) != s)
						to[++n] = x * 10 + y;
					break;
				}
				to[++n] = x * 10 + y;
			}
		}
		return n;
	}

	/**
	 * Returns 0 for an empty or off-board square. Otherwise it generates moves from the piece's
	 * kind with the owner taken from side, not from the board value.
	 */
	int gen_move(int f, int side, int[] to) {
		if (f < 11 || f > 99 || !on_board(f / 10, f % 10))
			return 0;
		short k = board[f];
		if (k == 0)
			return 0;
		return gen(f, (k & 0xf) | (side & SENTE), to, false);
	}

	// side の駒で sq に利いている数。その升を ktr[1..] に入れる
	int gen_kiki(int sq, int side, int flag, int[] ktr) {
		// Each attacking piece adds 1 only once, even if several of its moves reach sq, because
		// the inner loop breaks. own is true, so a square holding side's own piece still counts as
		// covered. Attackers beyond ktr's length are counted but not stored.
		int n = 0;
		int[] to = new int[40];
		for (int x = 1; x <= 9; x++)
			for (int y = 1; y <= 9; y++) {
				int p = x * 10 + y;
				short b = board[p];
				if (b == 0 || (b & SENTE) != (side & SENTE))
					continue;
				int r = gen(p, b, to, true);
				for (int i = 1; i <= r; i++) {
					if (to[i] == sq) {
						n++;
						if (n < ktr.length)
							ktr[n] = p;
						break;
					}
				}
			}
		return n;
	}

	// 0 成れない, 1 成れる, 2 成らなければならない
	int promote(int f, int t, short k) {
		// Drops (f > 99), kind 0, kind 5 and kinds 8 and up return 0. A move may promote when
		// either its start or its end rank is in the zone: 1..3 for Sente, 7..9 for Gote. The
		// result is 2 when kinds 1–2 reach the last rank or kind 3 reaches the last two. For
		// example, Sente kind 3 from 45 to 42 gives ty=2, so the result is 2. tstlgl passes f=0
		// for drops, and fy=0 lets Sente drops past the zone test.
		if (f > 99)
			return 0;
		int kind = k & 0xf;
		if (kind == 0 || kind == 5 || kind >= 8)
			return 0;
		// t & 0x7f removes the promotion flag before the rank is taken.
		int fy = f % 10, ty = (t & 0x7f) % 10;
		if ((k & SENTE) != 0) {
			if (fy > 3 && ty > 3)
				return 0;
			if ((kind <= 2 && ty == 1) || (kind == 3 && ty <= 2))
				return 2;
		} else {
			if (fy < 7 && ty < 7)
				return 0;
			if ((kind <= 2 && ty == 9) || (kind == 3 && ty >= 8))
				return 2;
		}
		return 1;
	}

	// 0 合法, 12 自玉に王手が残る, 13 二歩, 2 打歩詰, その他の非0 反則
	int tstlgl(short f, int t, int teban) {
		// Runs the checks in order. Target off the board or a bad source square gives 1. A wrong
		// owner, an empty square or an empty hand gives 3. An unreachable square or an occupied
		// drop square gives 4. A promotion flag where none is possible gives 5. A piece left with
		// no further move gives 6. Only after these does it play the move to test for check and
		// pawn-drop mate, and BackMove always undoes that trial.
		int to = t & 0x7f;
		boolean pr = (t & 0x80) != 0;
		int tx = to / 10, ty = to % 10;
		if (!on_board(tx, ty))
			return 1;
		teban &= SENTE;
		short k;
		if (f > 99) {
			int kind = f & 7;
			int s = (f & 0x10) != 0 ? 1 : 0;
			if ((s == 1 ? SENTE : GOTE) != teban || kind < 1 || motigoma[s][kind] == 0)
				return 3;
			if (board[to] != 0)
				return 4;
			if (pr)
				return 5;
			k = (short) (kind | teban);
			if (promote(0, to, k) == 2)	// 行き所のない駒
				return 6;
			if (kind == 1) {
				for (int y = 1; y <= 9; y++)
					if (board[tx * 10 + y] == (teban | 1))
						return 13;
			}
		} else {
			if (!on_board(f / 10, f % 10))
				return 1;
			k = board[f];
			if (k == 0 || (k & SENTE) != teban)
				return 3;
			int[] ts = new int[40];
			int n = gen_move(f, teban, ts);
			boolean ok = false;
			for (int i = 1; i <= n; i++)
				if (ts[i] == to)
					ok = true;
			if (!ok)
				return 4;
			int p = promote(f, to, k);
			if (pr && p == 0)
				return 5;
			if (!pr && p == 2)
				return 6;
		}

		Move m = new Move(f, t);
		m.k = k;
		m.c = board[to];
		exec_move(m);
		int r = 0;
		int[] ktr = new int[20];
		// If the mover has no king on the board, that side is never reported as in check.
		int ou = square[teban != 0 ? 39 : 40];
		if (ou != 0 && gen_kiki(ou, teban ^ SENTE, 1, ktr) > 0) {
			r = 12;
		} else if (f > 99 && (f & 7) == 1) {
			int aite = teban ^ SENTE;
			int aou = square[aite != 0 ? 39 : 40];
			if (aou != 0 && aou == to + (teban != 0 ? -1 : 1) && !has_reply(aite))
				r = 2;
		}
		BackMove(m);
		return r;
	}

	// side に王手を外す手があるか。歩の王手は隣接なので合駒(打つ手)は調べない
	private boolean has_reply(int side) {
		// Plays each of side's board moves with exec_move, counts the attackers on side's king,
		// and undoes the move before testing. The board is therefore unchanged whether the method
		// returns early or not. A king move updates square[39]/[40] inside exec_move, so the
		// king's new square is the one tested.
		int[] ts = new int[40];
		int[] ktr = new int[20];
		for (int x = 1; x <= 9; x++)
			for (int y = 1; y <= 9; y++) {
				int p = x * 10 + y;
				short b = board[p];
				if (b == 0 || (b & SENTE) != side)
					continue;
				int n = gen(p, b, ts, false);
				for (int i = 1; i <= n; i++) {
					Move m = new Move(p, ts[i]);
					m.k = b;
					m.c = board[ts[i]];
					exec_move(m);
					int kiki = gen_kiki(square[side != 0 ? 39 : 40], side ^ SENTE, 1, ktr);
					BackMove(m);
					if (kiki == 0)
						return true;
				}
			}
		return false;
	}

	/**
	 * Moves with t below 11 change nothing. A drop takes one piece from the hand. A capture adds
	 * the captured kind's low three bits to the mover's hand, so a promoted piece returns
	 * unpromoted, while a captured king only zeroes its king-square entry. Bit 0x80 of t adds
	 * promotion bit 8.
	 */
	void exec_move(Move m) {
		if (m.t < 11)	// 特殊手
			return;
		int t = m.t & 0x7f;
		int f = m.f;
		short k;
		if (f > 99) {
			int s = (f & 0x10) != 0 ? 1 : 0;
			motigoma[s][f & 7]--;
			motigoma[s][0]--;
			k = (short) ((f & 7) | (s == 1 ? SENTE : 0));
		} else {
			k = board[f];
			board[f] = 0;
		}
		short c = board[t];
		if (c != 0) {
			if ((c & 0xf) == 8) {
				square[(c & SENTE) != 0 ? 39 : 40] = 0;
			} else {
				int s = (k & SENTE) != 0 ? 1 : 0;
				motigoma[s][c & 7]++;
				motigoma[s][0]++;
			}
		}
		if ((m.t & 0x80) != 0)
			k |= 8;
		board[t] = k;
		if ((k & 0xf) == 8)
			square[(k & SENTE) != 0 ? 39 : 40] = (short) t;
	}

	/**
	 * Needs the same Move that exec_move applied, with m.c holding what stood on t before. It
	 * strips bit 8 when the promotion flag is set, puts the captured piece back, and takes it out
	 * of the mover's hand. It also restores the king squares for both the captured and the moved
	 * piece.
	 */
	void BackMove(Move m) {
		if (m.t < 11)	// 特殊手
			return;
		int t = m.t & 0x7f;
		int f = m.f;
		short k = board[t];	// 動いた駒 (成る前に戻す)。m.k と同じ
		if ((m.t & 0x80) != 0)
			k &= ~8;
		short c = m.c;
		board[t] = c;
		if (c != 0) {
			if ((c & 0xf) == 8) {
				square[(c & SENTE) != 0 ? 39 : 40] = (short) t;
			} else {
				int s = (k & SENTE) != 0 ? 1 : 0;
				motigoma[s][c & 7]--;
				motigoma[s][0]--;
			}
		}
		if (f > 99) {
			int s = (f & 0x10) != 0 ? 1 : 0;
			motigoma[s][f & 7]++;
			motigoma[s][0]++;
		} else {
			board[f] = k;
			if ((k & 0xf) == 8)
				square[(k & SENTE) != 0 ? 39 : 40] = (short) f;
		}
	}

	void FripTeban() {
		teban ^= SENTE;
	}

	/**
	 * Copies values into this board's existing arrays rather than replacing them, so the array
	 * objects that other holders reference stay the same.
	 */
	void Copy(Board b) {
		System.arraycopy(b.board, 0, board, 0, board.length);
		teban = b.teban;
		teai = b.teai;
		for (int s = 0; s < 2; s++)
			System.arraycopy(b.motigoma[s], 0, motigoma[s], 0, 8);
		System.arraycopy(b.square, 0, square, 0, square.length);
	}
}
