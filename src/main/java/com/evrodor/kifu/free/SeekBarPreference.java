/*
 * Preference that holds an integer from 0 to 100 set with a seek bar and shows it as a delay in
 * milliseconds. The stored value is loaded or initialised in onSetInitialValue and pushed into the
 * bar and label in onBindView. The label follows the bar while dragging, and the value is
 * persisted only when the drag ends and the change listener accepts it.
 */
package com.evrodor.kifu.free;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements OnSeekBarChangeListener {

    /** デフォルト値 */
    private static final int DEFAULT_PROGRESS = 7;
    /** 最大値 */
    private static final int MAX_PROGRESS = 100;
	public static final int SPEED_MIN = 5;
	public static final int SPEED_MULTI = 40;

    /** ウィジェットに表示するテキスト */
    private TextView mValueText;
    /**
     * currentProgress is the stored value, and oldProgress keeps the last accepted one so a
     * rejected change can be undone.
     */
    private int currentProgress;
    private int oldProgress;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_seekbar);
    }

    /**
     * デフォルト値を取得するための処理。
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, DEFAULT_PROGRESS);
    }

    /**
     * ユーザーの指定値を保持するための処理。
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // The fallback is the field's present value, which is 0 on first use.
            currentProgress = getPersistedInt(currentProgress);
        } else {
            currentProgress = (Integer) defaultValue;
            persistInt(currentProgress);
        }
        oldProgress = currentProgress;
    }

    private String getText( int progress ) {
    	// Maps progress to (progress + 5) * 40 ms: the default 7 shows "480 ms", 0 shows "200 ms"
    	// and 100 shows "4200 ms".
    	return String.valueOf( ( progress + SPEED_MIN ) * SPEED_MULTI ) + " ms";
    }
    
    /**
     * シークバーのセットアップを行う。
     */
    @Override
    protected void onBindView(View view) {

        SeekBar bar = (SeekBar) view.findViewById(R.id.pref_seekbar);
        if (bar != null) {
            bar.setProgress(currentProgress);
            bar.setMax(MAX_PROGRESS);
            bar.setOnSeekBarChangeListener(this);
        }

        mValueText = (TextView) view.findViewById(R.id.seekbar_value_text);
        mValueText.setText(getText(currentProgress));

        super.onBindView(view);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the label follows the drag; nothing is stored until the touch ends.
        mValueText.setText(getText(progress));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    	int newProgress = seekBar.getProgress();

        // A false return from the change listener rejects the new value, and the old value is
        // persisted again.
        if (!callChangeListener(newProgress)) {
            // Recover the old value since we don't want to store the new value.
            currentProgress = oldProgress;
        } else {
            currentProgress = newProgress;
        }
        
        persistInt(currentProgress);
        oldProgress=currentProgress;
        mValueText.setText( getText( currentProgress ) );
    	Log.d("K", "currentProgress="+currentProgress );

    }

}
