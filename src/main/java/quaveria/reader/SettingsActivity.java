/*
 * Shows and edits the app settings: the smartcard SDK connection status, the number of card
 * schemes, a device friendly name and an opt-in for saving images. onCreate loads the stored
 * values into the views before it attaches any listener. It then asks the SDK for its status, and
 * it either shows the scheme count or starts SDK initialisation when no scheme list exists yet.
 * Turning the save-images switch on goes through a storage-permission request, whose answer
 * arrives in onRequestPermissionsResult, and then through showConsentDialog, which stores the
 * setting and may show a consent notice with a do-not-ask-again box. The friendly name is stored
 * on every text change.
 */
package quaveria.reader;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.card.AppUtils;
import app.card.DialogHelper;

import quaveria.global.AppMain;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKSchemeList;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;

/***
 * Displays the system configuration details.
 */
public class SettingsActivity extends AppCompatActivity
{
    public static final int DEFAULT_INT = 0x0;

    private TextView connectionStatusView;
    private TextView schemeCountView;
    EditText friendlyNameEdit;
    private SwitchCompat saveImagesSwitch;

    /**
     * Takes the activity as an argument, so it can be called from outside an instance. A failed
     * result shows the raw UNKNOWN enum name rather than a localised string. A successful result
     * must carry a GetStatusTaskResult, or the cast fails.
     */
    static void updateConnectionStatus(SettingsActivity context, SmartcardClientResult sdkResult)
    {
        if (!sdkResult.isSuccess())
        {
            context.connectionStatusView.setText(enumConnectionStatus.UNKNOWN.toString());
        }
        else
        {
            String statusMessage = "";
            enumConnectionStatus status = ((GetStatusTaskResult) sdkResult.getResult()).getConnectionStatus();
            // Maps the four known statuses to their own strings. Any other status, including
            // UNKNOWN, falls to the default message.
            switch (status)
            {

                case GOOD:
                    statusMessage = context.getString(R.string.setting_msg_online);
                    break;
                case OFFLINE:
                    statusMessage = context.getString(R.string.setting_msg_offline);
                    break;
                case NO_ONLINE_PHYSICAL:
                    statusMessage = context.getString(R.string.setting_msg_nophysical);
                    break;
                case NO_ONLINE_VIRTUAL:
                    statusMessage = context.getString(R.string.setting_msg_novirtual);
                    break;
                default:
                    statusMessage = context.getString(R.string.setting_msg_unknown);
                    break;
            }
            context.connectionStatusView.setText(statusMessage);
        }
    }


    /**
     * Stores the friendly name as the user types. onCreate passes the same activity for both
     * arguments: one is used for field access and the other as the Context for AppSettings.
     */
    private static class FriendlyNameWatcher implements TextWatcher
    {
        private final SettingsActivity context;
        private final Context activityContext;

        public FriendlyNameWatcher(SettingsActivity context, Context activityContext)
        {
            this.context = context;
            this.activityContext = activityContext;
        }

        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after)
        {
        }

        /**
         * Reads the whole field rather than the changed range in s, so each keystroke writes the
         * full current name. An emptied field stores an empty string.
         */
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count)
        {
            AppSettings.setDeviceFriendlyName(activityContext, context.friendlyNameEdit.getText().toString());
        }
    }

    /**
     * Handles clicks from the consent notice built in showConsentDialog. It stores the inverse of
     * the do-not-ask-again box, so ticking the box saves false and showConsentDialog returns early
     * from then on.
     */
    private static class DialogClickListener implements DialogInterface.OnClickListener
    {
        private final CheckBox confirmCheckBox;
        private final SettingsActivity activity;

        public DialogClickListener(SettingsActivity activity, CheckBox checkBox)
        {
            this.confirmCheckBox = checkBox;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            AppSettings.setSaveImagesConfirmation(activity, !confirmCheckBox.isChecked());
        }
    }

    /**
     * The save-images switch's change, as the shared quaveria.reader.CheckedChangeListener passes it.
     */
    static void onSaveImagesChanged(SettingsActivity activity, CompoundButton button, boolean isChecked)
    {
        // Builds a new listener just for this call. The listener keeps nothing but the activity,
        // so this acts the same as the listener onCreate attaches to the switch.
        new CheckedChangeListener(activity).onCheckedChanged(button, isChecked);
    }

    private static class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
    {
        private final SettingsActivity activity;

        private CheckedChangeListener(SettingsActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Switching off stores the switch state, which is false here. Switching on never
            // stores the setting directly; it goes through the permission request or through
            // showConsentDialog.
            if (!isChecked)
            {
                AppSettings.setSaveImages(activity, activity.saveImagesSwitch.isChecked());
            }
            else if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // PERMISSIONS_REQUEST_INITIALISATION is the only code onRequestPermissionsResult
                // handles. Any other value would leave the switch on while the setting stays
                // unsaved.
                androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSIONS_REQUEST_INITIALISATION);
            }
            else
            {
                // The permission is already held, so the request is skipped and the code goes
                // straight to storing the setting and the consent notice.
                activity.showConsentDialog();
            }
        }
    }

    public static final int PERMISSIONS_REQUEST_INITIALISATION = 232;

    /**
     * Stores the switch state first, so the setting is saved whether or not the notice appears and
     * whichever way it is closed. The notice is skipped once DialogClickListener has cleared the
     * confirmation flag.
     */
    private void showConsentDialog()
    {
        AppSettings.setSaveImages(this, saveImagesSwitch.isChecked());

        if (!AppSettings.getSaveImagesConfirmation(this))
            return;

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent and handed to DialogHelper as extra dialog content.
        // DialogClickListener reads the checkbox inside this view when the dialog's button is
        // clicked.
        View checkboxView = inflater.inflate(R.layout.dialog_check_box_addon,
                null);

        // initialise checkbox
        CheckBox checkBox = checkboxView.findViewById(R.id.do_not_ask_again_checkbox);

        // display dialog
        DialogHelper.showConfirmDialog(this, getResources().getString(R.string.consent),
                getResources().getString(R.string.confirm_consent), "", null,
                getResources().getString(R.string.ok), new DialogClickListener(this, checkBox), checkboxView);
    }

    //
    // Operations
    //

    /***
     * Requests the current connection status from the smartcard SDK.
     *
     * @param view The source view.
     */
    public void OnClickCheckConnection(View view)
    {
        // update connection status
        connectionStatusView.setText(R.string.setting_msg_checkconnection);

        // request sync state update from sdk
        SmartcardClient.getStatus(getApplicationContext(), new SettingsStatusCallback(this));
    }

    /***
     * Shows the about dialog.
     *
     * @param view The source view.
     */
    public void onClickAbout(View view)
    {
        DialogHelper.showAboutDialog(this);
    }

    /***
     * Shows the list of card schemes.
     *
     * @param view The source view.
     */
    public void onClickCards(View view)
    {
        Intent intent = new Intent(this, SettingsCardSchemeListActivity.class);
        startActivity(intent);
    }

    public void onClickSettingsFAQ(View view)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reader-support.example/FAQs"));
        startActivity(browserIntent);
    }

    public void onClickSettingsGettingStarted(View view)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLAYLIST_ID"));
        startActivity(browserIntent);
    }

    //
    // Activity Messages
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard closed on entry, even though the friendly-name field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.settings_activity);

        connectionStatusView = (TextView) findViewById(R.id.tv_app_info_connection_status);
        schemeCountView = (TextView) findViewById(R.id.app_info_scheme_count);

        saveImagesSwitch = (SwitchCompat) findViewById(R.id.switchOptionsSaveImages);
        boolean ckbSaveImagesChecked = AppSettings.getSaveImages(this);
        // The stored value is applied before the listener is attached on the next line. Because of
        // this order, loading a true value does not trigger a permission request or the consent
        // notice.
        saveImagesSwitch.setChecked(ckbSaveImagesChecked);
        saveImagesSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));

        friendlyNameEdit = (EditText) findViewById(R.id.editTextFriendlyDeviceName);
        String currentName = AppSettings.getDeviceFriendlyName(this);

        // Set before the watcher is added, so loading the stored name does not write it straight
        // back.
        friendlyNameEdit.setText(currentName);

        InputFilter[] FilterArray = new InputFilter[1];
        // Caps the friendly name at 30 characters as it is typed.
        FilterArray[0] = new InputFilter.LengthFilter(30);
        friendlyNameEdit.setFilters(FilterArray);

        friendlyNameEdit.addTextChangedListener(new FriendlyNameWatcher(this, this));

        // Placeholder text shown while the status request started below runs.
        connectionStatusView.setText(R.string.setting_msg_checkconnection);

        SmartcardClient.getStatus(getApplicationContext(), new SettingsStatusCallback(this));

        Timber.d("get scheme list started...");
        SDKSchemeList schemeList = SmartcardClient.getSchemeList();
        Timber.d("get scheme list done");

        // With no scheme list yet, the SDK is initialised with this activity's init callback, and
        // the scheme count keeps the layout's default text. Otherwise the label template is filled
        // with the number of schemes; for example, four schemes fill it with 4.
        if (schemeList == null)
        {
            SmartcardClient.init(getApplicationContext(), new SettingsInitCallback(this), AppMain.createInitParams(getApplicationContext()), AppMain.getPlatformHeaders());
        }
        else
        {
            schemeCountView.setText(String.format(getString(R.string.app_info_scheme_count_label), schemeList.getSchemeInfoList().size()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    /***
     * Invoked when the options menu is activated.  Handles navigating back
     * and the hard refresh menu item.
     *
     * @param item The menu item that was selected.
     * @return Returns true if the event was handled otherwise false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // get menu item identifier
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_hard_refresh:

                // An offline device gets a message instead of the confirmation. The event is
                // reported as handled either way.
                if (!AppUtils.isNetworkConnected(this))
                {
                    DialogHelper.showMessage(SettingsActivity.this, getResources().getString(R.string.offline), getResources().getString(R.string.device_is_offline));
                }
                else
                {
                    // Cancel uses the shared dismiss listener, and the hard-refresh button is
                    // handled by DialogClickListener2.
                    DialogHelper.showConfirmDialog(SettingsActivity.this, getResources().getString(R.string.are_you_sure_hard_refresh),
                            getResources().getString(R.string.to_perform_hard_reset), getResources().getString(R.string.cancel), DialogButtonListener.SETTINGS_DISMISS,
                            getResources().getString(R.string.hard_refresh), new DialogClickListener2(this), null);
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_INITIALISATION:
                // Only one permission is requested, so the first result decides. An empty array,
                // as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    showConsentDialog();
                }
                else
                {
                    // Unchecking fires CheckedChangeListener with false, which stores false, so
                    // the switch and the stored setting agree.
                    saveImagesSwitch.setChecked(false);
                    Toast.makeText(this, getResources().getString(R.string.accept_storage_permissions), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

}
