package app.ui;

/**
 * Two outcome callbacks: confirm, or onCancel3.
 */
public interface ActionListener {
    void onConfirm();

    void onCancel3();
}
