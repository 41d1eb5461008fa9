/*
 * Holds the text of one move-list row for MoveListAdapter.
 */
package com.evrodor.kifu.free;

class MoveListBindData {
	public MoveListBindData(String move) {
		this.move = move;
	}
String move;	
}
