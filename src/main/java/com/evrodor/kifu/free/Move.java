/*
 * Four-short move value; the int constructor casts from and to into f and t.
 */
package com.evrodor.kifu.free;

public class Move {
  
	short  f, t, k, c ;
     
	public Move() {       // デフォルトコンストラクタ
        super();
        }

	public Move(int from, int to) {
		f = (short) from;
		t = (short) to;
		}
}
