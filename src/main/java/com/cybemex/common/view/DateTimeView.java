/*
 * Shows a date and time either as one read-only text line or, in edit mode, as separate date and
 * time buttons that open pickers. Dialogs are shown through a controller tied to the host's
 * DialogManager, so the context must provide one. Picker results are written into the held Date,
 * all three labels are refreshed, and an optional listener is told. A single cancel flag is reset
 * each time a picker is prepared and set by that picker's cancel paths. The set listeners use it
 * to drop values from a cancelled picker.
 */
package com.cybemex.common.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cybemex.R;
import com.cybemex.common.activity.DialogController;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.util.Date;

public class DateTimeView extends FrameLayout {

    /**
     * Builds each picker on first use and reuses it afterwards, refreshing its values from the
     * held date each time it is prepared.
     */
    private class DateTimeDialogController extends DialogController {

        private DatePickerDialog mDatePickerDialog;

        private TimePickerDialog mTimePickerDialog;

        public DateTimeDialogController(DialogManager dialogManager) {
            super(dialogManager);
        }

        @Override
        public Dialog prepareDialog(String dialogTag) {
            Dialog dialog = null;
            Date date;

            // Without a date, the pickers open at the current moment; mDate itself stays null
            // until a picker reports a value.
            if (mDate != null) {
                date = mDate;
            }
            else {
                date = new Date();
            }

            // Reset on every prepare so that a cancel from an earlier showing does not swallow the
            // next pick.
            mCancel = false;

            if (DateTimeView.DIALOG_DATE_FIELD.equals(dialogTag)) {
                if (mDatePickerDialog == null) {
                    // Date.getYear counts years from 1900, so 1900 is added back; months are
                    // 0-based in both Date and the picker, so they pass unchanged.
                    mDatePickerDialog = new DatePickerDialog(getContext(), mDateSetListener, date.getYear() + 1900,
                            date.getMonth(), date.getDate());
                    mDatePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, this.getString(R.string.label_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mCancel = true;
                                }
                            });
                    mDatePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mCancel = true;
                        }
                    });
                }
                else {
                    mDatePickerDialog.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
                }
                dialog = mDatePickerDialog;
            }
            else if (DateTimeView.DIALOG_TIME_FIELD.equals(dialogTag)) {
                if (mTimePickerDialog == null) {
                    // true selects 24-hour display.
                    mTimePickerDialog = new TimePickerDialog(getContext(), mTimeSetListener, date.getHours(), date
                            .getMinutes(), true);
                    // BUTTON_NEGATIVE comes from DialogInterface, so the DatePickerDialog constant
                    // has the same value for the time picker.
                    mTimePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, this.getString(R.string.label_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mCancel = true;
                                }
                            });
                    mTimePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mCancel = true;
                        }
                    });
                }
                else {
                    mTimePickerDialog.updateTime(date.getHours(), date.getMinutes());
                }
                dialog = mTimePickerDialog;
            }
            else {
                // Any other tag is rejected instead of returning a null dialog.
                throw new UDeliveryException("Unknown dialog tag");
            }

            return dialog;
        }

    }

    public static final String DIALOG_DATE_FIELD = "date_field";

    public static final String DIALOG_TIME_FIELD = "time_field";

    public static final int DISPLAY_MODE = 0;

    public static final int EDIT_MODE = 1;

    /**
     * Shared by both pickers; when true, the set listeners ignore the values they receive.
     */
    private boolean mCancel;

    /**
     * Null means no date; the set listeners create one on the first accepted pick.
     */
    protected Date mDate;

    protected Button mDateButton;

    protected DateTimeDialogController mDateTimeDialogController;

    protected LinearLayout mEditable;

    protected OnDateChangedListener mOnDateChangedListener;

    protected TextView mTextView;

    protected Button mTimeButton;

    /**
     * Routes both buttons by view ID to the matching dialog tag.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.btn_date) {
                mDateTimeDialogController.showDialog(DateTimeView.DIALOG_DATE_FIELD);
            }
            else if (v.getId() == R.id.btn_time) {
                mDateTimeDialogController.showDialog(DateTimeView.DIALOG_TIME_FIELD);
            }
        }
    };

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!mCancel) {
                if (mDate == null) {
                    mDate = new Date();
                }
                // Changes the Date object given to setDate in place, so a caller still holding it
                // sees the new value too.
                // Day 1 first, so that no step below runs past the end of a shorter month.
                mDate.setDate(1);
                mDate.setYear(year - 1900);
                mDate.setMonth(monthOfYear);
                mDate.setDate(dayOfMonth);
                // All three labels are refreshed, so the display and edit modes agree whichever
                // one is visible.
                mDateButton.setText(Utils.formatDate(mDate));
                mTimeButton.setText(Utils.formatTime(mDate));
                mTextView.setText(Utils.formatDateTime(mDate));

                if (mOnDateChangedListener != null) {
                    mOnDateChangedListener.onDateChanged(mDate);
                }
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (!mCancel) {
                if (mDate == null) {
                    mDate = new Date();
                }
                // Only hour and minute change; the date part and seconds keep their earlier
                // values, or those of the current moment when no date was held.
                mDate.setHours(hourOfDay);
                mDate.setMinutes(minute);
                mDateButton.setText(Utils.formatDate(mDate));
                mTimeButton.setText(Utils.formatTime(mDate));
                mTextView.setText(Utils.formatDateTime(mDate));

                if (mOnDateChangedListener != null) {
                    mOnDateChangedListener.onDateChanged(mDate);
                }
            }
        }
    };

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateTimeView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The context must implement DialogManager.DialogManagerAdapter, or this cast throws
        // ClassCastException.
        DialogManager.DialogManagerAdapter dialogManagerAdapter = (DialogManager.DialogManagerAdapter) context;
        mDateTimeDialogController = new DateTimeDialogController(dialogManagerAdapter.getDialogManager());

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflated without a parent, so the layout's root params are ignored and this
        // FrameLayout's default params apply when it is added.
        mEditable = (LinearLayout) inflater.inflate(R.layout.datetime_edit, null);
        this.addView(mEditable);

        mDateButton = (Button) mEditable.findViewById(R.id.btn_date);
        mDateButton.setOnClickListener(mClickListener);
        mTimeButton = (Button) mEditable.findViewById(R.id.btn_time);
        mTimeButton.setOnClickListener(mClickListener);

        mTextView = new TextView(context);
        // Both children are stacked in the same FrameLayout, and toggleMode keeps only one of them
        // visible; the text size is in scaled pixels, the margin and padding in raw pixels.
        LayoutParams textLayoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.leftMargin = 5;
        mTextView.setTextSize(14);
        mTextView.setPadding(13, 13, 13, 13);
        this.addView(mTextView, textLayoutParams);

        // Starts in display mode with empty text until setDate is called.
        toggleMode(DISPLAY_MODE);
    }

    /**
     * A null date clears all three labels; the listener is told only of picker results, not of
     * calls here.
     */
    public void setDate(Date date) {
        mDate = date;
        if (date != null) {
        	mTextView.setText(Utils.formatDateTime(date));
            mDateButton.setText(Utils.formatDate(date));
            mTimeButton.setText(Utils.formatTime(date));
        } else {
        	mTextView.setText(null);
            mDateButton.setText(null);
            mTimeButton.setText(null);
        }
    }
    
    public Date getDate() {
        return mDate;
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        mOnDateChangedListener = listener;
    }

    /**
     * Any value other than the two mode constants leaves visibility unchanged.
     */
    public void toggleMode(int mode) {
        switch (mode) {
        case DateTimeView.DISPLAY_MODE:
            mTextView.setVisibility(View.VISIBLE);
            mEditable.setVisibility(View.GONE);
            break;
        case DateTimeView.EDIT_MODE:
            mTextView.setVisibility(View.GONE);
            mEditable.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Lets a caller hide one button, for example with View.GONE for a date-only field.
     */
    public void setDateButtonVisibility(int visibility) {
        mDateButton.setVisibility(visibility);
    }

    public void setTimeButtonVisibility(int visibility) {
        mTimeButton.setVisibility(visibility);
    }

    /**
     * Called after each accepted pick with the same Date object this view holds.
     */
    public interface OnDateChangedListener {
        void onDateChanged(Date date);
    }
}
