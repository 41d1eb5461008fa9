/*
 * Keeps a most-recent-first list of URL strings in a fixed array and persists it as one line per
 * entry in the app-private file url_hist.dat. regist moves a known URL to the front or inserts a
 * new one there, load rebuilds the list from the file in its stored order, and save writes it back
 * in the same order. Only the first data_n slots count, and slots beyond that may still hold old
 * strings.
 */
package com.evrodor.kifu.free;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UrlHistory {
    final private int url_max=100;
    final private String dat_file="url_hist.dat";
    private int data_n=0;
    private String[] urlHist=new String[url_max];
    

    public UrlHistory(){
	for( int i=0; i<url_max; i++ )
	    ;
	clear();
    }
    
    public void clear( ){
	// Resets only the count; old strings stay in the array but lie beyond data_n.
	data_n=0;
    }
    
    int exist_no( String url ){
	for( int i=0; i<data_n; i++ )
	    if( urlHist[i].equals( url ) )
		return(i);
	return(-1);		// URLがなかった場合
    }
    
    public int regist( String s,int ko ){
	int i, m;
	
	m = exist_no( s );
	// For an existing entry at index m, entries 0..m-1 move down one slot, so [a,b,c] registering
	// c gives [c,a,b] with the count unchanged.
	if( m>= 0 ){		// データが存在する場合
	    for( i=m; i>0; i-- )
		urlHist[ i ] = urlHist[ i-1 ] ;
	    urlHist[0] = s;
	}
	else {

	    // A new URL is refused with -1 once 99 entries exist, so the last slot of the array is
	    // never filled.
	    if( data_n >= (url_max-1) ) 
		return( -1 );	// データが多すぎる
	    data_n++ ;
	    for( i=data_n-1; i> 0; i-- )
		urlHist[i] = urlHist[i-1];
	    urlHist[ 0 ] = s ;
	}

	return( 0 );
    }

    /**
     * Appends at the end so that load keeps the file's order, with the same 99-entry limit as
     * regist.
     */
    private int registNoSort( String s ){

	if( data_n >= (url_max-1) ) 
	    return( -1 );	// データが多すぎる
	urlHist[ data_n ]=s;
	data_n++;
	return( 0 );
    }

    String[] get_list(){
	// Returns a copy sized to data_n, so callers cannot change the stored array through it.
	return java.util.Arrays.copyOf( urlHist, data_n );
    }

    void delete( int i ){		// i 番目のデータを消す
	// i must be in 0..data_n-1; every later entry shifts up one slot.
	for( ;i<data_n-1;i++ ){
	    urlHist[i] = urlHist[i+1];
	}
	data_n--;
    }

    private static byte[] file2data( Context context, String filename ) throws Exception {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] buf = new byte[ 1024 ];
        
        try {
            in = context.openFileInput( filename );
            out = new ByteArrayOutputStream();
            for( ; ; ) {
                int len = in.read( buf );
                // read returns -1 at end of file, which ends the loop.
                if( len <= 0 ) break;
                out.write( buf, 0, len );
            }
            out.close();
            in.close();
            return out.toByteArray();
        } catch( Exception e ) {
            try {
                if( in != null ) in.close();
                if( out != null ) out.close();
            } catch( Exception ex ) {}
            throw e;
        }
    }

    private static void data_to_file( Context context, byte[] data, String filename ) throws Exception {
        OutputStream out = null;
        try {
            out = context.openFileOutput( filename, Context.MODE_PRIVATE );
            out.write( data, 0, data.length );
            out.close();
        } catch( Exception e ) {
            if( out != null ) {
                try {
                    out.close();
                } catch( Exception ex ) {}
            }
            throw e;
        }
    }

    private static String file2str( Context context, String filename ) throws Exception {
        byte data[] = file2data( context, filename );
        // Decoded with the platform default charset, matching the getBytes call in str_to_file.
        return new String( data );
    }

    private static void str_to_file( Context context, String str, String filename ) throws Exception {
        byte[] data = str.getBytes();
        
        data_to_file( context, data, filename  );
    }
    
    public int save( Context context ){
	try{
	    StringBuffer sb = new StringBuffer();
	    for( int i=0; i<data_n; i++ ){
		sb.append( urlHist[ i ] + "\n" );
	    }
	    str_to_file( context, sb.toString(), dat_file );
	}catch( Exception e ){
	    Log.d("K", "save " + e );
	    e.printStackTrace();
	}
	// Returns 0 even when writing fails; the error is only logged.
	return(0);
    }

    public int load( Context context ){
	int i=0;
	String str="";
	
	clear();			// 全消去

	try {

	    str = file2str( context, dat_file );
	    Log.d("K", "load str=" + str );
	    String[] s0=str.split( "\n" );
	    for( i=0; i < s0.length; i++ ){
		if( s0[i] == null ) break;
		Log.d("K", i + ": " + s0[i]  );
		// Blank lines and lines starting with "#" are skipped, and a missing or unreadable file
		// leaves the list empty after clear.
		if( s0[i].length() <= 0 ) continue;
		if( s0[i].startsWith( "#" ) ) continue;
		registNoSort( s0[i] );
	    }

	}catch( Exception e ){
	    Log.d("K", "load " + e );
	}
	
	return(0);
    }
}
