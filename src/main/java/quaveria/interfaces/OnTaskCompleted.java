package quaveria.interfaces;

/**
 * Functions for working with asynchronous tasks
 */
public interface OnTaskCompleted {
    /**
     * Executes when asynchronous task is completed
     * @param response the response expected from the asynchronous task
     */
    void onTaskCompleted(String response);
}
