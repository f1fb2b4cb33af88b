/*
 * Callback that receives the date the user picked in a date selection.
 */
package app.discount;

import java.util.Date;

public interface DateSelectListener {
	public void onDateSelected(Date date);
}
