/*
 * Declares device lookup by mobile id, which SqliteDeviceRepository implements over SQLite.
 */
package app.device.db;

import com.rallalin.ireappro.model.Device;

public interface DeviceRepository {
    Device findByMobileId(String mobileId);
}
