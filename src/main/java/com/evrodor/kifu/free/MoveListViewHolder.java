/*
 * Caches a move row's TextView so recycled rows skip view lookups.
 */
package com.evrodor.kifu.free;

import android.widget.TextView;

class MoveListViewHolder {
    TextView moveView;
}
