/*
 * Static helpers that format a count of seconds as zero-padded clock text.
 */
package com.evrodor.kifu.free;

public class KLib {


	/**
	 * Exchange time to text
	 */
	static String timeToString(long time) {
					
		// For example, 3725 seconds gives 01:02:05. Hours are not wrapped, so 360000 seconds gives
		// 100:00:00.
		int hour = (int) (time / (3600));
		int min = (int) ((time % 3600)/60);
		int sec = (int) (time % 60);
					
		return String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" 
							+ String.format("%02d", sec);	 
	}

	/**
	 * Exchange time to text
	 */
	static String timeToString1(long time) {
					
		// Minutes are not capped, so 3725 seconds gives 62:05.
		int min = (int) (time / 60);
		int sec = (int) (time % 60);
					
		return  String.format("%02d", min) + ":" 
							+ String.format("%02d", sec);	 
	}

}
