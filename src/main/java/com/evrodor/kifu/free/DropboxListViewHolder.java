package com.evrodor.kifu.free;

import android.widget.TextView;

// メモ
//   クラスdropbox_list_item で　layoutのオブジェクトをViewHolderとして保持します。
class DropboxListViewHolder {
	/**
	 * Views of one dropbox_list_item row, kept in the row's tag for reuse.
	 */
	TextView fileNameView;
	TextView modifiedView;
}
