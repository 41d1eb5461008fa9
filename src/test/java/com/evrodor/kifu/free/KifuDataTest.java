/*
 * Checks the record model directly, without the UI. It parses a KIF text with a handicap, times,
 * multi-line comments and two variations, and a KI2 text with a start diagram and moves written
 * with 右, 左, 直, 寄, 引, 上 or 打. It also stores moves, counts repetitions and fills the record up to
 * its limit. The tree is walked with current_p_susumeru and current_p_back, and start returns it
 * to the main line.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.*;

import org.junit.Test;

public class KifuDataTest {

	// Save の出力形式: 香落ち、時間、コメント、変化2つ
	static final String KIF = "# Kifu for Android Free V1.0 棋譜ファイル\n"
		+ "開始日時：2024/01/02 10:00:00\n"
		+ "棋戦：研究会\n"
		+ "手合割：香落ち\n"
		+ "下手：山田\n"
		+ "上手：田中\n"
		+ "手数----指手---------消費時間--\n"
		+ "*開始\n"
		+ "   1 ３四歩(33)   ( 0:05/00:00:05)\n"
		+ "*一行目\n"
		+ "*二行目\n"
		+ "   2 ７六歩(77)   ( 0:10/00:00:10)\n"
		+ "   3 ８八角成(22) ( 0:03/00:00:08)\n"
		+ "   4 同　銀(79)   ( 1:04/00:01:14)\n"
		+ "   5 投了         ( 0:01/00:00:09)\n"
		+ "\n変化：3手\n"
		+ "   3 ４四歩(43)   ( 0:02/00:00:07)\n"
		+ "   4 ２六歩(27)   ( 0:01/00:00:11)\n"
		+ "\n変化：2手\n"
		+ "   2 ２六歩(27)   ( 0:07/00:00:07)\n";

	@Test
	public void readKifWithVariationsTimesAndText() {
		KifuData k = new KifuData();
		Board st = new Board();
		// read_kifu returns 0 on success and fills both the record and the start board.
		assertEquals(0, k.read_kifu(KIF, st));
		assertEquals(1, st.teai);
		assertEquals(0, st.teban);				// 上手から
		assertEquals(0, st.board[11]);
		assertEquals("2024/01/02 10:00:00", k.date);
		assertEquals("研究会", k.kisen);
		assertNull(k.end_date);
		assertEquals("山田", k.sente_name);
		assertEquals("田中", k.gote_name);
		assertEquals("開始", k.get_comment(0));
		assertEquals("一行目\n二行目", k.get_comment(1));
		// Eight stored moves: five on the main line, two in the 3手 variation and one in the 2手
		// variation.
		assertEquals(8, k.get_kifu_size());

		// 本譜
		Kifup m4 = k.get_kifup_n(4);
		assertEquals(79, m4.f);
		assertEquals(88, m4.t);
		assertEquals((short) (0x80 | 4), m4.koma);
		assertEquals(0x0e, m4.dead);				// 成った角を取る
		assertEquals(22, k.get_kifup_n(3).f);
		assertEquals(88 | 0x80, k.get_kifup_n(3).t);
		assertEquals(0, k.get_kifup_n(5).t);
		assertNull(k.get_kifup_n(6));
		// Times are read from the KIF columns in seconds. Move 4's " 1:04" gives 64 and its total
		// 00:01:14 gives 74, while move 3's total 00:00:08 gives 8.
		assertEquals(64, k.get_time_n(4));
		assertEquals(74, k.get_total_time(4));
		assertEquals(8, k.get_total_time(3));
		assertEquals(74, k.get_total_time_kp(m4));

		// 文字列
		assertEquals("３四歩(33)  ", k.mov_str_kp(0, 0, k.get_kifup_n(1), 12));
		assertEquals("８八角成(22)", k.mov_str_kp(0, 0, k.get_kifup_n(3), 12));
		assertEquals("同　銀(79)  ", k.mov_str_kp(0, 0, m4, 12));
		assertEquals("投了        ", k.mov_str_kp(0, 0, k.get_kifup_n(5), 12));
		assertEquals("▲同　銀　", k.mov_strm_kp(2, 1, m4, 5));
		assertEquals("△投了", k.mov_strm(2, 1, 5, 0));
		assertEquals("△３四歩", k.mov_strm(2, 1, 1, 0));

		// 分岐を選んで進む
		Kifup v3 = k.get_kifup_n(3).branch;
		// This is the variation's own total from 00:00:07, not the main line's 8.
		assertEquals(7, k.get_total_time_kp(v3));
		assertEquals("４四歩(43)", k.mov_str_kp(0, 0, v3, 0));
		assertEquals(0, k.current_p_susumeru(new Move(33, 34)));
		assertEquals(2, k.getBranchN());
		assertEquals(0, k.current_p_susumeru(new Move(27, 26)));
		assertNull(k.get_kifup_n(3));
		k.current_p_back();
		// Back on the main line, move 3 again has two choices. Move(43, 44) enters the 3手
		// variation, so move 3 is v3 and move 4 follows that line.
		assertEquals(0, k.current_p_susumeru(new Move(77, 76)));
		assertEquals(2, k.getBranchN());
		assertEquals(0, k.current_p_susumeru(new Move(43, 44)));
		assertSame(v3, k.get_kifup_n(3));
		assertEquals(26, k.get_kifup_n(4).t);
		assertEquals(0, k.get_kifup_n(4).dead);
		// A move found on no branch is refused with a non-zero result.
		assertNotEquals(0, k.current_p_susumeru(new Move(11, 12)));
		k.start();
		assertEquals(79, k.get_kifup_n(4).f);		// 既定は本譜
	}

	static final String KI2 = "後手の持駒：角　歩十八　\n"
		+ "  ９ ８ ７ ６ ５ ４ ３ ２ １\n"
		+ "+---------------------------+\n"
		+ "| ・ ・ ・ ・v玉 ・ ・ ・ ・|一\n"
		+ "| ・ ・ ・v金 ・v金 ・ ・ ・|二\n"
		+ "|v龍 ・ ・ ・ ・ ・ ・ ・ ・|三\n"
		+ "| ・ ・ ・ ・ ・ 馬 銀 ・ ・|四\n"
		+ "| ・ ・ ・ ・ ・ 桂 ・ ・ ・|五\n"
		+ "| ・ ・v龍 ・ ・ ・ ・ ・ ・|六\n"
		+ "| ・ ・ ・ ・ ・ ・ ・ ・ ・|七\n"
		+ "| ・ 馬 ・ 金 ・ 金 銀 銀 ・|八\n"
		+ "| ・ ・ ・ ・ ・ ・ ・ ・ 玉|九\n"
		+ "+---------------------------+\n"
		+ "先手の持駒：歩\n"
		+ "▲５八金右 △５二金左 ▲２七銀直 △９六龍寄\n"
		+ "▲６六馬引 △９五龍上 ▲４四歩 △８四角打\n"
		+ "▲同　馬 △６一玉 ▲２三銀成 △５一玉\n"
		+ "▲５三桂不成\n"
		+ "まで13手\n";

	@Test
	public void readKi2DiagramAndPieceChoice() {
		KifuData k = new KifuData();
		Board st = new Board();
		assertEquals(0, k.read_kifu(KI2, st));
		assertEquals(1, k.abnormal_flg);
		assertEquals(14, st.teai);
		assertEquals(0x80, st.teban);
		assertEquals(18, st.motigoma[0][1]);
		assertEquals(19, st.motigoma[0][0]);
		assertEquals(51, st.square[40]);
		// Expected value pairs for each of the 13 KI2 moves in order, checked field by field
		// against the stored moves.
		int[][] exp = { { 48, 58 }, { 42, 52 }, { 28, 27 }, { 76, 96 }, { 44, 66 }, { 93, 95 }, { 0x91, 44 },
			{ 0x86, 84 }, { 66, 84 }, { 51, 61 }, { 34, 23 | 0x80 }, { 61, 51 }, { 45, 53 } };
		for (int i = 0; i < exp.length; i++) {
			Kifup kp = k.get_kifup_n(i + 1);
			assertEquals("move " + (i + 1), exp[i][0], kp.f);
			assertEquals("move " + (i + 1), exp[i][1], kp.t);
		}
		assertEquals(6, k.get_kifup_n(9).dead);
		assertNull(k.get_kifup_n(14));

		// Text that holds neither moves nor a diagram gives -1.
		assertEquals(-1, k.read_kifu("こんにちは\n題名：なし\n", st));
	}

	/**
	 * Fills the move from the current board, stores it, applies it, passes the turn and advances
	 * move_no, then returns store_kifu's result.
	 */
	private static int play(KifuData k, Board cbd, Board st, int f, int t) {
		Move m = new Move(f, t);
		m.k = cbd.FromToK(f);
		m.c = cbd.board[t & 0x7f];
		int r = k.store_kifu(cbd, st, m, 0);
		cbd.exec_move(m);
		cbd.FripTeban();
		k.move_no++;
		return r;
	}

	@Test
	public void storeAndPerpetual() {
		KifuData k = new KifuData();
		Board cbd = new Board(), st = new Board();
		int[][] mv = { { 59, 58 }, { 51, 52 }, { 58, 59 }, { 52, 51 } };
		for (int i = 0; i < 12; i++) {
			assertEquals(0, play(k, cbd, st, mv[i % 4][0], mv[i % 4][1]));
			// The count rises once every four moves, as the start position comes back. For
			// example, i = 3 gives 4 / 4 + 1 = 2, i = 7 gives 3 and i = 11 gives 4, while the
			// first three moves all give 1.
			assertEquals(i == 0 ? 1 : (i + 1) / 4 + 1, k.perpetual_now(cbd));
		}
		assertEquals(12, k.get_kifu_size());

		// 同じ手はたどる、違う手は分岐、最後は追加
		cbd = new Board();
		k.start();
		k.move_no = 0;
		// The same first move as the stored one is followed, so the size stays 12.
		play(k, cbd, st, 59, 58);
		assertEquals(12, k.get_kifu_size());
		k.start();
		cbd = new Board();
		// A different first move adds a branch and makes the size 13, and the next move is
		// appended after that branch.
		play(k, cbd, st, 77, 76);
		assertEquals(13, k.get_kifu_size());
		play(k, cbd, st, 33, 34);
		assertSame(k.get_root().next.branch, k.get_kifup_n(1));
		assertEquals(34, k.get_kifup_n(1).next.t);
		k.start();
		assertEquals(2, k.getBranchN());
		// Removing that branch leaves one choice at the root.
		k.clear_kifu_move(k.get_root(), new Move(77, 76));
		assertEquals(1, k.getBranchN());

		// After clear_kifu, exactly MAX_MOVES stores succeed and the next one returns -2.
		k.clear_kifu();
		for (int i = 0; i < KifuData.MAX_MOVES; i++)
			assertEquals(0, k.store_kifu(cbd, st, new Move(11, 12 + (i & 1)), 0));
		assertEquals(-2, k.store_kifu(cbd, st, new Move(11, 12), 0));
	}
}
