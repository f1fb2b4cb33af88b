/*
 * Describes one report menu item: its display name, description, numeric id and the Intent that
 * opens it.
 */
package app.report.adapter;

import android.content.Context;
import android.content.Intent;

public interface ReportEntry {
	public Intent createIntent(Context context);
	public int getReportId();
	public String getName();
	public String getDescription();
}
