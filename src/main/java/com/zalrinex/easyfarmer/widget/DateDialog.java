/*
 * Shows a picker for year, month and ten-day period in an AlertDialog that the constructor creates
 * and displays. The three values start at the current date through DateTimeUtil, and plus and
 * minus buttons step each one independently through a single shared click listener. Callers read
 * the displayed text through the getters and supply the handlers for the confirm and all-year
 * buttons.
 */
package com.zalrinex.easyfarmer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.util.DateTimeUtil;

/**
 * 年月旬选择器
 */
public class DateDialog extends Dialog {


    /**
     * The visible dialog; this subclass forwards dismiss to it.
     */
    private AlertDialog mAlertDialog;
    private Context mContext;
    private TextView tvShowYear;
    private TextView tvShowMonth;
    private TextView tvShowTenDays;
    private Button btnAddYear;
    private Button btnMinusYear;
    private Button btnAddMonth;
    private Button btnMinusMonth;
    private Button btnAddTenDays;
    private Button btnMinusTenDays;
    private Button btnCertain;
    private Button btnAllYear;
    /**
     * Year and month are kept as strings next to their text views and are the values the buttons
     * step; the ten-day period has no field and is stepped from its displayed text.
     */
    private String selectedYear;
    private String selectedMonth;

    public DateDialog(Context context) {
        super(context);
        this.mContext = context;
        // initWidget must run first, since showDate writes into the text views it looks up.
        initWidget();
        showDate();
    }

    private void initWidget() {
        mAlertDialog = new AlertDialog.Builder(mContext).create();
        mAlertDialog.setCancelable(true);
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.view_date_picker);
        btnAddYear = (Button) window.findViewById(R.id.btn_add_year);
        btnMinusYear = (Button) window.findViewById(R.id.btn_reduce_year);
        btnAddMonth = (Button) window.findViewById(R.id.btn_add_month);
        btnMinusMonth = (Button) window.findViewById(R.id.btn_reduce_month);
        btnAddTenDays = (Button) window.findViewById(R.id.btn_add_tendays);
        btnMinusTenDays = (Button) window.findViewById(R.id.btn_reduce_tendays);
        btnCertain = (Button) window.findViewById(R.id.btn_certain);
        tvShowYear = (TextView) window.findViewById(R.id.tv_show_year);
        tvShowMonth = (TextView) window.findViewById(R.id.tv_show_month);
        tvShowTenDays = (TextView) window.findViewById(R.id.tv_show_tendays);
        btnAllYear = (Button) window.findViewById(R.id.btn_all_year);

        // Only the six step buttons share this listener; confirm and all-year stay without a
        // handler until the caller sets one.
        btnAddYear.setOnClickListener(mDatePickerListener);
        btnMinusYear.setOnClickListener(mDatePickerListener);
        btnAddMonth.setOnClickListener(mDatePickerListener);
        btnMinusMonth.setOnClickListener(mDatePickerListener);
        btnAddTenDays.setOnClickListener(mDatePickerListener);
        btnMinusTenDays.setOnClickListener(mDatePickerListener);
    }

    /* 根据当前系统时间显示年月旬*/
    private void showDate() {
        // Month and year are read separately from the current time; the ten-day text comes
        // straight from getTenDay.
        selectedMonth = DateTimeUtil.getMonth();
        selectedYear = DateTimeUtil.getYear();
        tvShowYear.setText(selectedYear);
        tvShowMonth.setText(selectedMonth);
        tvShowTenDays.setText(DateTimeUtil.getTenDay());
    }

    /* 年*/
    public String getTvShowYear() {
        // The getters return what is displayed, not the fields; for the month that is the
        // reformatted text after a step.
        return tvShowYear.getText().toString();
    }

    /* 月*/
    public String getTvShowMonth() {
        return tvShowMonth.getText().toString();
    }

    /* 旬*/
    public String getTvShowTenDays() {
        return tvShowTenDays.getText().toString();
    }

    /* 确定按钮 */
    public void setPositiveButton(View.OnClickListener listener) {
        btnCertain.setOnClickListener(listener);
    }

    /* 全年按钮 */
    public void setAllYearButton(View.OnClickListener listener) {
        btnAllYear.setOnClickListener(listener);
    }

    /*
    *
    * 加减按钮的点击监听事件
    * */
    private View.OnClickListener mDatePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switches on the view id, so any view other than the six step buttons falls through
            // with no change.
            switch (v.getId()) {
                case R.id.btn_add_year:
                    // addYear takes and returns a "yyyy" string, here moved by one year in either
                    // direction.
                    selectedYear = DateTimeUtil.addYear(selectedYear, 1, "yyyy");
                    tvShowYear.setText(selectedYear);
                    break;
                case R.id.btn_reduce_year:
                    selectedYear = DateTimeUtil.addYear(selectedYear, -1, "yyyy");
                    tvShowYear.setText(selectedYear);
                    break;
                case R.id.btn_add_month:
                    // The month is stepped as an "MM" string and then passed through
                    // formatDateTime with the same input and output pattern before display.
                    selectedMonth = DateTimeUtil.addMonth(selectedMonth, 1, "MM");
                    tvShowMonth.setText(DateTimeUtil.formatDateTime(selectedMonth, "MM", "MM"));
                    break;
                case R.id.btn_reduce_month:
                    selectedMonth = DateTimeUtil.addMonth(selectedMonth, -1, "MM");
                    tvShowMonth.setText(DateTimeUtil.formatDateTime(selectedMonth, "MM", "MM"));
                    break;
                case R.id.btn_add_tendays:
                    // The displayed text is the input, so each click steps from whatever is
                    // currently shown.
                    tvShowTenDays.setText(DateTimeUtil.addTenDay(tvShowTenDays.getText().toString(), 1));
                    break;
                case R.id.btn_reduce_tendays:
                    tvShowTenDays.setText(DateTimeUtil.addTenDay(tvShowTenDays.getText().toString(), -1));
                    break;
            }
        }
    };

    /**
     * Closes the inner AlertDialog that the constructor showed.
     */
    @Override
    public void dismiss() {
        mAlertDialog.dismiss();
    }
}
