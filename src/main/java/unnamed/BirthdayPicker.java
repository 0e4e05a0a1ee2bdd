package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.tencent.mtt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A dialog with wheels for a date and time between two "yyyy-MM-dd HH:mm" bounds; OK hands the
 * chosen moment, in the same form, to the listener.
 */
public class BirthdayPicker {

    public interface DateListener {
        void onSelected(String dateTime);
    }

    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    private final Activity activity;
    private final DateListener listener;
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private boolean cyclic;
    private boolean timeVisible = true;

    public BirthdayPicker(Activity activity, DateListener listener, String startDate, String endDate) {
        this.activity = activity;
        this.listener = listener;
        start.setTime(parse(startDate));
        end.setTime(parse(endDate));
    }

    private static Date parse(String text) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setTimeVisible(boolean visible) {
        timeVisible = visible;
    }

    private NumberPicker wheel(LinearLayout row, int min, int max, int value) {
        NumberPicker wheel = new NumberPicker(activity);
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(Math.max(min, Math.min(max, value)));
        wheel.setWrapSelectorWheel(cyclic);
        row.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    /**
     * Opens the wheels at the given moment ("yyyy-MM-dd", optionally with the time).
     */
    public void show(String current) {
        Calendar at = Calendar.getInstance();
        at.setTime(parse(current.length() == 10 ? current + " 00:00" : current));
        LinearLayout row = new LinearLayout(activity);
        final NumberPicker year = wheel(row, start.get(Calendar.YEAR), end.get(Calendar.YEAR), at.get(Calendar.YEAR));
        final NumberPicker month = wheel(row, 1, 12, at.get(Calendar.MONTH) + 1);
        final NumberPicker day = wheel(row, 1, 31, at.get(Calendar.DAY_OF_MONTH));
        final NumberPicker hour = wheel(row, 0, 23, at.get(Calendar.HOUR_OF_DAY));
        final NumberPicker minute = wheel(row, 0, 59, at.get(Calendar.MINUTE));
        hour.setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        minute.setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        new AlertDialog.Builder(activity)
            .setView(row)
            .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Calendar chosen = Calendar.getInstance();
                    chosen.clear();
                    chosen.set(year.getValue(), month.getValue() - 1, 1, hour.getValue(), minute.getValue());
                    // A day past the month's end is the month's last day.
                    chosen.set(Calendar.DAY_OF_MONTH, Math.min(day.getValue(), chosen.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    if (chosen.before(start)) {
                        chosen = start;
                    } else if (chosen.after(end)) {
                        chosen = end;
                    }
                    listener.onSelected(new SimpleDateFormat(FORMAT, Locale.US).format(chosen.getTime()));
                }
            })
            .setNegativeButton(R.string.cancel_button, null)
            .show();
    }
}
