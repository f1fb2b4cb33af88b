package app.ui;

/**
 * Two outcome callbacks: confirm, or onCancel; and requests for the Bluetooth and storage permissions. A host
 * gets only the callbacks its screen raises, the others do nothing.
 */
public interface ActionListener {
    default void onConfirm() {
    }

    default void onCancel() {
    }

    default void onBluetoothPermissionNeeded() {
    }

    default void onStoragePermissionNeeded() {
    }
}
