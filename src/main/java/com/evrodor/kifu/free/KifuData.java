/*
 * Holds a shogi record as a tree of moves and the line currently shown. It records and walks
 * moves, formats them as text, and parses KIF and KI2 text into a new tree. Each Kifup links its
 * first following move through next and its alternatives through branch. path lists the nodes from
 * the empty root to the current move, so path index i is move i, and lookups past its end follow
 * next links. Reading fills a separate instance, replaying each move on the transient rbd board to
 * resolve 同 and KI2 origins; read_kifu then copies the result over this one.
 */
package com.evrodor.kifu.free;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 棋譜（指し手の木）と表示中の手順
public class KifuData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Side bit shared by piece codes, teban and start_teban; GOTE is the bit's absence.
	 */
	private static final int SENTE = 0x80;
	private static final int GOTE = 0;

	// 記録できる手数の上限（store_kifu はこれを超えると -2）
	static final int MAX_MOVES = 1000;

	public int move_no;
	String date, end_date, kisen, motijikan;
	String sente_name = "先手", gote_name = "後手";
	int abnormal_flg;

	static String[] str_koma = { "", "歩", "香", "桂", "銀", "金", "角", "飛", "玉",
		"と", "杏", "圭", "全", "", "馬", "龍" };
	static String[] str_kansuuji = { "", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	// 指し手表記の駒名（成駒は2文字）
	private static final String[] koma_name = { "", "歩", "香", "桂", "銀", "金", "角", "飛", "玉",
		"と", "成香", "成桂", "成銀", "", "馬", "龍" };
	// 読込み用の駒名（長いものから）
	private static final String[] read_name = { "成香", "成桂", "成銀", "歩", "香", "桂", "銀", "金",
		"角", "飛", "玉", "王", "と", "杏", "圭", "全", "馬", "龍", "竜" };
	/**
	 * read_kind[i] is the piece code for read_name[i], so the two arrays must change together; 王
	 * and 竜 share the codes of 玉 and 龍.
	 */
	private static final int[] read_kind = { 10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 8, 9, 10, 11, 12, 14, 15, 15 };
	// 特殊手 (t のコード 0..10)
	private static final String[] special_name = { "投了", "中断", "反則負け", "", "", "持将棋", "",
		"千日手", "", "切れ負け", "" };
	private static final String ZEN_NUM = "０１２３４５６７８９";

	/**
	 * Empty node before the first move; its next chain holds the first moves.
	 */
	private Kifup root = new Kifup();
	private ArrayList<Kifup> path = new ArrayList<Kifup>();	// root..現在の手
	/**
	 * Side to move in the starting position, used to mark moves whose mover cannot be read from a
	 * previous board move.
	 */
	private int start_teban = SENTE;

	public KifuData() {
		path.add(root);
	}

	Kifup get_root() {
		return root;
	}

	Kifup get_current_p() {
		return path.get(path.size() - 1);
	}

	void start() {
		while (path.size() > 1)
			path.remove(path.size() - 1);
		move_no = 0;
	}

	// 現在の手順の n 手目（現在の手より先は next をたどる）
	Kifup get_kifup_n(int n) {
		if (n < 0)
			return null;
		if (n < path.size())
			return path.get(n);
		// Beyond path, first-child links are followed from the current move: with path root, 1, 2
		// and n = 4, two next steps give move 4, or null if the line ends earlier.
		Kifup kp = get_current_p();
		for (int i = path.size() - 1; i < n && kp != null; i++)
			kp = kp.next;
		return kp;
	}

	boolean can_susumeru() {
		return get_current_p().next != null;
	}

	int getBranchN() {
		int n = 0;
		for (Kifup kp = get_current_p().next; kp != null; kp = kp.branch)
			n++;
		return n;
	}

	Move get_next_move() {
		Kifup kp = get_current_p().next;
		if (kp == null)
			return null;
		return kp.toMove();
	}

	// f と t の一致する分岐へ進む
	int current_p_susumeru(Move m) {
		// Only f and t are compared, so a promoting and a non-promoting move differ by the 0x80
		// bit of t; on 1 the path is unchanged.
		for (Kifup kp = get_current_p().next; kp != null; kp = kp.branch) {
			if (kp.f == m.f && kp.t == m.t) {
				path.add(kp);
				return 0;
			}
		}
		return 1;
	}

	void current_p_back() {
		if (path.size() > 1)
			path.remove(path.size() - 1);
	}

	Move get_last_move() {
		return kp_to_move(get_current_p());
	}

	// 表示用の最終手（特殊手は飛ばす）
	private Move disp_move(int n) {
		// Special moves (t < 11) are skipped, so a line ending in a resignation still shows its
		// last board move; with none, an empty Move is returned.
		for (; n > 0; n--) {
			Kifup kp = get_kifup_n(n);
			if (kp != null && kp.t >= 11)
				return kp.toMove();
		}
		return new Move();
	}

	Move get_last_disp_move() {
		return disp_move(move_no);
	}

	Move get_last_disp_move1() {
		return disp_move(move_no - 1);
	}

	Move kp_to_move(Kifup kp) {
		if (kp == null)
			return new Move();
		return kp.toMove();
	}

	// 現在の手の次に kp をつなぐ（次の手があれば分岐の最後に）
	private void add_node(Kifup kp) {
		// New moves go at the end of the sibling chain, so an existing continuation stays first
		// and remains the line that next-following lookups take.
		Kifup p = get_current_p();
		if (p.next == null) {
			p.next = kp;
		} else {
			Kifup q = p.next;
			while (q.branch != null)
				q = q.branch;
			q.branch = kp;
		}
		path.add(kp);
	}

	// cbd.exec_move の前に呼ばれる
	int store_kifu(Board cbd, Board start, Move m, int time) {
		if (m == null)
			return -1;
		if (get_current_p() != root && get_current_p().t < 11)
			return -1;		// 終局の後には記録しない
		// If the same move already follows, it is stepped into instead of being added as a
		// duplicate branch.
		if (current_p_susumeru(m) == 0)
			return 0;
		// path holds root plus one node per move, so with 1000 moves stored path.size() is 1001
		// and a further move is refused.
		if (path.size() > MAX_MOVES)
			return -2;
		Kifup kp = new Kifup();
		kp.f = m.f;
		kp.t = m.t;
		// koma and dead are read from cbd before the move is played, which is why the caller must
		// call this first; special moves leave them unset.
		if (m.t >= 11) {
			kp.koma = cbd.FromToK(m.f);
			kp.dead = cbd.board[m.t & 0x7f];
		}
		// time is kept in a short, so values above 32767 are clamped.
		kp.time = (short) Math.min(time, Short.MAX_VALUE);
		// start_teban is taken only while the tree is empty, that is, from the first move ever
		// stored.
		if (root.next == null)
			start_teban = start.teban;
		add_node(kp);
		return 0;
	}

	void clear_kifu() {
		// Replaces the whole tree; move_no and start_teban keep their values.
		root = new Kifup();
		path.clear();
		path.add(root);
	}

	void clear_kifu_later(int n) {
		Kifup kp = get_kifup_n(n);
		if (kp == null)
			return;
		// Setting next to null drops every continuation and branch after move n, not just the main
		// line, and path is then cut to root..n.
		kp.next = null;
		while (path.size() > n + 1)
			path.remove(path.size() - 1);
	}

	// kp の次の手のうち m と同じものを消す
	void clear_kifu_move(Kifup kp, Move m) {
		Kifup prev = null;
		// Only the first matching child is unlinked, its later siblings taking its place; its own
		// subtree goes with it.
		for (Kifup q = kp.next; q != null; prev = q, q = q.branch) {
			if (q.f == m.f && q.t == m.t) {
				if (prev == null)
					kp.next = q.branch;
				else
					prev.branch = q.branch;
				return;
			}
		}
	}

	int get_kifu_size() {
		int n = 0;
		// Counts every node on all branches, root excluded, using an explicit stack in place of
		// recursion.
		ArrayList<Kifup> st = new ArrayList<Kifup>();
		if (root.next != null)
			st.add(root.next);
		while (!st.isEmpty()) {
			Kifup kp = st.remove(st.size() - 1);
			n++;
			if (kp.next != null)
				st.add(kp.next);
			if (kp.branch != null)
				st.add(kp.branch);
		}
		return n;
	}

	// cbd（指した後、手番を変えた後）と同じ局面が現在の手順に何回現れたか（今回を含む）
	int perpetual_now(Board cbd) {
		Board b = new Board();
		b.Copy(cbd);
		int n = 1;
		// The current line is undone on a copy from the latest move back to move 1, comparing
		// after each undo; special moves changed no board and are skipped.
		for (int i = path.size() - 1; i >= 1; i--) {
			Kifup kp = path.get(i);
			if (kp.t < 11)
				continue;
			// cbd has already had its turn flipped, so the turn is flipped back to the mover
			// before BackMove, the reverse of add_read's exec_move then FripTeban.
			b.FripTeban();
			b.BackMove(kp.toMove());
			if (b.teban == cbd.teban && Arrays.equals(b.board, cbd.board)
					&& Arrays.deepEquals(b.motigoma, cbd.motigoma))
				n++;
		}
		return n;
	}

	int get_time_n(int n) {
		Kifup kp = get_kifup_n(n);
		if (kp == null)
			return 0;
		return kp.time;
	}

	// n, n-2, n-4 ... 手目の消費時間の合計
	int get_total_time(int n) {
		int s = 0;
		// Stepping by 2 keeps to one side's moves: n = 5 sums moves 5, 3 and 1.
		for (int i = n; i > 0; i -= 2)
			s += get_time_n(i);
		return s;
	}

	int get_total_time_kp(Kifup kp) {
		ArrayList<Kifup> l = find_path(kp);
		if (l == null)
			return 0;
		int s = 0;
		// The index in l equals the move number with root at 0, so this sums kp's move and every
		// second one before it, stopping before root.
		for (int i = l.size() - 1; i > 0; i -= 2)
			s += l.get(i).time;
		return s;
	}

	String get_comment(int n) {
		Kifup kp = get_kifup_n(n);
		if (kp == null)
			return null;
		return kp.comment;
	}

	// root から kp までの手順
	private ArrayList<Kifup> find_path(Kifup kp) {
		if (kp == null)
			return null;
		// Cheapest case first: kp on path; then the main continuation past the current move; then
		// a full depth-first search from root; null if kp is in none.
		int i = path.indexOf(kp);
		if (i >= 0)
			return new ArrayList<Kifup>(path.subList(0, i + 1));
		ArrayList<Kifup> l = new ArrayList<Kifup>(path);
		for (Kifup p = get_current_p().next; p != null; p = p.next) {
			l.add(p);
			if (p == kp)
				return l;
		}
		// l is reset to root alone before the full search, dropping the nodes the forward scan
		// appended.
		l.clear();
		l.add(root);
		if (search(kp, l))
			return l;
		return null;
	}

	private boolean search(Kifup kp, ArrayList<Kifup> l) {
		// Depth-first over the children of l's last node, appending each candidate and removing it
		// on backtrack, so on true l is exactly root..kp.
		for (Kifup c = l.get(l.size() - 1).next; c != null; c = c.branch) {
			l.add(c);
			if (c == kp || search(kp, l))
				return true;
			l.remove(l.size() - 1);
		}
		return false;
	}

	// 指し手の文字列  type 0: ７六歩(77)  type 2: ７六歩   mark 1: ▲△をつける
	private String move_text(int type, int mark, Kifup kp) {
		if (kp == null || kp == root)
			return "";
		ArrayList<Kifup> l = find_path(kp);
		// prev is the node before kp on kp's own line, used for the 同 shorthand and for the mover
		// of a special move.
		Kifup prev = (l != null && l.size() >= 2) ? l.get(l.size() - 2) : null;
		StringBuilder sb = new StringBuilder();
		if (mark == 1) {
			int side;
			// A board move's mover is the side bit of its piece; a special move takes start_teban
			// at the start, else the side opposite the previous mover.
			if (kp.t >= 11)
				side = kp.koma & SENTE;
			else if (prev == null || prev == root)
				side = start_teban;
			else
				side = (prev.koma & SENTE) ^ SENTE;
			sb.append(side == SENTE ? "▲" : "△");
		}
		if (kp.t < 11) {
			sb.append(special_name[kp.t]);
			return sb.toString();
		}
		int t = kp.t & 0x7f;
		// A destination equal to the previous move's gives 同 and a full-width space; otherwise
		// file and rank are written, so t = 76 gives ７六.
		if (prev != null && (prev.t & 0x7f) == t)
			sb.append("同　");
		else
			sb.append(ZEN_NUM.charAt(t / 10)).append(str_kansuuji[t % 10]);
		sb.append(koma_name[kp.koma & 0xf]);
		if ((kp.t & 0x80) != 0)
			sb.append("成");
		// Drops have f above 99; a sente pawn from 77 to 76 with type 0 and mark 1 reads ▲７六歩(77).
		if (kp.f > 99)
			sb.append("打");
		else if (type == 0)
			sb.append("(" + kp.f + ")");
		return sb.toString();
	}

	// width 桁まで半角空白で埋める（全角は2桁）
	String mov_str_kp(int type, int mark, Kifup kp, int width) {
		String s = move_text(type, mark, kp);
		int w = 0;
		// Characters below 0x100 count one column and others two: ▲７六歩(77) is 2+2+2+2+4 = 12
		// columns, so width 14 adds two spaces.
		for (int i = 0; i < s.length(); i++)
			w += s.charAt(i) < 0x100 ? 1 : 2;
		StringBuilder sb = new StringBuilder(s);
		for (; w < width; w++)
			sb.append(' ');
		return sb.toString();
	}

	// width 文字まで全角空白で埋める
	String mov_strm_kp(int type, int mark, Kifup kp, int width) {
		StringBuilder sb = new StringBuilder(move_text(type, mark, kp));
		// Padding counts characters, not columns; longer text is left uncut.
		while (sb.length() < width)
			sb.append('　');
		return sb.toString();
	}

	String mov_strm(int type, int mark, int n, int width) {
		return mov_strm_kp(type, mark, get_kifup_n(n), width);
	}

	// ---- 棋譜の読込み (KIF / KI2 / .kifu) ----

	private static final Pattern KIF_MOVE = Pattern.compile("^\\s*\\d+\\s+(\\S+)(.*)$");
	/**
	 * Minutes and seconds of the first parenthesised time: "( 1:05/" gives 65 seconds.
	 */
	private static final Pattern TIME = Pattern.compile("\\(\\s*(\\d+):(\\d+)");
	private static final Pattern HENKA = Pattern.compile("^変化：\\s*(\\d+)");

	/**
	 * Accepts full-width, ASCII or kanji digits 1 to 9; anything else, zero included, gives 0.
	 */
	private static int num(char c) {
		if (c >= '１' && c <= '９')
			return c - '０';
		if (c >= '1' && c <= '9')
			return c - '0';
		return "一二三四五六七八九".indexOf(c) + 1;
	}

	/**
	 * Only one-character names match, so diagram and hand lines must write promoted pieces as 杏 圭
	 * 全; 0 means no piece.
	 */
	private static int koma_kind(char c) {
		for (int i = 0; i < read_name.length; i++)
			if (read_name[i].length() == 1 && read_name[i].charAt(0) == c)
				return read_kind[i];
		return 0;
	}

	// 読込み中の状態
	private transient Board rbd;
	/**
	 * rbd is null until the first move fixes the start position, and read sets it back to null at
	 * the end; these fields are transient, so serialization skips them.
	 */
	private transient int r_teai, r_teban, r_rows;
	private transient boolean r_diagram;

	// 棋譜文字列を読み込む。0 正常、-1 棋譜がない（そのときは今の棋譜と開始局面のまま）
	int read_kifu(String str, Board start) {
		// Parsing into a fresh instance and board leaves this record and start untouched on
		// failure; on success the headers, tree and start_teban are taken over and move_no returns
		// to 0.
		KifuData k = new KifuData();
		Board b = new Board();
		if (k.read(str, b) != 0)
			return -1;
		date = k.date;
		end_date = k.end_date;
		kisen = k.kisen;
		motijikan = k.motijikan;
		sente_name = k.sente_name;
		gote_name = k.gote_name;
		abnormal_flg = k.abnormal_flg;
		root = k.root;
		path = k.path;
		start_teban = k.start_teban;
		move_no = 0;
		start.Copy(b);
		return 0;
	}

	// 新しい KifuData に読み込む
	private int read(String str, Board start) {
		r_teai = -1;
		r_teban = -1;
		boolean found = false, skip = false;

		// A byte-order mark is stripped, and CRLF, CR or LF line ends are accepted.
		for (String line : str.replace("\uFEFF", "").split("\r\n|\r|\n")) {
			if (line.startsWith("#") || line.startsWith("&"))
				continue;
			// Comment lines attach to the node last added, or to root before the first move,
			// joined with newlines; while skip is set they are dropped along with their moves.
			if (line.startsWith("*")) {
				if (skip)
					continue;
				Kifup kp = get_current_p();
				kp.comment = kp.comment == null ? line.substring(1) : kp.comment + "\n" + line.substring(1);
				continue;
			}
			Matcher mh = HENKA.matcher(line);
			if (mh.find()) {
				// 変化：n starts an alternative to move n: path is cut back to root..move n-1,
				// undoing each board move on rbd, so the next move becomes a new sibling of the
				// old move n. With 5 moves read, 変化：3 keeps root, 1 and 2.
				int n = Integer.parseInt(mh.group(1));
				// An n out of range, or one seen before any move, skips the whole variation.
				skip = n < 1 || n > path.size() || rbd == null;
				if (skip)
					continue;
				// n-1 手目まで戻す
				while (path.size() > n) {
					Kifup kp = path.remove(path.size() - 1);
					if (kp.t >= 11) {
						rbd.FripTeban();
						rbd.BackMove(kp.toMove());
					}
				}
				continue;
			}
			// Diagram rows count only before the first move has fixed rbd.
			if (rbd == null && line.startsWith("|")) {	// 盤面図
				found = true;
				diagram_row(line, start);
				continue;
			}
			if (line.startsWith("手数----")) {
				found = true;
				continue;
			}
			if (line.trim().equals("先手番") || line.trim().equals("下手番")) {
				r_teban = SENTE;
				continue;
			}
			if (line.trim().equals("後手番") || line.trim().equals("上手番")) {
				r_teban = GOTE;
				continue;
			}
			Matcher mm = KIF_MOVE.matcher(line);
			if (mm.find()) {
				// begin runs even while skipping, so the first move line always fixes the start
				// position.
				begin(start);
				if (skip)
					continue;
				Kifup kp = parse_move(mm.group(1));
				if (kp == null) {
					skip = true;	// 読めない手（詰み など）で手順を終える
					continue;
				}
				found = true;
				Matcher mt = TIME.matcher(mm.group(2));
				if (mt.find())
					kp.time = (short) Math.min(Integer.parseInt(mt.group(1)) * 60 + Integer.parseInt(mt.group(2)),
							Short.MAX_VALUE);
				add_read(kp);
				continue;
			}
			int c = line.indexOf('：');
			// A full-width colon after the first character marks a header; its value is trimmed of
			// ASCII and full-width spaces, and unknown keys do not count as found.
			if (c > 0) {
				if (header(line.substring(0, c), line.substring(c + 1).replaceAll("^[\\s　]+|[\\s　]+$", ""), start))
					found = true;
				continue;
			}
			// KI2: ▲７六歩 △３四歩 ...
			int p = next_mark(line, 0);
			// Each move runs from after one mark to the next mark or the line end; an unreadable
			// move stops this line and sets skip for the rest of the variation.
			while (p >= 0) {
				int q = next_mark(line, p + 1);
				begin(start);
				if (skip)
					break;
				Kifup kp = parse_move(line.substring(p + 1, q < 0 ? line.length() : q));
				if (kp == null) {
					skip = true;
					break;
				}
				found = true;
				add_read(kp);
				p = q;
			}
		}
		// begin also runs after the last line, so a record without moves still sets up start; then
		// rbd is dropped and path reset to root.
		begin(start);
		rbd = null;
		start();
		return found ? 0 : -1;
	}

	private static int next_mark(String s, int from) {
		for (int i = from; i < s.length(); i++)
			if ("▲△☗☖".indexOf(s.charAt(i)) >= 0)
				return i;
		return -1;
	}

	// 最初の指し手の前に開始局面を決める
	private void begin(Board start) {
		if (rbd != null)
			return;
		// A diagram replaces the handicap board: abnormal_flg is set, the handicap index defaults
		// to 14, and without 先手番 or 後手番 lines gote moves first only when a positive handicap index
		// was read.
		if (r_diagram) {
			abnormal_flg = 1;
			start.teai = r_teai >= 0 ? r_teai : 14;
			start.set_ou();
			if (r_teban >= 0)
				start.teban = r_teban;
			else
				start.teban = r_teai > 0 ? GOTE : SENTE;
		} else {
			start.set_teai(r_teai >= 0 ? r_teai : 0);
		}
		start_teban = start.teban;
		rbd = new Board();
		rbd.Copy(start);
	}

	private void diagram_start(Board start) {
		// The board is cleared only on the first diagram row or hand line, so later rows add to
		// it.
		if (!r_diagram) {
			start.clear_board();
			r_diagram = true;
		}
	}

	private void diagram_row(String line, Board start) {
		diagram_start(start);
		int y = ++r_rows;
		if (y > 9)
			return;
		// Each square takes two characters after the leading |: 'v' for gote, then the piece.
		// Column i is file 9 - i, so on row 1 the cell v香 at i = 0 puts a gote lance on 91.
		for (int i = 0; i < 9 && 2 + i * 2 < line.length(); i++) {
			int k = koma_kind(line.charAt(2 + i * 2));
			if (k != 0)
				start.board[(9 - i) * 10 + y] = (short) (k | (line.charAt(1 + i * 2) == 'v' ? 0 : SENTE));
		}
	}

	// ヘッダ行。知っている項目なら true
	private boolean header(String key, String val, Board start) {
		if (key.equals("開始日時"))
			date = val;
		else if (key.equals("終了日時"))
			end_date = val;
		else if (key.equals("棋戦"))
			kisen = val;
		else if (key.equals("持ち時間"))
			motijikan = val;
		else if (key.equals("手合割")) {
			// An unlisted handicap name falls back to 14; if a name appears twice in Save.kteai,
			// the last match wins.
			r_teai = 14;
			for (int i = 0; i < Save.kteai.length; i++)
				if (Save.kteai[i].equals(val))
					r_teai = i;
		} else if (key.equals("先手") || key.equals("下手"))
			sente_name = val;
		else if (key.equals("後手") || key.equals("上手"))
			gote_name = val;
		else if (key.endsWith("手の持駒") && rbd == null) {
			diagram_start(start);
			// motigoma[1] is the hand of 先 or 下, motigoma[0] the other.
			int s = (key.startsWith("先") || key.startsWith("下")) ? 1 : 0;
			int kind = 0;
			String n = "";
			for (int i = 0; i <= val.length(); i++) {
				char c = i < val.length() ? val.charAt(i) : '　';
				int k = koma_kind(c);
				if (k == 0 && (c == '十' || num(c) > 0)) {
					n += c;
					continue;
				}
				if (kind >= 1 && kind <= 7)
					start.motigoma[s][kind] = (short) kansuuji(n);
				kind = k;
				n = "";
			}
		} else
			return false;
		return true;
	}

	// 持駒の数（なし=1、十八=18）
	private static int kansuuji(String n) {
		if (n.length() == 0)
			return 1;
		int i = n.indexOf('十');
		if (i < 0)
			return num(n.charAt(0));
		// With 十, the tens default to 1 and the units to 0: 十 gives 10, 二十 gives 20.
		return (i == 0 ? 1 : num(n.charAt(0))) * 10 + (i + 1 < n.length() ? num(n.charAt(i + 1)) : 0);
	}

	// 読んだ手を盤に指して現在の手順につなぐ
	private void add_read(Kifup kp) {
		add_node(kp);
		// Special moves leave rbd as it is; board moves are played and the turn flipped, which the
		// 変化 handling undoes in reverse.
		if (kp.t >= 11) {
			rbd.exec_move(kp.toMove());
			rbd.FripTeban();
		}
	}

	// 指し手1つ (KIF/KI2) を rbd の手番の手として解析する。読めなければ null
	private Kifup parse_move(String s) {
		Kifup kp = new Kifup();
		// Special moves are matched by prefix before anything else, with f = 1 and t = their index
		// in special_name; empty names never match.
		for (int i = 0; i < special_name.length; i++) {
			if (special_name[i].length() > 0 && s.startsWith(special_name[i])) {
				kp.f = 1;
				kp.t = (short) i;
				return kp;
			}
		}
		int side = rbd.teban & SENTE;
		int len = s.length(), p, t;
		// 同 takes the destination of the node last read and fails when that node is a special
		// move; spaces after it are skipped.
		if (s.startsWith("同")) {
			Kifup last = get_current_p();
			if (last.t < 11)
				return null;
			t = last.t & 0x7f;
			for (p = 1; p < len && (s.charAt(p) == '　' || s.charAt(p) == ' '); p++)
				;
		} else {
			// Otherwise two digits give the destination: ７六 is 76.
			if (len < 2 || num(s.charAt(0)) < 1 || num(s.charAt(1)) < 1)
				return null;
			t = num(s.charAt(0)) * 10 + num(s.charAt(1));
			p = 2;
		}
		int kind = 0;
		// The loop stops at the first name found at p, and p moves past it.
		for (int i = 0; i < read_name.length && kind == 0; i++) {
			if (s.startsWith(read_name[i], p)) {
				kind = read_kind[i];
				p += read_name[i].length();
			}
		}
		if (kind == 0)
			return null;
		boolean promo = false, drop = false;
		int f = 0;
		String mod = "";
		for (; p < len; p++) {
			char c = s.charAt(p);
			// 不成 is consumed as two characters without setting promo. (xy) gives the origin and
			// ends the scan, 右左直上引寄行入 are kept for find_from, and any other character ends the
			// scan.
			if (s.startsWith("不成", p))
				p++;
			else if (c == '成')
				promo = true;
			else if (c == '打')
				drop = true;
			else if (c == '(' && p + 2 < len) {
				f = num(s.charAt(p + 1)) * 10 + num(s.charAt(p + 2));
				break;
			} else if ("右左直上引寄行入".indexOf(c) >= 0)
				mod += c;
			else
				break;
		}
		int tt = t | (promo ? 0x80 : 0);
		int s01 = side == SENTE ? 1 : 0;
		// Without an origin or 打, the origin is chosen from the board; if no piece can reach t,
		// the move is read as a drop.
		if (f == 0 && !drop) {
			f = find_from(t, tt, kind, mod, side);
			if (f < 0)
				return null;
			if (f == 0)
				drop = true;	// 動ける駒がなければ打
		}
		if (drop) {
			if (kind > 7 || rbd.motigoma[s01][kind] == 0 || rbd.board[t] != 0)
				return null;
			// A drop's origin is 0x80 | kind, plus 0x10 for sente: a sente bishop drop is 0x96 and
			// a gote one 0x86.
			f = 0x80 | kind | (side == SENTE ? 0x10 : 0);
		} else {
			short k = rbd.board[f];
			if (f < 11 || f > 99 || k == 0 || k == 255 || (k & SENTE) != side)
				return null;
		}
		// The target may be empty or hold an opponent piece, but not 255 or an own piece.
		if (rbd.board[t] == 255 || (rbd.board[t] != 0 && (rbd.board[t] & SENTE) == side))
			return null;
		kp.f = (short) f;
		kp.t = (short) tt;
		// koma and dead come from rbd before add_read plays the move.
		kp.koma = rbd.FromToK(f);
		kp.dead = rbd.board[t];
		return kp;
	}

	// KI2: t へ動ける kind の駒を 右 左 直 上 引 寄 で選ぶ。動ける駒がなければ 0、選べなければ -1
	private int find_from(int t, int tt, int kind, String mod, int side) {
		ArrayList<Integer> c = new ArrayList<Integer>();
		int[] to = new int[40];
		// Candidates are own pieces of exactly this kind (promoted kinds have their own codes)
		// whose generated moves, stored from to[1], include t, and for which tstlgl returns 0 with
		// the requested promotion.
		for (int f = 11; f <= 99; f++) {
			short k = rbd.board[f];
			if (k == 0 || k == 255 || (k & SENTE) != side || (k & 0xf) != kind)
				continue;
			int n = rbd.gen_move(f, side, to);
			for (int i = 1; i <= n; i++) {
				if (to[i] == t && rbd.tstlgl((short) f, tt, side) == 0) {
					c.add(f);
					break;
				}
			}
		}
		int tx = t / 10, ty = t % 10;
		ArrayList<Integer> d = new ArrayList<Integer>();
		for (int f : c) {
			int fx = f / 10;
			int fwd = side == SENTE ? f % 10 - ty : ty - f % 10;	// 前へ進めば正
			// 上 行 入 need a forward move, 引 a backward one, 寄 a sideways one, and 直 a forward move
			// on the same file. For sente golds on 49 and 38 moving to 48, 上 keeps 49 (fwd 1) and
			// 寄 keeps 38 (fwd 0).
			if ((mod.indexOf('上') >= 0 || mod.indexOf('行') >= 0 || mod.indexOf('入') >= 0) && fwd <= 0)
				continue;
			if (mod.indexOf('引') >= 0 && fwd >= 0)
				continue;
			if (mod.indexOf('寄') >= 0 && fwd != 0)
				continue;
			if (mod.indexOf('直') >= 0 && (fx != tx || fwd <= 0))
				continue;
			d.add(f);
		}
		// 0 means no piece can reach t; -1 means some can, but the modifiers rule out each of
		// them.
		if (d.isEmpty())
			return c.isEmpty() ? 0 : -1;
		// With no 右 or 左 the lowest-numbered candidate wins. For sente silvers on 39 and 59 moving
		// to 48 with 右, r = 3 - 5 < 0 for 59, so 39 stays.
		int best = d.get(0);
		for (int f : d) {
			// 先手の右は 1筋側、後手の右は 9筋側
			int r = (side == SENTE) ? best / 10 - f / 10 : f / 10 - best / 10;
			if ((mod.indexOf('右') >= 0 && r > 0) || (mod.indexOf('左') >= 0 && r < 0))
				best = f;
		}
		return best;
	}
}
