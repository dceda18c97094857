/*
 * Edits the reader's settings. onCreate loads the export folder, default email, device name and
 * two switches from Preferences into the form, and later edits or clicks set settingsChanged.
 * Pressing Back with unsaved changes asks whether to save, and saveSettings writes all five values
 * back through Preferences. Turning image saving on first requests storage write permission if it
 * is missing. Once the permission is held, a consent dialog follows; its tick box can turn the
 * dialog off for the future. The flag is cleared at the end of onCreate, because setting the
 * initial values fires the same listeners.
 */
package quaveria.reader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import app.card.DialogHelper;
import rpl.android.logging.TraceLog;
import rpl.android.logging.TraceLog.LogCategory;

public class OptionsActivity extends Activity {

	/**
	 * Shared by all the listeners below. onKeyDown reads it to decide whether Back shows the save
	 * prompt.
	 */
	boolean settingsChanged; 
	private EditText exportFolderField;
	private EditText defaultEmailField;
	private EditText friendlyNameField;
	private CheckBox onlineCheckBox;
	private CheckBox saveImagesCheckBox;
	private SharedPreferences prefs;



	@Override
	public void onCreate(Bundle savedInstanceState)
	{    
		super.onCreate(savedInstanceState);
		try {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN

					);
			this.setContentView(R.layout.options);
			prefs = getSharedPreferences("CSCSReaderPrefsFile",0);


			friendlyNameField = (EditText) findViewById(R.id.editTextFriendlyDeviceName);
            // Limits the device name to 30 characters.
            int maxLength = 30;
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            friendlyNameField.setFilters(FilterArray);

            // Any text change marks the settings dirty, including the setText calls further down.
            // The flag is cleared again at the end of onCreate.
            friendlyNameField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    settingsChanged = true;
                }
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after)
                {
                }
                public void onTextChanged(CharSequence s,
                                          int start, int before, int count)
                {
                }
            });

			exportFolderField = (EditText) findViewById(R.id.editTextExportFolder);
			exportFolderField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    settingsChanged = true;
                }
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after)
                {
                }
                public void onTextChanged(CharSequence s,
                                          int start, int before, int count)
                {
                }
			});

			defaultEmailField = (EditText) findViewById(R.id.editTextDefaultEmail);
			defaultEmailField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    settingsChanged = true;
                }
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after)
                {
                }
                public void onTextChanged(CharSequence s,
                                          int start, int before, int count)
                {
                }
			});

			// Preferences
			exportFolderField.setText(Preferences.getExportFolder(this));
			defaultEmailField.setText(Preferences.getDefaultEmail(this));
			friendlyNameField.setText(Preferences.getFriendlyDeviceName(this));

			onlineCheckBox = ((CheckBox)findViewById(R.id.chkOnline));
			saveImagesCheckBox = ((CheckBox)findViewById(R.id.chkSaveImages));

            // Only a change to checked marks the settings dirty here. The click listener below
            // also covers unchecking by the user.
            saveImagesCheckBox.setOnCheckedChangeListener( new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if (isChecked) {
                        settingsChanged = true;
                    }
                }
             });


            // A click listener fires only on user taps, not on the setChecked calls at the end of
            // onCreate, so restoring values cannot trigger it.
            onlineCheckBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    settingsChanged = true;
                }
            });

            // This runs after the box has flipped, so isChecked is the new state. Turning the
            // option on with the permission missing starts a request, and the consent dialog then
            // comes from onRequestPermissionsResult. If the permission is already held, the
            // consent dialog shows at once. Turning it off does nothing more.
            saveImagesCheckBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    boolean isChecked = saveImagesCheckBox.isChecked();
                    settingsChanged = true;

                    if (isChecked) {
                        if (ContextCompat.checkSelfPermission(OptionsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(OptionsActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                        else {
                            showConsentDialog();
                        }
                    }
                }
            });




			// setChecked fires the checked-change listener and the setText calls fired the text
			// watchers. The flag is therefore cleared only after every initial value is in place.
			onlineCheckBox.setChecked(Preferences.getOnline(this));
			saveImagesCheckBox.setChecked(Preferences.getSaveImages(this));
			settingsChanged = false;
		}

		catch (Exception e) {
			// A failure while building the form is logged and shown in a dark, non-cancelable
			// alert with a single OK button. The activity stays open with whatever fields were
			// already set.
			TraceLog.LogMessage(e.getMessage().toString(), "", LogCategory.ERROR);
			String msg;
			msg = e.getMessage();
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			alertbox.setMessage(msg).setTitle("Error").setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}
	}


	/**
	 * With unsaved changes, Back shows the save prompt and the screen closes once it is answered.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Returning true consumes Back, so the screen stays open until a dialog button calls
			// finish.
			if (settingsChanged) {
				// do you wish to save the settings?
			     DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            switch (which){
			            case DialogInterface.BUTTON_POSITIVE:
			            	saveSettings();
			                break;

			            case DialogInterface.BUTTON_NEGATIVE:
			            	break;
			            }
			            // This runs for either button. Yes saves first, and No discards the edits;
			            // both then close the screen.
			            finish();
			        }
			    };

			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage("Do you wish to save the settings?").setPositiveButton("Yes", dialogClickListener)
			        .setNegativeButton("No", dialogClickListener).show();
			    result = true;
			}
			else {
				// With nothing to save, the default Back handling closes the activity.
				result = super.onKeyDown(keyCode, event);
			}
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return(result);
	}

	/**
	 * Writes all five values from the form, whether or not each one changed, then confirms with a
	 * short toast.
	 */
	public final void saveSettings() {

		Preferences.setExportFolder(this, exportFolderField.getText().toString());
		Preferences.setOnline(this, onlineCheckBox.isChecked());
		Preferences.setSaveImages(this, saveImagesCheckBox.isChecked());
		Preferences.setDefaultEmail(this, defaultEmailField.getText().toString());
		Preferences.setFriendlyDeviceName(this, friendlyNameField.getText().toString());

        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
		
	}
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 232;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant leads straight to the consent dialog. A refusal, or a cancelled request with
            // empty arrays, unticks the box. setChecked(false) does not fire the click listener,
            // and the checked-change listener ignores unchecking, so no new request starts.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showConsentDialog();

                }
                else {
                    // if user does not give this permission then save images should be disabled
                    saveImagesCheckBox.setChecked(false);
                    Toast.makeText(this,  "You will need to accept storage write permission if you want to save images to the gallery." , Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Builds the consent dialog with a "do not ask again" tick box from its own layout. This is
     * skipped once Preferences says the prompt was turned off. The tick box is handed to the OK
     * handler, so its state is read when OK is pressed.
     */
    final void showConsentDialog() {

        // only show the dialog once if the user selects 'do not show again'
        if (Preferences.shouldShowSaveImagesConsent(OptionsActivity.this)) {
            View checkBoxView = View.inflate(this, R.layout.dialog_check_box_addon_save_images, null);
            CheckBox checkBox = (CheckBox) (checkBoxView.findViewById(R.id.do_not_ask_again_checkbox));

            DialogHelper.showConfirmDialog( this,
                    "Consent",
                    "I confirm that I have obtained the cardholder's consent for their personal details to be saved.",
                    "",
                    null,
                    "OK",
                    new AcceptConsentDialogInterface(checkBox),
                    checkBoxView);
        }
    }


    /**
     * Handles the consent dialog's buttons. Only the positive button acts: with the tick box
     * checked, it turns off future consent prompts. Accepting does not change the save-images
     * setting itself, which the check box already holds.
     */
    private class AcceptConsentDialogInterface implements DialogInterface.OnClickListener {

        private CheckBox checkBox;

        AcceptConsentDialogInterface(CheckBox toCheck) {
            checkBox = toCheck;

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if(checkBox.isChecked()) {
                        Preferences.disableSaveImagesConsentPrompt(OptionsActivity.this);
                    }
                    break;
            }
        }
    }
}
