/*
 * Builds a text game record from the game data and the current and starting boards, then writes it
 * to app-private storage, external storage, a given path or the clipboard. MakeKifuStr assembles
 * the text in a fixed order: version header, game info, handicap name, an optional starting-board
 * diagram, player names, the move-list header, the opening comment, and then the moves, which
 * save_kifu_sub walks recursively together with their branches. Each public output method calls
 * MakeKifuStr and returns 0 on success or -1 when it catches an exception. The version text comes
 * from the static package info that the constructor fills in.
 */
package com.evrodor.kifu.free;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class Save {

    /**
     * Bit flag that marks a first-player piece in board codes and is also the teban value when the
     * first player is to move; GOTE is the matching zero value.
     */
    private final int SENTE=0x80;
    private final int GOTE=0;

    private Context context;
    private Board start;
    private Board cbd;		// 現局面のBoard
    private KifuData kifu;

    public Save( Context c, KifuData k, Board t, Board st ){
	context=c;
	cbd=t;
	start=st;
	kifu=k;

	try {
	    // Kept in a static field that MakeKifuStr reads for the version in the header line.
	    sPackageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
    };

    // 駒台の文字列部分を出力する
    private void save_moti1( StringBuffer sb, Board bd, int side ){
	int s=0;

	// Hand pieces are read from motigoma[1] for SENTE (0x80 > 0) and from motigoma[0] for GOTE.
	if( side > 0 ) s=1;		// 先手のとき

	// 先後持駒// 後手の上手の持駒
	if( bd.teai == 0 ){
	    // A teai of 0 selects the even-game side labels, and any handicap selects the 上/下 labels
	    // instead.
	    if( side == GOTE ) sb.append( "後" );
	    else		    	sb.append( "先" );
	}else{
	    if( side == GOTE ) 	sb.append( "上" );
	    else		    	sb.append( "下" );
	}

	sb.append( "手の持駒：");
	// Element 0 of the row serves as a whole-hand test: when it is zero, no piece kinds are
	// listed.
	if( bd.motigoma[s][0] == 0 )	sb.append( "なし" );
	else{
		// Kinds are listed from index 7 down to 1, and a count of 1 is written as the piece name
		// alone.
		for( int k=7; k>=1; k-- ){		// 持駒の表示
		    int n=bd.motigoma[s][k];
		    if( n != 0 ){
				sb.append( KifuData.str_koma[k] );
				if( n > 1 ){
				    if( n < 10 ) sb.append( KifuData.str_kansuuji[n] );
				    else {
						// Counts of 10 or more are written as 十 plus the units digit, so 12 gives
						// 十 followed by str_kansuuji[2], while 10 gives 十 alone.
						sb.append( "十" );
						if( n > 10 ) sb.append( KifuData.str_kansuuji[ n-10 ] );
				    }
				}
			    sb.append( "　" );
			}
		}
	}

	sb.append( "\n" );
    }

    // Board を1枚出力する
    private void save_bd( StringBuffer sb, Board bd ){
	// 先後持駒// 後手の上手の持駒
	save_moti1( sb, bd, GOTE );

	// 盤面の出力
	sb.append( "  ９ ８ ７ ６ ５ ４ ３ ２ １\n" );
	sb.append( "+---------------------------+\n" );

	for( int y=1; y<=9; y++ ){
	    sb.append( "|" );
	    for( int x=9; x>=1; x-- ){
			// Squares are indexed x*10+y, and columns run from 9 down to 1, so the leftmost square
			// printed on row 1 is index 91, which matches the header that counts down from 9.
			short koma=bd.board[ x*10+y ] ;
			if( koma == 0 ){
			    sb.append( " ・" );
			    continue;	// 駒がないときは空白の表示
			}
			// Pieces with the SENTE bit get a blank prefix and all others get a "v"; the low four
			// bits choose the piece name.
			if( (koma & SENTE) > 0 ) sb.append( " " );
			else	sb.append( "v" );
			sb.append( KifuData.str_koma[koma&0xf] );
	    }
	    sb.append( "|" +KifuData.str_kansuuji[y] + "\n" );
	}
	sb.append( "+---------------------------+\n" );

	// 先後持駒// 先手の下手の持駒
	save_moti1( sb, bd, SENTE );
    }
    
    private void save_start_bd( StringBuffer sb ){
	save_bd( sb, start );

	// A side-to-move line is written only when the mover is not the usual starter, meaning the
	// lower side on a handicap board or the second player in an even game.
	if( start.teban == SENTE ){
	    if( start.teai > 0 )
		sb.append( "下手番\n" );
	}else {	// 手番も出力
	    if( start.teai == 0 )
		sb.append( "後手番\n" );
	}
	
    }
    
    void out_kifu_info( StringBuffer sb ){

		if( kifu.date != null ){
		    sb.append( "開始日時：" +kifu.date+"\n" );
		}
		if( kifu.end_date != null ){
		    sb.append( "終了日時：" +kifu.end_date+"\n" );
		}
		if( kifu.kisen != null ){
		    sb.append( "棋戦：" +kifu.kisen+"\n" );
		}
	
		if( kifu.motijikan != null ){
		    sb.append( "持ち時間：" +kifu.motijikan+"\n" );
		}
    }

    String get_time_str( long totaltime )
    {
	
	long l;
	short h, m, s;
	// Splits a count of seconds into hours, minutes and seconds: 3725 gives h=1, leaving 125, then
	// m=2 and s=5, so the result is "01:02:05".
	h = (short)( ( ( l=totaltime )/ 3600 ) );
	m = (short)( ( l=(l%3600) )/60 ) ;
	s = (short)(l % 60) ;

	return String.format( "%02d:%02d:%02d",  h, m, s );

    }

    // 消費時間の文字列を作る（KifuPointを指定）
    String get_times_kp( Kifup kp ){ 	// KifuPoint で指定
	short time;

	if( kp == null ) time=0; else time=kp.time;

	// The per-move part is minutes and seconds, so 75 seconds gives " 1:15", followed by the
	// running total from get_total_time_kp; a null point gives 0 for the move part but still asks
	// for the total.
	return (String.format( "%2d:%02d", time/60, time%60 ))  
		+ "/" + get_time_str( kifu.get_total_time_kp(kp) );	// 総合計時間

    }

    void out_comment( StringBuffer sb, String comment ){

	// split drops trailing empty strings, so a comment ending in a newline adds no empty "*" line.
	String[] cmt = comment.split( "\n" );
	// 複数行にわたってコメントがある
	for( int m=0; m<cmt.length; m++ ){
	    sb.append( "*" + cmt[m] + "\n" );
	}
    }

    /**
     * Writes moves until it reaches one with a branch, then recurses into the rest of that line
     * before writing the branch, so each alternative appears after the full continuation it
     * replaces. The fields moves, time_s, kifu_s and henka_s are scratch space shared by every
     * recursion level; each value is appended before the next call overwrites it.
     */
    private int save_kifu_sub( StringBuffer sb, Kifup kp, short moveno ){

	// 手数----指手---------消費時間--
	moves=kifu.mov_str_kp ( 0, 0, kp, 12 );
	time_s=get_times_kp ( kp );
	kifu_s=String.format( "%4d %s (%s)\n", moveno, moves, time_s );

	sb.append ( kifu_s );

	if( kp.comment != null ){
	    out_comment( sb, kp.comment );
	}

	while( kp.branch == null && kp.next != null ) {	// 変化がない限り続ける
	    kp=kp.next;
	    moveno++;
	    moves=kifu.mov_str_kp ( 0, 0, kp, 12 );
	    time_s=get_times_kp ( kp );
	    kifu_s=String.format( "%4d %s (%s)\n", moveno, moves, time_s );
	    sb.append ( kifu_s );

	    if( kp.comment != null ){
		out_comment( sb, kp.comment );
	    }
	}

	if( kp.next != null )
	    save_kifu_sub( sb, kp.next, (short)( moveno +1 ) );

	if( kp.branch == null ){
	    // Every path returns 0, so the result carries no status.
	    return(0);
	}
	// 変化
	henka_s=String.format( "\n変化：%d手\n", moveno );
	sb.append ( henka_s );
	save_kifu_sub( sb, kp.branch, moveno );

	return(0) ;
    }
    
    //
    // 棋譜を文字列に出力する
    //
    StringBuffer MakeKifuStr(){
	StringBuffer sb = new StringBuffer();		// 出力用文字列

	sb.append( "# Kifu for Android Free V" );
	sb.append( sPackageInfo.versionName );
	sb.append( " 棋譜ファイル\n" );

	out_kifu_info( sb ); // ヘッダ部分
	
	// 手合割を出力する
	sb.append( "手合割：" );

	// cbd.teai indexes kteai directly, so it must lie within 0..14.
	sb.append( kteai[ cbd.teai ] + "\n" );

	// The starting diagram is written only when abnormal_flg is positive.
	if( kifu.abnormal_flg > 0 ) save_start_bd( sb );	// 開始局面
	if( kifu.sente_name != null ){	// 対局者の出力
	    // With a handicap, the names are labelled lower and upper player instead of first and
	    // second player.
	    if( ( cbd.teai ) > 0 ) sb.append( "下手：" +kifu.sente_name + "\n" );
	    else	sb.append( "先手：" +kifu.sente_name + "\n" );
	}
	if( kifu.gote_name != null ){
	    if( ( cbd.teai ) > 0 ) sb.append( "上手：" +kifu.gote_name + "\n" );
	    else	sb.append( "後手：" +kifu.gote_name + "\n" );
	}

	sb.append( "手数----指手---------消費時間--\n" );

	// コメントの出力
	String comment=kifu.get_comment(0);		// 0手目のコメントを出力
	if( comment != null ) out_comment( sb, comment );

	// The root holds no move, so numbering starts at its successor as move 1.
	if( kifu.get_root().next != null )
	    save_kifu_sub( sb, kifu.get_root().next, (short)1 );	// 1手目からスタート

	return sb;
    }
    
    // ファイルに内容を出力する
    private static void data_to_file( Context context, byte[] data, String filename ) throws Exception {
        OutputStream out = null;
        Log.d( "K", "data_to_file fileName=" + filename );
        try {
            // MODE_PRIVATE replaces any existing file of that name in the app's private storage.
            out = context.openFileOutput( filename, Context.MODE_PRIVATE );
            out.write( data, 0, data.length );
            out.close();
        } catch( Exception e ) {
            Log.d( "K", "data_to_file " + e );
            // On failure the stream is closed quietly and the original exception is rethrown, so
            // the caller sees the cause.
            if( out != null ) {
                try {
                    out.close();
                } catch( Exception ex ) {}
            }
            throw e;
        }
    }

    // 文字列をファイルに出力する
    private static void str_to_file( Context context, String str, String filename ) throws Exception {
        // getBytes uses the platform default charset, unlike the Shift_JIS writers in this class.
        byte[] data = str.getBytes();
        
        data_to_file( context, data, filename );
    }

    static private PackageInfo sPackageInfo;
    /**
     * Handicap names indexed by Board.teai; index 0 is the even game, and the last entry covers
     * any other setup.
     */
    static final String kteai[] = {
	    "平手",
	    "香落ち",
	    "右香落ち",
	    "角落ち",
	    "飛車落ち",
	    "飛香落ち",
	    "二枚落ち",
	    "三枚落ち",
	    "四枚落ち",
	    "五枚落ち",
	    "左五枚落ち",
	    "六枚落ち",
	    "八枚落ち",
	    "十枚落ち",
	    "その他"
	};

    private	String 	moves, time_s, kifu_s, henka_s;

    // 文字列を指定したフォルダにファイルに出力する
    // (SDカードのフォルダに出力する場合に使用する)
    static private void str_to_file_sd( String str, String filename ) throws Exception {
	Log.d( "K", "str_to_file_sd str=" + str );

	// The file goes straight into the external storage root, with no subfolder.
	File path = Environment.getExternalStorageDirectory();
	String dir=path.getPath();
	Log.d( "K", "# dir=" + dir );
	Log.d( "K", "getAbsolutePath=" + path.getAbsolutePath() );

	String out_path = dir + "/" + filename;
	FileOutputStream fo;

	fo = new FileOutputStream( out_path );

	OutputStreamWriter osr;
	osr = new OutputStreamWriter( fo, "Shift_JIS" );
	PrintWriter pw;
	pw = new PrintWriter( osr );

	
	// PrintWriter reports write errors only through checkError, so a failed write or flush is
	// thrown here for the caller.
	pw.append( str );
	pw.close();
	if( pw.checkError() ) throw new IOException( "write error " + out_path );


    }

	/**
	 * 棋譜の自動保存を行う
	 * @return
	 */
	public int autoSave() {
		String f = "auto_save.kif";
		// Writes to private storage under a fixed name, so each call replaces the previous
		// auto-save.
		return save( f, false );		// ローカル側に保存する
	}

	public int toClipboard( Context context ) {		// クリップボードに保存する
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		StringBuffer sb;
		
		// Any exception while the text is built or copied yields -1.
		try{
			sb = MakeKifuStr();
			cm.setText( sb );		// クリップボードに棋譜をコピーする
		}
		catch( Exception e ){
			return -1;
		}

		return 0;
	}

	// ファイルを指定してその下へ保存する
	public int save( String f, boolean is_sd_card ) {
	StringBuffer sb;
	
	Log.d("K", "save " + f );
	try {
	    sb = MakeKifuStr();

		if( is_sd_card ) str_to_file_sd( sb.toString(), f );
	    else str_to_file( context, sb.toString(), f );
	}catch( Exception e ) {
	    Log.d( "K", "*** save " + e );
	    e.printStackTrace();
	    return -1;
	}
	return 0;
    }

    // ディレクトリ名とファイル名（パスつき）を指定してその下へ保存する
    // 拡張子が.kifuであれば既定の文字コードで、それ以外はShift_JISで出力する
    public int save_full_path( String full_path_name ){
	StringBuffer sb;
	
	Log.d("K", "save_full_path " +full_path_name );
	try {
	    sb = MakeKifuStr();

	    // The extension test ignores case, so ".KIFU" also takes the FileWriter path.
	    if( full_path_name.toLowerCase().endsWith( ".kifu" ) ){
	    	FileWriter fw;
		fw=new FileWriter( full_path_name ); 
		// The finally block closes the writer even when write throws; the exception then reaches
		// the outer catch, which returns -1.
		try {
		    fw.write( sb.toString() );
		} finally {
		    fw.close();
		}
	
	    }else{
	    
		OutputStreamWriter osr;
		PrintWriter pw;
		FileOutputStream fo;
		fo = new FileOutputStream( full_path_name );
		osr = new OutputStreamWriter( fo, "Shift_JIS" );
	
		pw = new PrintWriter( osr );
		pw.append( sb.toString() );
		pw.close();
		if( pw.checkError() ) throw new IOException( "write error " + full_path_name );
	    }
	}catch( Exception e ) {
	    Log.d( "K", "*** save " + e );
	    e.printStackTrace();
	    return -1;
	}
	return 0;
    }

    private void end_save_kp( StringBuffer sb, int mti, Kifup kp ){
		if( mti > 0 && kp == null ) return;	// KifuPointがない
    }	

}
