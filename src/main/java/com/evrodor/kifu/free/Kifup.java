/*
 * Serializable shogi move node holding its squares, piece, captured piece, seconds and comment,
 * and linked to others through next and branch. toMove copies only f, t, koma and dead.
 */
package com.evrodor.kifu.free;

import java.io.Serializable;

public class Kifup implements  Serializable{

	private static final long serialVersionUID = 1L;
	
	// 将棋の手を表現するクラス
	
	public  short  f, t, koma ;
    public  short  dead; // dead piece if exists
    public  short  time; // time in sec     
	public  short  modify;
    public  String comment;
    public  Kifup next;
    public  Kifup branch;

    Move toMove() {
        Move m = new Move();
        
        m.f = f;
        m.t = t;
        m.k = koma;
        m.c = dead;
        return m;
    }
}
