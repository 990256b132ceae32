/*
 * A dialog fixed to the bottom of the screen that picks a start day and a length in days. The
 * start day is a whole-day offset from the moment the dialog was built. Two ListViews share one
 * adapter class, which runs in two modes. The left list has maxDayOffset + 1 dates. Picking one
 * sets startDayOffset, resets dayCount to 1 and redraws both lists, because the right list's
 * length depends on the start. Every setter except setOnOKListener updates a field and calls
 * refreshList. The confirm button notifies the listener and dismisses, and callers then read the
 * choice through getStartDate, getStartName and getDayCount.
 */
package com.tc.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.R;
import com.tc.TCApplication;
import com.tc.TCStatusListener;

import java.util.Date;

public class TCBookingDatePickerDialog extends Dialog {

    /**
     * Evaluates in int to 86,400,000, which fits, so it needs no long literal. Each offset
     * multiplied by it is widened to long.
     */
    public static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * For offsets 0, 1 and 2 these labels replace the weekday name, in both the rows and
     * getStartName.
     */
    private static final String[] THE_THREE_DAYS = {"今天", "明天", "后天"};
    /**
     * Indexed by Date.getDay(), where 0 is Sunday.
     */
    private static final String[] DAY_IN_WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private View tc_date_picker_cancel;
    private View tc_date_picker_sure;
    private ListView tc_date_picker_list_date;
    private ListView tc_date_picker_list_day_count;
    private TextView tc_date_picker_date;
    private TextView tc_date_picker_day_count;
    private TCStatusListener tcStatusListener;
    /**
     * The last selectable start offset. The left list therefore has maxDayOffset + 1 rows, and it
     * also caps the length of the right list.
     */
    private int maxDayOffset;
    private int startDayOffset;
    private int dayCount;
    private int maxDayCount;
    /**
     * Offset 0. Every shown date adds whole days of milliseconds to it, so all of them keep the
     * time of day at construction.
     */
    private Date firstDate;
    private TCBookingAdapter leftAdapter;
    private TCBookingAdapter rightAdapter;

    public TCBookingDatePickerDialog(Context context) {
        super(context, R.style.tc_bg_dim_enable_dialog);
        View view = getLayoutInflater().inflate(R.layout.tc_booking_date_picker, null);
        setContentView(view);
        // The back key and touches outside do not close the dialog, so only the two buttons do.
        setCancelable(false);

        Window window = getWindow();
        WindowManager.LayoutParams lm = window.getAttributes();
        // Gravity and the height below are changed on the live parameter objects and are not set
        // back.
        lm.gravity = Gravity.BOTTOM;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Half the screen height stored in TCApplication.
        lp.height = TCApplication.screenHeight / 2;

        tc_date_picker_cancel = view.findViewById(R.id.tc_date_picker_cancel);
        tc_date_picker_sure = view.findViewById(R.id.tc_date_picker_sure);
        tc_date_picker_date = (TextView) view.findViewById(R.id.tc_date_picker_date);
        tc_date_picker_day_count = (TextView) view.findViewById(R.id.tc_date_picker_day_count);

        tc_date_picker_list_date = (ListView) view.findViewById(R.id.tc_date_picker_list_date);
        tc_date_picker_list_day_count = (ListView) view.findViewById(R.id.tc_date_picker_list_day_count);

        tc_date_picker_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        tc_date_picker_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (tcStatusListener != null) {
                    // The listener gets only true and null. It must call the getters on this
                    // dialog to learn the choice.
                    tcStatusListener.onTCStatus(true, null);
                }
                dismiss();
            }
        });

        // The defaults allow start offsets 0 to 29 and lengths of 1 to 6 days.
        firstDate = new Date(System.currentTimeMillis());
        maxDayOffset = 29;
        startDayOffset = 0;
        dayCount = 1;
        maxDayCount = 6;
        // true selects the date-list mode, and false selects the day-count mode.
        leftAdapter = new TCBookingAdapter(true);
        rightAdapter = new TCBookingAdapter(false);

        tc_date_picker_list_date.setAdapter(leftAdapter);
        tc_date_picker_list_day_count.setAdapter(rightAdapter);

        tc_date_picker_list_date.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Left row i is offset i. The length goes back to 1 because the right list's row
                // count changes with the start.
                startDayOffset = position;
                dayCount = 1;
                refreshList();
            }
        });

        tc_date_picker_list_day_count.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 means one day. Only the right list and the tip change, since the left list
                // does not depend on dayCount.
                dayCount = position + 1;
                rightAdapter.notifyDataSetChanged();
                refreshTip();
            }
        });

        // Draws the default selection once all fields are set.
        refreshList();
    }

    public void setMaxDayOffset(int maxDayOffset) {
        this.maxDayOffset = maxDayOffset;
        refreshList();
    }

    public void setStartDayOffset(int startDayOffset) {
        this.startDayOffset = startDayOffset;
        refreshList();
    }

    public void setStartDay(Date date) {
        // Long division truncates, so a date 36 hours after firstDate gives 129,600,000 /
        // 86,400,000 = 1.
        startDayOffset = (int) Math.floor((date.getTime() - firstDate.getTime()) / DAY_IN_MILLIS);
        refreshList();
    }

    public void setDayCount(int dayCount) {
        // Highlights right-list row dayCount - 1 after the refresh.
        this.dayCount = dayCount;
        refreshList();
    }

    public void setMaxDayCount(int maxDayCount) {
        this.maxDayCount = maxDayCount;
        refreshList();
    }

    public Date getStartDate() {
        // Same sum as refreshTip and the left rows, so the returned date matches the highlighted
        // one.
        return new Date(firstDate.getTime() + startDayOffset * DAY_IN_MILLIS);
    }

    public String getStartName() {
        // Example: the dialog is built on a Friday (getDay 5). Offset 3 gives getDay 1, which is
        // the second entry of DAY_IN_WEEK.
        if (startDayOffset < 3) {
            return THE_THREE_DAYS[startDayOffset];
        } else {
            return DAY_IN_WEEK[getStartDate().getDay()];
        }
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setOnOKListener(TCStatusListener tcStatusListener) {
        this.tcStatusListener = tcStatusListener;
    }

    private void refreshList() {
        // Row index equals offset, and row index equals dayCount - 1. Both lists scroll first and
        // are then told to rebind, so highlights follow the fields.
        tc_date_picker_list_date.smoothScrollToPosition(startDayOffset);
        leftAdapter.notifyDataSetChanged();
        tc_date_picker_list_day_count.smoothScrollToPosition(dayCount - 1);
        rightAdapter.notifyDataSetChanged();
        refreshTip();
    }

    private void refreshTip() {
        // getMonth is zero-based, hence the + 1. The result goes through Html.fromHtml, so the
        // string resource may contain markup.
        Date startDate = new Date(firstDate.getTime() + startDayOffset * DAY_IN_MILLIS);
        tc_date_picker_date.setText(Html.fromHtml(getContext().getResources().getString(R.string.tc_booking_date_pick_m_d, startDate.getMonth() + 1, startDate.getDate())));
        tc_date_picker_day_count.setText(String.valueOf(dayCount));
    }


    /**
     * Holds no data of its own. getCount and getView read the dialog's fields on each call, so
     * notifyDataSetChanged alone picks up any change.
     */
    private class TCBookingAdapter extends BaseAdapter {

        final private int LEFT_BG_COLOR = Color.parseColor("#EDEDED");
        final private int RIGHT_BG_COLOR = Color.parseColor("#D9D9D9");
        final private int TEXT_COLOR = Color.parseColor("#898989");

        boolean isLeftOrRight;

        public TCBookingAdapter(boolean isLeftOrRight) {
            this.isLeftOrRight = isLeftOrRight;

        }

        @Override
        public int getCount() {
            if (isLeftOrRight) {
                // One row per offset from 0 to maxDayOffset inclusive.
                return maxDayOffset + 1;
            } else {
                // The count is the days left before the last offset, capped at maxDayCount and
                // never below 1. With maxDayOffset 29: start 10 gives 19, capped to 6; start 26
                // gives 3; start 29 gives 0, raised to 1.
                int count = maxDayOffset - startDayOffset;
                if (count < maxDayCount) {
                    return count == 0 ? 1 : count;
                } else {
                    return maxDayCount;
                }
            }
        }

        @Override
        public Object getItem(int position) {
            // The click listeners use only the position, so items and ids are never read.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every branch below sets both colour and background.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.tc_booking_date_picker_list_item, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.tc_date_picker_list_item_text);

            if (isLeftOrRight) {
                Date dateTmp = new Date(firstDate.getTime() + position * DAY_IN_MILLIS);
                String tmp = getContext().getString(R.string.tc_booking_date_pick_m_d, dateTmp.getMonth() + 1, dateTmp.getDate());
                textView.setText(Html.fromHtml(position < 3 ? tmp + "  " + THE_THREE_DAYS[position] : tmp + "  " + DAY_IN_WEEK[dateTmp.getDay()]));

                // The selected row is black on a transparent background. All others are grey on
                // the light grey LEFT_BG_COLOR.
                if (position == startDayOffset) {
                    textView.setTextColor(Color.BLACK);
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    textView.setTextColor(TEXT_COLOR);
                    convertView.setBackgroundColor(LEFT_BG_COLOR);
                }

            } else {
                // Row p shows the date startDayOffset + p + 1 days after firstDate, with count p +
                // 1. For example, start 2 and p 0 give offset 3 with count 1.
                Date dateTmp = new Date(firstDate.getTime() + (startDayOffset + position + 1) * DAY_IN_MILLIS);
                textView.setText(Html.fromHtml(getContext().getString(R.string.tc_booking_date_pick_d_n, dateTmp.getDate(), position + 1)));
                textView.setTextColor(Color.BLACK);
                // Only the row for the current length gets the darker RIGHT_BG_COLOR.
                if (position == dayCount - 1) {
                    convertView.setBackgroundColor(RIGHT_BG_COLOR);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return convertView;
        }
    }


}
