/*
 * Captures the generic type List of Device so Gson can turn a JSON array into devices.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.Device;

import java.util.List;

class DeviceListToken extends TypeToken<List<Device>> {
    final DeviceSync owner;
    DeviceListToken(DeviceSync owner) {
        super();
        this.owner = owner;
    }
}
