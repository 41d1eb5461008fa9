/*
 * Renders local File objects into the same dropbox_list_item rows used for Dropbox, showing each
 * name with its last-modified time and coloring directories apart from files. Recycled row views
 * are reused through a FileListViewHolder kept in the view's tag.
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// ファイルのためのアダプタ
//
public class FileListAdapter extends ArrayAdapter<File> {
	
	private LayoutInflater inflater;

	public FileListAdapter(Context context, List<File> objects) {
		super(context, 0, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		FileListViewHolder holder;

		// Listviewの再利用をするためかなり面倒な仕様になっている。
		//
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.dropbox_list_item, parent, false);
			holder = new FileListViewHolder();
			holder.fileNameView = (TextView)convertView.findViewById(R.id.move);
			holder.modifiedView = (TextView)convertView.findViewById(R.id.modified);
			convertView.setTag(holder);
		} else {
			holder = (FileListViewHolder) convertView.getTag();
		}

		File item = getItem(position);

		// ファイル名などを表示する
		//
		holder.fileNameView.setText( item.getName() );
		
		// Modified 最終更新の取得
		//
		String modified;
		{
			// lastModified gives milliseconds since the epoch, or 0 when it cannot be read, which
			// then formats as the epoch in the default time zone.
			long p = item.lastModified();
			Date d = new Date( p );
			// The pattern uses the 24-hour clock in the default time zone, so a time shows as, for
			// example, 14:05:09.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			modified = sdf.format(d);
		}
		holder.modifiedView.setText( modified );
		
		String file_name = item.getName();

		// Modified は色を統一する
		//
		holder.modifiedView.setTextColor(Color.rgb(170, 170, 170));

		// Unlike DropboxListAdapter, folders are told by isDirectory, since getName carries no
		// trailing "/".
		if (item.isDirectory()) {
			// テキスト色はファイルとフォルダで変えます。
			holder.fileNameView.setTextColor(Color.rgb(30, 144, 255));
		} else {
			holder.fileNameView.setTextColor(Color.WHITE);
		}
		
		holder.fileNameView.setGravity(Gravity.LEFT);

		return convertView;
	}

}
