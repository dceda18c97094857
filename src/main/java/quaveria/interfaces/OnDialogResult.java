package quaveria.interfaces;

/**
 * Callback for dialog input; implementers receive only the tag identifying it.
 */
public interface OnDialogResult {
    /**
     * Handle the input from the MessageDialog
     * @param tag the tag associated with the input
     */
    void onDialogResult(String tag);
}
