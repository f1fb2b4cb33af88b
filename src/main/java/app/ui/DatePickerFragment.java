package app.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog opened on a given date. The picked date goes to the activity, which must
 * implement DateSelectedListener, together with this fragment's tag.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateSelectedListener {
        void onDateSelected(Date date, String tag);
    }

    private Date date;
    private boolean limited;
    private Date minDate;

    public DatePickerFragment() {
        this(new Date());
    }

    public DatePickerFragment(Date date) {
        this.date = date;
    }

    /**
     * With limited true, no day before minDate can be picked.
     */
    public DatePickerFragment(Date date, boolean limited, Date minDate) {
        this.date = date;
        this.limited = limited;
        this.minDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        if (limited && minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTime());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        ((DateSelectedListener) getActivity()).onDateSelected(c.getTime(), getTag());
    }
}
