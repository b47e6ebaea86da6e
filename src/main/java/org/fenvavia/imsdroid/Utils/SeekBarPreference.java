/*
 * Builds a preference row with a seek bar and a value label, and keeps one integer clamped to
 * 0..max. onCreateView adds the two views, tagged with their own classes, and onBindView and
 * showValue find them again by those tags and push the stored value into them. The first value
 * comes from the persisted String or the XML default. Every later value goes through parse, which
 * clamps it, before setValue persists it and asks for a rebind. Dragging only changes the label;
 * the value is committed when the touch ends.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference holding a number from 0 to max (android:max, default 60) chosen with a seek bar.
 * The value is persisted as a String. The seek bar and the value with its unit text sit in the
 * preference's widget frame.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = SeekBarPreference.class.getCanonicalName();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Used when attrs is null or has no android:max attribute.
     */
    private static final int DEFAULT_MAX = 60;
    /**
     * Width of the seek bar in dp; onCreateView converts it to pixels.
     */
    private static final int SEEKBAR_WIDTH_DP = 150;

    private final int mMax;
    private int mProgress = 0;
    private String mText = "";

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads max from the android namespace; e.g. android:max="120" gives the range 0..120.
        mMax = attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "max", DEFAULT_MAX) : DEFAULT_MAX;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // When the base layout has no widget frame, nothing is added, and onBindView and showValue
        // find no views to update.
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            SeekBar seekBar = new SeekBar(getContext());
            // The class object serves as the tag, so findViewWithTag can locate the view without
            // any id.
            seekBar.setTag(SeekBar.class);
            row.addView(seekBar, new LinearLayout.LayoutParams(
                    DrawableUtils.getSizeInPx(getContext(), SEEKBAR_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView valueText = new TextView(getContext());
            valueText.setTag(TextView.class);
            row.addView(valueText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            widgetFrame.addView(row);
            // The frame may be hidden in the base layout, so it is made visible for the added row
            // to show.
            widgetFrame.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewWithTag(SeekBar.class);
        if (seekBar != null) {
            // The listener is removed first so that setting max and progress during the bind does
            // not call onProgressChanged.
            seekBar.setOnSeekBarChangeListener(null);
            // Max is set before progress; otherwise a stored value such as 110 would be clipped to
            // the bar's earlier max of 100.
            seekBar.setMax(mMax);
            seekBar.setProgress(mProgress);
            seekBar.setOnSeekBarChangeListener(this);
        }
        showValue(view, mProgress);
    }

    private void showValue(View view, int value) {
        TextView valueText = (TextView) view.findViewWithTag(TextView.class);
        if (valueText != null) {
            // E.g. value 30 with unit "seconds" shows "30 seconds"; with no unit set it shows "30
            // ".
            valueText.setText(value + " " + mText);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is kept as a String, the same form in which the value is persisted.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current progress (0 before any value is set) is the fallback if
        // nothing was persisted; otherwise the XML default is used, which may be null.
        String value = restorePersistedValue ? getPersistedString(String.valueOf(mProgress)) : (String) defaultValue;
        mProgress = parse(value);
    }

    /**
     * Clamps to 0..mMax: "75" with max 60 gives 60 and "-5" gives 0; null or non-numeric text is
     * logged and gives 0.
     */
    private int parse(String value) {
        try {
            return Math.max(0, Math.min(mMax, Integer.parseInt(value)));
        } catch (Exception e) {
            Log.e(TAG, "invalid value " + value);
            return 0;
        }
    }

    /**
     * Unit shown after the value, e.g. "seconds".
     */
    public void setText(String text) {
        mText = text != null ? text : "";
        // Asks for a rebind so that the label shows the new unit.
        notifyChanged();
    }

    /**
     * Sets and persists the value; out-of-range numbers are clamped to 0..max.
     */
    public void setValue(String value) {
        mProgress = parse(value);
        // The clamped number is persisted, not the raw string, so the stored value stays within
        // 0..max.
        persistString(String.valueOf(mProgress));
        notifyChanged();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label sits in the same row as the bar, so it is looked up from the bar's parent;
        // mProgress does not change while dragging.
        showValue((View) seekBar.getParent(), progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The value is kept when the user lets go of the seek bar, unless the change listener refuses
     * it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        String value = String.valueOf(seekBar.getProgress());
        // The listener gets the progress as a String, the same form setValue parses. On refusal,
        // setting the bar back to mProgress also resets the label through onProgressChanged.
        if (callChangeListener(value)) {
            setValue(value);
        } else {
            seekBar.setProgress(mProgress);
        }
    }
}
