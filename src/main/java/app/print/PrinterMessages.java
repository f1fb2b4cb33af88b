/*
 * Turns Epos2 printer failures and status snapshots into readable text. describeException names an
 * Epos2Exception's error status and the method that failed, using localized titles.
 * describeWarnings and describeErrors each scan one PrinterStatusInfo and concatenate a localized
 * message for every condition they detect. The Context is used to read string resources.
 */
package app.print;

import android.content.Context;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.rallalin.ireappro.R;

public class PrinterMessages {
	/**
	 * Maps an Epos2Exception error status to the name of its constant. Any unlisted status comes
	 * back as its decimal number, so the result is never empty.
	 */
	private static String errorName (int err) {

		switch (err)
		{
			case Epos2Exception.ERR_PARAM:
				return("ERR_PARAM");
			case Epos2Exception.ERR_CONNECT:
				return ("ERR_CONNECT");
			case Epos2Exception.ERR_TIMEOUT:
				return ("ERR_TIMEOUT");
			case Epos2Exception.ERR_MEMORY:
				return ("ERR_MEMORY");
			case Epos2Exception.ERR_ILLEGAL:
				return ("ERR_ILLEGAL");
			case Epos2Exception.ERR_PROCESSING:
				return ("ERR_PROCESSING");
			case Epos2Exception.ERR_NOT_FOUND:
				return ("ERR_NOT_FOUND");
			case Epos2Exception.ERR_IN_USE:
				return ("ERR_IN_USE");
			case Epos2Exception.ERR_TYPE_INVALID:
				return ("ERR_TYPE_INVALID");
			case Epos2Exception.ERR_DISCONNECT:
				return ("ERR_DISCONNECT");
			case Epos2Exception.ERR_ALREADY_OPENED:
				return ("ERR_ALREADY_OPENED");
			case Epos2Exception.ERR_ALREADY_USED:
				return ("ERR_ALREADY_USED");
			case Epos2Exception.ERR_BOX_COUNT_OVER:
				return ("ERR_BOX_COUNT_OVER");
			case Epos2Exception.ERR_BOX_CLIENT_OVER:
				return ("ERR_BOX_CLIENT_OVER");
			case Epos2Exception.ERR_UNSUPPORTED:
				return ("ERR_UNSUPPORTED");
			case Epos2Exception.ERR_FAILURE:
				return ("ERR_FAILURE");
			default:
				return (String.format("%d", err));
		}
	}
	public static String describeException(Exception ex, String method, Context context) {
		// The result has four lines: the error-code title, the tab-indented code name, the method
		// title, and the tab-indented method name supplied by the caller.
		if (ex instanceof Epos2Exception) {	//Display message related to SDK
			return String.format("%s\n\t%s\n%s\n\t%s",
					context.getString(R.string.title_err_code),
					errorName(((Epos2Exception) ex).getErrorStatus()),
					context.getString(R.string.title_err_method),
					method);
		} else {
			// Any other exception is described by its toString(), which gives the class name
			// followed by the message if there is one. method and context are not used in this
			// case.
			return ex.toString ();
		}
	}
	public static String describeWarnings(PrinterStatusInfo status, Context context) {
		String warningsMsg = "";

		// A null status yields an empty string, the same result as a status with no warnings.
		if (status == null) {
			return "";
		}

		// Messages are appended back to back, and no separator is added between them.
		if (status.getPaper() == Printer.PAPER_NEAR_END) {
			warningsMsg += context.getString(R.string.handlingmsg_warn_receipt_near_end);
		}

		if (status.getBatteryLevel() == Printer.BATTERY_LEVEL_1) {
			warningsMsg += context.getString(R.string.handlingmsg_warn_battery_near_end);
		}

		return warningsMsg;
	}
	/**
	 * status is read without a null check, so it must not be null. An empty result means none of
	 * the checked conditions hold.
	 */
	public static String describeErrors(PrinterStatusInfo status, Context context) {
		String errorMsg = "";

		if (status.getOnline() == Printer.FALSE) {
			errorMsg += context.getString(R.string.handlingmsg_err_offline);
		}
		if (status.getConnection() == Printer.FALSE) {
			errorMsg += context.getString(R.string.handlingmsg_err_no_response);
		}
		if (status.getCoverOpen() == Printer.TRUE) {
			errorMsg += context.getString(R.string.handlingmsg_err_cover_open);
		}
		if (status.getPaper() == Printer.PAPER_EMPTY) {
			errorMsg += context.getString(R.string.handlingmsg_err_receipt_end);
		}
		// A paper-feed flag and a pressed panel switch both produce the same paper-feed message.
		if (status.getPaperFeed() == Printer.TRUE || status.getPanelSwitch() == Printer.SWITCH_ON) {
			errorMsg += context.getString(R.string.handlingmsg_err_paper_feed);
		}
		// Mechanical and autocutter errors share one pair of messages: the autocutter text
		// followed by the need-to-recover text.
		if (status.getErrorStatus() == Printer.MECHANICAL_ERR || status.getErrorStatus() == Printer.AUTOCUTTER_ERR) {
			errorMsg += context.getString(R.string.handlingmsg_err_autocutter);
			errorMsg += context.getString(R.string.handlingmsg_err_need_recover);
		}
		if (status.getErrorStatus() == Printer.UNRECOVER_ERR) {
			errorMsg += context.getString(R.string.handlingmsg_err_unrecover);
		}
		// The auto-recover subtype is inspected only when the error status is AUTORECOVER_ERR.
		// Each of the three overheat cases adds the shared overheat text and then names the part
		// involved.
		if (status.getErrorStatus() == Printer.AUTORECOVER_ERR) {
			if (status.getAutoRecoverError() == Printer.HEAD_OVERHEAT) {
				errorMsg += context.getString(R.string.handlingmsg_err_overheat);
				errorMsg += context.getString(R.string.handlingmsg_err_head);
			}
			if (status.getAutoRecoverError() == Printer.MOTOR_OVERHEAT) {
				errorMsg += context.getString(R.string.handlingmsg_err_overheat);
				errorMsg += context.getString(R.string.handlingmsg_err_motor);
			}
			if (status.getAutoRecoverError() == Printer.BATTERY_OVERHEAT) {
				errorMsg += context.getString(R.string.handlingmsg_err_overheat);
				errorMsg += context.getString(R.string.handlingmsg_err_battery);
			}
			if (status.getAutoRecoverError() == Printer.WRONG_PAPER) {
				errorMsg += context.getString(R.string.handlingmsg_err_wrong_paper);
			}
		}
		// BATTERY_LEVEL_0 counts as an error here, while BATTERY_LEVEL_1 appears only as a warning
		// in describeWarnings.
		if (status.getBatteryLevel() == Printer.BATTERY_LEVEL_0) {
			errorMsg += context.getString(R.string.handlingmsg_err_battery_real_end);
		}

		return errorMsg;
	}

}
