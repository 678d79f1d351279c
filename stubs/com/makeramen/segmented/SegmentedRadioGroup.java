// Stand-in for makeramen's SegmentedRadioGroup: a RadioGroup whose buttons look like joined segments.
package com.makeramen.segmented;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {
    private static final int COLOR_ACCENT = 0xFF3A6FB0;
    private static final int COLOR_PLAIN = 0xFFFFFFFF;
    private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
    private static final int[] STATE_OTHER = {};

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateButtonsStyle();
    }

    /**
     * Styles the current buttons by position: the first and last get the group's rounded ends, an
     * only button both; a checked segment is filled with the accent colour, the others are outlined.
     */
    public void updateButtonsStyle() {
        int count = getChildCount();
        float r = 5 * getResources().getDisplayMetrics().density;
        boolean vertical = getOrientation() == VERTICAL;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            float start = i == 0 ? r : 0;
            float end = i == count - 1 ? r : 0;
            // Corner order: top-left, top-right, bottom-right, bottom-left (x and y each).
            float[] radii = vertical
                    ? new float[] {start, start, start, start, end, end, end, end}
                    : new float[] {start, start, end, end, end, end, start, start};
            StateListDrawable background = new StateListDrawable();
            background.addState(STATE_CHECKED, segment(COLOR_ACCENT, radii));
            background.addState(STATE_OTHER, segment(COLOR_PLAIN, radii));
            child.setBackground(background);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                button.setButtonDrawable((Drawable) null);
                button.setGravity(Gravity.CENTER);
                button.setTextColor(new ColorStateList(new int[][] {STATE_CHECKED, STATE_OTHER},
                        new int[] {COLOR_PLAIN, COLOR_ACCENT}));
            }
        }
    }

    private Drawable segment(int fill, float[] radii) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadii(radii);
        d.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), COLOR_ACCENT);
        return d;
    }
}
