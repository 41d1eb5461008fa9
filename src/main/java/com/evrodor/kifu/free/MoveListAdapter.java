/*
 * Adapter that renders MoveListBindData rows as text for a move list and highlights the row whose
 * position equals the shared KifuData's move_no. Row views are recycled, and each one keeps a
 * MoveListViewHolder in its tag.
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

public class MoveListAdapter extends ArrayAdapter<MoveListBindData> {

    private LayoutInflater inflater;

    public MoveListAdapter(Context context, List<MoveListBindData> users, KifuData kifu) {
        super(context, 0, users);
        this.kifu = kifu;
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    KifuData kifu;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MoveListViewHolder holder;

        // viewがnullの時だけ生成します
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.move_list_item, parent, false);

            // レイアウトのinflate処理を行い、
            // holderの各値の設定も行ってこのブロック内部で完結します
            holder = new MoveListViewHolder();
            holder.moveView = (TextView)convertView.findViewById(R.id.move);
            convertView.setTag(holder);
        } else {
            // convertViewがnullでない場合は
            // holderをtagから取り出して利用します
            holder = (MoveListViewHolder)convertView.getTag();
        }

        // 指定された位置のデータを元にViewの表示を変更します
        MoveListBindData item = getItem(position);

        holder.moveView.setText(item.move);

        // Both colors are set on every call because a recycled view may still carry the highlight
        // from another row. kifu is read at draw time, so the highlight follows move_no whenever
        // the list is redrawn.
        if (position == this.kifu.move_no) {
        	holder.moveView.setTextColor(Color.rgb(0x1e,0x90,0xff));
        } else {
        	holder.moveView.setTextColor(Color.WHITE);
        }

        holder.moveView.setGravity(Gravity.LEFT);
        
        return convertView;
    }
}
