package app.ui;

/**
 * Two outcome callbacks: confirm, or onCancel3; and requests for the Bluetooth and storage permissions. A host
 * gets only the callbacks its screen raises, the others do nothing.
 */
public interface ActionListener {
    default void onConfirm() {
    }

    default void onCancel3() {
    }

    default void onBluetoothPermissionNeeded() {
    }

    default void onStoragePermissionNeeded() {
    }
}
