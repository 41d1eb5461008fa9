/*
 * Activity that lists every move of the KifuData passed in the KifuData intent extra and returns
 * the tapped row to its caller. Row 0 is a start-position header and row i is move i. Each move
 * row shows the move text, that move's time and a total. Tapping any row finishes the activity
 * with RESULT_OK and puts the row index in ResultValue.
 */
package com.evrodor.kifu.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class KifuListView extends Activity {

	/**
	 * Exchange time to "mm:ss"
	 */
	String timeToString1(long time) {
					
		int min = (int) (time / 60);
		int sec = (int) (time % 60);
					
		return  String.format("%02d", min) + ":" 
							+ String.format("%02d", sec);	 
	}
	

	/**
	 * Exchange time to "hh:mm:ss"
	 */
	String timeToString(long time) {
		int hour = (int) (time / (3600));
		int min = (int) ((time % 3600)/60);
		int sec = (int) (time % 60);
					
		return String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" 
							+ String.format("%02d", sec);	 			 
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.kifu_list);
        // The result is set to canceled first, so leaving without a tap, for example with the back
        // key, reports RESULT_CANCELED.
        this.setResult(Activity.RESULT_CANCELED);

       Kifup ks;
        KifuData kifu = (KifuData)getIntent().getSerializableExtra("KifuData");
        
        if (kifu == null) Log.d("K", "kifu == null\n");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.add("=== 開始局面 ===");    
        	
        // Moves are fetched from 1 upward until get_kifup_n returns null. Because the header takes
        // row 0, each row index equals its move number.
        for (int i=1;;i++) {
        	ks = kifu.get_kifup_n(i);
            if (ks==null) break;

        	String mstr = kifu.mov_strm_kp(2, 1, ks, 5);
        	
        	int tm = ks.time;
        	int total = kifu.get_total_time(i);
        	// ks.time is formatted as mm:ss and get_total_time(i) as hh:mm:ss. For example, 75 and
        	// 3725 give 01:15 / 01:02:05.
        	String time = timeToString1(tm) + " / " + timeToString(total);
        	
        	adapter.add(String.format("%3d ", i) + mstr + " " + time);
        }
        ListView lv1 = (ListView)this.findViewById( R.id.kifu_list_view );
        lv1.setAdapter(adapter);
        // Rows line up with move numbers, so move_no selects the current move's row, or the header
        // row when move_no is 0.
        lv1.setSelection( kifu.move_no);
        
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String item = (String)parent.getItemAtPosition(position);
                Toast.makeText(KifuListView.this, item, Toast.LENGTH_LONG).show();
 
                Intent intent = new Intent();
                // Position 0 stands for the start position and position i for move i.
                intent.putExtra("ResultValue", position);
                setResult(Activity.RESULT_OK, intent);
                
                finish();
            }
        });        
        
    }
}
