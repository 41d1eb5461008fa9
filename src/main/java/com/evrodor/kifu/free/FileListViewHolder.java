/*
 * Caches a file row's name and modified-time TextViews for reuse.
 */
package com.evrodor.kifu.free;

import android.widget.TextView;

class FileListViewHolder {
    TextView fileNameView;
    TextView modifiedView;
}
