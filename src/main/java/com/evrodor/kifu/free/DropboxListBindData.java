/*
 * One list row: display name, "/"-suffixed for folders, plus its modified text.
 */
package com.evrodor.kifu.free;

// DropboxListAdapter 用の Bind Data
//
class DropboxListBindData {
	String fileName;
	String modified;

	public DropboxListBindData(String fileName, String modified) {
		this.fileName = fileName;
		this.modified = modified;
	}
}
