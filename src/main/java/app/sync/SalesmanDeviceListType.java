/*
 * Gson TypeToken subclass whose getType() gives List<SalesmanDevice>, so a JSON array parses into
 * that list; it keeps the creating processor.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.SalesmanDevice;

import java.util.List;

class SalesmanDeviceListType extends TypeToken<List<SalesmanDevice>> {
    
    SalesmanDeviceListType(SalesmanDeviceSyncProcessor salesmanDeviceSyncProcessor) {
        this.processor = salesmanDeviceSyncProcessor;
    }

    final SalesmanDeviceSyncProcessor processor;
}
