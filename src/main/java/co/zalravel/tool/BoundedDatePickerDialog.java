/*
 * Date picker dialog in the holo light theme that never lets the selection pass a given maximum
 * date, snapping back to it on each change, and that keeps a custom title the picker would
 * otherwise replace.
 */
package co.zalravel.tool;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class BoundedDatePickerDialog extends DatePickerDialog {
    private int maxYear;
    private int maxMonth;
    private int maxDay;
    private String title = null;

    public BoundedDatePickerDialog(Context context, OnDateSetListener callBack,
                                   int year, int monthOfYear, int dayOfMonth,
                                   int maxYear, int maxMonth, int maxDay) {
        super(context, THEME_HOLO_LIGHT, callBack, year, monthOfYear, dayOfMonth);
        this.maxYear = maxYear;
        this.maxMonth = maxMonth;
        this.maxDay = maxDay;
        // title is still null while the constructor runs, so a custom title only takes effect
        // through setTitleText.
        if (title != null)
            this.setTitle(title);
    }

    public void setTitleText(String title) {
        this.title = title;
        this.setTitle(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        // Clamp the picker to the maximum allowed date
        if (year > maxYear ||
                (month > maxMonth && year == maxYear) ||
                (day > maxDay && year == maxYear && month == maxMonth)) {
            view.updateDate(maxYear, maxMonth, maxDay);
        }
        // The picker overwrites the title on every change, so restore the custom one
        if (title != null)
            this.setTitle(title);
    }

}
