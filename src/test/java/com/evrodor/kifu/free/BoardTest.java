/*
 * Unit tests for Board: move generation near edges, attack counting, playing and undoing captures
 * and drops, the result codes of tstlgl and promote, and handicap setup. Pieces carry the sente
 * bit 0x80 above a kind, squares are file*10 + rank, and a drop's origin is 0x80 | kind, plus 0x10
 * for sente.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class BoardTest {

	static final int S = 0x80;

	// 空の盤に置いた駒の行先の数
	private static int moves(int sq, int k) {
		Board b = new Board();
		b.set_teai(14);
		b.board[sq] = (short) k;
		// The side comes from the piece's own sente bit, so moves(58, 3) counts for a gote knight.
		return b.gen_move(sq, k & S, new int[40]);
	}

	private static Move play(Board b, int f, int t) {
		Move m = new Move(f, t);
		// Piece and captured contents are recorded before exec_move, which is what lets BackMove
		// restore them later.
		m.k = b.FromToK(f);
		m.c = b.board[t & 0x7f];
		b.exec_move(m);
		return m;
	}

	private static Board empty(int... sqk) {
		Board b = new Board();
		b.set_teai(14);
		for (int i = 0; i < sqk.length; i += 2)
			b.board[sqk[i]] = (short) sqk[i + 1];
		// set_ou runs only after every piece is placed.
		b.set_ou();
		return b;
	}

	@Test
	public void genMoveAtEdges() {
		// Traced counts: a knight on rank 3 reaches 41 and 61; a lance on 19 reaches ranks 8 to 1;
		// a dragon on 11 gets 8 + 8 straight plus 22; a horse on 99 gets 8 diagonal plus 98 and
		// 89; a gote silver on rank 1 has only its three forward squares.
		assertEquals(2, moves(53, S | 3));	// 桂 3段目
		assertEquals(0, moves(52, S | 3));	// 桂 2段目: 動けない
		assertEquals(0, moves(58, 3));		// 後手桂 8段目
		assertEquals(0, moves(41, S | 1));	// 歩 1段目
		assertEquals(8, moves(19, S | 2));	// 香 1筋
		assertEquals(3, moves(51, 4));		// 後手銀 1段目
		assertEquals(2, moves(19, 12));		// 後手成銀 隅
		assertEquals(17, moves(11, S | 15));	// 龍 隅
		assertEquals(10, moves(99, S | 14));	// 馬 隅
		assertEquals(3, moves(11, 8));		// 玉 隅

		// 香: 相手の駒で止まり取れる、自分の駒の手前で止まる
		Board b = empty(15, S | 2, 12, 1);
		int[] to = new int[40];
		// to is filled from index 1, nearest first: 14, 13, then the gote pawn on 12, which may be
		// taken; once 12 is sente's own, the lance stops at 13.
		assertEquals(3, b.gen_move(15, S, to));
		assertEquals(12, to[3]);
		b.board[12] = S | 1;
		assertEquals(2, b.gen_move(15, S, to));

		// 利き: 盤の中身だけから数える
		b = empty(55, 7, 59, S | 8, 44, 3, 99, 6);
		int[] ktr = new int[20];
		// 56 is reached by the gote rook on 55 and the gote knight on 44; 77 only by the bishop on
		// 99 through 88.
		assertEquals(2, b.gen_kiki(56, 0, 1, ktr));	// 飛 55, 桂 44
		assertEquals(1, b.gen_kiki(77, 0, 1, ktr));	// 角 99
		assertEquals(99, ktr[1]);
	}

	@Test
	public void captureDropAndUndo() {
		Board b = new Board();
		Board init = new Board();
		Move[] ms = new Move[6];
		ms[0] = play(b, 77, 76);
		ms[1] = play(b, 51, 52);		// 後手玉
		assertEquals(52, b.square[40]);
		// Promoting onto 22 takes gote's bishop into sente's hand at motigoma[1][6];
		// motigoma[1][0] also goes from 0 to 1 here and back to 0 after the drop on 55.
		ms[2] = play(b, 88, 22 | 0x80);	// 角成で角を取る
		assertEquals(S | 14, b.board[22]);
		assertEquals(1, b.motigoma[1][6]);
		assertEquals(1, b.motigoma[1][0]);
		// Taking the horse gives gote an unpromoted bishop.
		ms[3] = play(b, 31, 22);		// 馬を取る: 角として手に
		assertEquals(1, b.motigoma[0][6]);
		assertEquals(4, b.board[22]);
		ms[4] = play(b, 0x96, 55);		// 先手角打
		assertEquals(S | 6, b.board[55]);
		assertEquals(0, b.motigoma[1][0]);
		ms[5] = play(b, 0x86, 88);		// 後手角打
		assertEquals(0, b.motigoma[0][6]);
		assertEquals(6, b.board[88]);

		Board before = new Board();
		before.Copy(b);
		// Move(1, 0) is a special move and must leave the board as it was.
		b.exec_move(new Move(1, 0));	// 特殊手
		assertArrayEquals(before.board, b.board);

		// Undoing in reverse order must restore board, hands and square exactly.
		for (int i = 5; i >= 0; i--)
			b.BackMove(ms[i]);
		assertArrayEquals(init.board, b.board);
		assertTrue(Arrays.deepEquals(init.motigoma, b.motigoma));
		assertArrayEquals(init.square, b.square);
	}

	@Test
	public void tstlgl() {
		// 金がピンされている、玉が桂の利きに入る
		Board b = empty(59, S | 8, 58, S | 5, 51, 7, 37, 3);
		// The gold on 58 is pinned by the rook on 51 against the king on 59: leaving the file
		// gives 12, staying on it is legal. The king may not step to 49, which the gote knight on
		// 37 covers.
		assertEquals(12, b.tstlgl((short) 58, 48, S));
		assertEquals(0, b.tstlgl((short) 58, 57, S));
		assertEquals(12, b.tstlgl((short) 59, 49, S));
		assertEquals(0, b.tstlgl((short) 59, 69, S));

		// 二歩
		b = empty(57, S | 1);
		b.motigoma[1][1] = 1;
		b.set_ou();
		// A second sente pawn on file 5 gives 13.
		assertEquals(13, b.tstlgl((short) 0x91, 53, S));
		assertNotEquals(0, b.tstlgl((short) 0x91, 41, S));	// 行き所なし
		assertNotEquals(0, b.tstlgl((short) 0x91, 57, S));	// 駒のある升
		assertEquals(0, b.tstlgl((short) 0x91, 43, S));

		// 打歩詰: 玉 11、歩 12 を香が支え、21・22 は飛が利く
		b = empty(11, 8, 15, S | 2, 29, S | 7, 99, S | 8);
		b.motigoma[1][1] = 1;
		b.set_ou();
		Board copy = new Board();
		copy.Copy(b);
		// The pawn on 12 checks the king on 11; 12 is guarded by the lance, and 21 and 22 by the
		// rook on 29. The drop mates, returns 2 and leaves board and hands unchanged.
		assertEquals(2, b.tstlgl((short) 0x91, 12, S));
		assertArrayEquals(copy.board, b.board);
		assertTrue(Arrays.deepEquals(copy.motigoma, b.motigoma));
		b.board[29] = 0;				// 逃げ道あり: 王手でも詰みでない
		assertEquals(0, b.tstlgl((short) 0x91, 12, S));

		// 成りの指定
		b = empty(44, S | 5, 24, S | 1, 62, S | 1);
		assertNotEquals(0, b.tstlgl((short) 44, 33 | 0x80, S));	// 金は成れない
		assertNotEquals(0, b.tstlgl((short) 62, 61, S));		// 歩不成で1段目
		assertEquals(0, b.tstlgl((short) 24, 23 | 0x80, S));
		assertNotEquals(0, b.tstlgl((short) 24, 23, 0));		// 手番でない
		assertNotEquals(0, b.tstlgl((short) 24, 22, S));		// 行けない升
	}

	@Test
	public void promote() {
		Board b = new Board();
		// 0, 1 and 2 follow the cases: a silver entering or leaving the far zone gives 1; a pawn
		// or lance reaching rank 1, or a knight reaching rank 2 (rank 8 for gote), gives 2; a
		// gold, a promoted piece and a drop give 0.
		assertEquals(1, b.promote(44, 33, (short) (S | 4)));	// 敵陣に入る
		assertEquals(1, b.promote(33, 44, (short) (S | 4)));	// 敵陣から出る
		assertEquals(0, b.promote(45, 44, (short) (S | 4)));
		assertEquals(2, b.promote(52, 51, (short) (S | 1)));
		assertEquals(2, b.promote(54, 51, (short) (S | 2)));
		assertEquals(1, b.promote(54, 52, (short) (S | 2)));
		assertEquals(2, b.promote(54, 42, (short) (S | 3)));
		assertEquals(2, b.promote(56, 68, (short) 3));		// 後手桂 8段目
		assertEquals(1, b.promote(66, 67, (short) 1));		// 後手歩 7段目
		assertEquals(0, b.promote(44, 33, (short) (S | 5)));	// 金
		assertEquals(0, b.promote(44, 33, (short) (S | 12)));	// 成銀
		assertEquals(0, b.promote(0x94, 33, (short) (S | 4)));	// 打つ手
	}

	@Test
	public void handicap() {
		Board b = new Board();
		// Two-piece handicap removes gote's rook on 82 and bishop on 22 and gives gote the first
		// move; the gote king stays on 51 as square[40].
		b.set_teai(6);				// 二枚落ち
		assertEquals(0, b.board[82]);
		assertEquals(0, b.board[22]);
		assertEquals(S | 7, b.board[28]);
		assertEquals(0, b.teban);
		assertEquals(51, b.square[40]);
		// Ten-piece handicap clears files 1 to 4 of rank 1 but keeps the king on 51.
		b.set_teai(13);				// 十枚落ち
		assertEquals(0, b.board[41] | b.board[31] | b.board[21] | b.board[11]);
		assertEquals(8, b.board[51]);
		// A new Board starts with sente to move.
		assertEquals(S, new Board().teban);
	}
}
