/*
 * Keeps only the dashboard activity; the integer passed to the constructor is not stored.
 */
package quaveria.reader;

public final class DashboardCallback {
    public final DashboardActivity activity;

    public DashboardCallback(DashboardActivity dashboardActivity, int i) {
        this.activity = dashboardActivity;
    }
}
