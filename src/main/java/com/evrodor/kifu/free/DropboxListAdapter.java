/*
 * Renders DropboxListBindData rows into the dropbox_list_item layout for a ListView, reusing
 * recycled row views through a DropboxListViewHolder kept in each view's tag. A trailing "/" on
 * the name marks a folder and picks a different name color, while the modified text always gets
 * one fixed color.
 */
package com.evrodor.kifu.free;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// DropboxList のためのアダプタ
//
public class DropboxListAdapter extends ArrayAdapter<DropboxListBindData> {
	
	private LayoutInflater inflater;

	public DropboxListAdapter(Context context, List<DropboxListBindData> objects) {
		super(context, 0, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DropboxListViewHolder holder;

		// Listviewの再利用をするためかなり面倒な仕様になっている。
		//
		if (convertView == null) {
			// Inflating with attachToRoot false lets the ListView attach the row itself; the
			// holder caches both TextViews so later calls skip findViewById.
			convertView = inflater.inflate( R.layout.dropbox_list_item, parent, false);
			holder = new DropboxListViewHolder();
			holder.fileNameView = (TextView)convertView.findViewById(R.id.move);
			holder.modifiedView = (TextView)convertView.findViewById(R.id.modified);
			convertView.setTag(holder);
		} else {
			holder = (DropboxListViewHolder) convertView.getTag();
		}

		DropboxListBindData item = getItem(position);

		// ファイル名などを表示する
		//
		holder.fileNameView.setText(item.fileName);
		holder.modifiedView.setText(item.modified);

		String file_name = item.fileName;

		// Modified は色を統一する
		//
		holder.modifiedView.setTextColor(Color.rgb(170, 170, 170));

		// Colors are set on every call, not only on inflate, because a recycled row may still
		// carry the color of the folder or file it showed before.
		if (file_name.endsWith("/")) {
			// テキスト色はファイルとフォルダで変えます。
			holder.fileNameView.setTextColor(Color.rgb(30, 144, 255));
		} else {
			holder.fileNameView.setTextColor(Color.WHITE);
		}
		
		holder.fileNameView.setGravity(Gravity.LEFT);

		return convertView;
	}

}
