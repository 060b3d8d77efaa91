/*
 * Builds a date picker dialog in the Holo light dialog theme and hides whichever of the year,
 * month or day fields the caller doesn't want, finding each field by the platform's own view id
 * name.
 */
package ezek.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * A date picker with spinners that shows only the fields asked for, e.g. year and month.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	public CustomDatePickerDialog(Context context, OnDateSetListener listener, boolean showYear,
			boolean showMonth, boolean showDay, int year, int month, int day) {
		super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, month, day);
		showField("year", showYear);
		showField("month", showMonth);
		showField("day", showDay);
	}

	private void showField(String name, boolean show) {
		View field = getDatePicker().findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
		// When the platform has no view of that name, the picker is left as it is.
		if (field != null) {
			field.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
