/*
 * A barcode scanning screen with an offline switch stored in the shared static AppMain.enabled.
 * The switch starts from that value and writes every change back to it, along with the label text
 * and colour. Leaving with the back button always sets the flag to false.
 */
package quaveria.reader;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import quaveria.global.AppMain;

public class QRCodeCaptureActivity extends CaptureActivity
{
    private SwitchCompat offlineSwitch;
    private TextView offlineLabel;

    public static void onOfflineSwitchChanged(QRCodeCaptureActivity activity, CompoundButton buttonView, boolean isChecked)
    {
        activity.updateOfflineState(isChecked);
    }

    @Override
    protected DecoratedBarcodeView initializeContent()
    {
        // The scanner library calls this hook to build its layout; the returned view is the
        // scanner it will drive.
        setContentView(R.layout.qrcode_capture);

        offlineSwitch = findViewById(R.id.switchOffline);
        offlineLabel = findViewById(R.id.switchOfflineText);

        offlineSwitch.setChecked(AppMain.enabled);
        offlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onOfflineSwitchChanged(QRCodeCaptureActivity.this, buttonView, isChecked));

        updateOfflineState(AppMain.enabled);

        return findViewById(R.id.zxing_barcode_scanner);
    }

    private void updateOfflineState(boolean isChecked)
    {
        AppMain.enabled = isChecked;

        offlineLabel.setText(getString(AppMain.enabled ? R.string.qr_go_online_switch_on : R.string.qr_go_online_switch_off));
        offlineLabel.setTextColor(getColor(AppMain.enabled ? R.color.colorAccent : R.color.textMain));
    }

    @Override
    public void onBackPressed()
    {
        // Reset before the activity finishes, so the next screen reads the flag as off whatever
        // the switch showed.
        AppMain.enabled = false;

        super.onBackPressed();
    }
}
