/*
 * Captures the generic type List<SalesmanSchedule> so Gson can parse schedule lists.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.SalesmanSchedule;

import java.util.List;

class ScheduleListType extends TypeToken<List<SalesmanSchedule>> {
}
