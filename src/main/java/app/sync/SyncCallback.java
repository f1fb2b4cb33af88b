package app.sync;

/**
 * One step of the sync chain. Each step is handed its successor (setListener/setCallback) and,
 * when it is done, tells the successor to run through onComplete, onSyncFinished or startSync.
 * A step overrides start or startSync; each of the two runs the other.
 */
public interface SyncCallback {

    default void start() {
        startSync();
    }

    default void startSync() {
        start();
    }

    default void onComplete() {
        start();
    }

    default void onSyncFinished() {
        start();
    }
}
