package quaveria.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.card.AppUtils;
import app.card.DialogHelper;

import quaveria.controls.ClearableEditText;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

/**
 * Search screen - used to find cards by scheme, registration number, and surname.
 *
 */
public class SearchActivity extends AppCompatActivity
{
    private ClearableEditText regNoEdit;
    private ClearableEditText surnameEdit;
    private TextView schemeErrorText;
    private TextView surnameErrorText;
    private TextView regNoErrorText;
    private Button chooseSchemeButton;

    // Selected scheme details
    private String schemeId;
    /**
     * This is the name shown here and passed to the results screen. For the acad and tica variants
     * it is set below and differs from the name held by the looked-up scheme.
     */
    private String schemeDisplayName;

    private TextView schemeNumberText;


    /**
     * Navigate to scheme search interface
     */
    public void onClickChooseScheme(View v)
    {
        // The typed values travel with the request so they can be restored when scheme selection
        // reopens this screen with a SchemeId.
        Intent i = new Intent(this, SearchCardSchemeListActivity.class);

        // Pass across the cardholder details orginally entered
        i.putExtra("RegNo", regNoEdit.getText().toString());
        i.putExtra("Surname", surnameEdit.getText().toString());

        startActivity(i);
    }


    /**
     * Called when scheme number is clicked - to allow contact to scheme via phone.
     */
    public void onClickPhoneNumber(View v)
    {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed and no
        // call permission is needed. Any failure, such as no app handling the intent, is logged
        // and the tap is otherwise ignored.
        try
        {
            // Create a Uri from the number
            Uri number = Uri.parse("tel:" + schemeNumberText.getText().toString());

            // Use this as part of an intent to launch the phone app
            startActivity(new Intent(Intent.ACTION_DIAL, number));
        }
        catch (Exception e)
        {
            Timber.e(e, "Failed to launch phone app for number " + schemeNumberText.getText().toString());
        }
    }


    /**
     * Search button clicked - check entered details then pass to search results.  Any validation errors are displayed.
     */
    public void onClickSearch(View v)
    {
        // This stays true only if every check below passes. The checks do not stop at the first
        // failure, so all error labels are updated in one pass.
        boolean passed = true;

        // First check for network availability
        if (!AppUtils.isNetworkConnected(this))
        {
            DialogHelper.showMessage(this, getResources().getString(R.string.offline), getResources().getString(R.string.device_search_offline));
            return;
        }

        // Scheme must be selected
        if (schemeId == null)
        {
            // INVISIBLE rather than GONE keeps the label's space, so the form does not shift when
            // errors appear.
            schemeErrorText.setVisibility(View.VISIBLE);
            passed = false;
        }
        else
        {
            schemeErrorText.setVisibility(View.INVISIBLE);
        }

        // Registration number must be entered
        String regNo = regNoEdit.getText().toString();
        // isBlank treats whitespace-only input the same as empty input.
        if (StringUtils.isBlank(regNo))
        {
            regNoErrorText.setVisibility(View.VISIBLE);
            passed = false;
        }
        else
        {
            regNoErrorText.setVisibility(View.INVISIBLE);
        }

        // Surname must be entered
        String surname = surnameEdit.getText().toString();
        if (StringUtils.isBlank(surname))
        {
            surnameErrorText.setVisibility(View.VISIBLE);
            passed = false;
        }
        else
        {
            surnameErrorText.setVisibility(View.INVISIBLE);
        }

        if (passed)
        {
            // Valid input so pass to the results screen
            Intent i = new Intent(this, SearchResultActivity.class);
            // This is the normalised ID, e.g. "tica-acad" for either variant, while
            // SchemeDisplayName carries the variant's own name.
            i.putExtra("SchemeId", schemeId);
            i.putExtra("RegNo", regNo);
            i.putExtra("Surname", surname);
            i.putExtra("SchemeDisplayName", schemeDisplayName);

            startActivity(i);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_search);

        // Processing on clear button click of Registration Number field in Search Activity
        regNoEdit = (ClearableEditText) findViewById(R.id.editRegNo);
        regNoEdit.setDrawableClickListener(new ClearableEditText.OnDrawableClickListener()
        {
            @Override
            public void onDrawableClick()
            {
                // Setting null text leaves the field empty.
                regNoEdit.setText(null);
            }
        });

        // Processing on clear button click of Surname field in Search Activity
        surnameEdit = (ClearableEditText) findViewById(R.id.editSurname);
        surnameEdit.setDrawableClickListener(new ClearableEditText.OnDrawableClickListener()
        {
            @Override
            public void onDrawableClick()
            {
                surnameEdit.setText(null);
            }
        });

        // Processing for Scheme error Msg Text
        schemeErrorText = (TextView) findViewById(R.id.txtSchemeErrMsg);
        schemeErrorText.setVisibility(View.INVISIBLE);

        // Processing for Registration Number error Msg Text
        regNoErrorText = (TextView) findViewById(R.id.txtRegNumberErrMsg);
        regNoErrorText.setVisibility(View.INVISIBLE);

        // Processing for Surname error Msg Text
        surnameErrorText = (TextView) findViewById(R.id.txtSurnameErrMsg);
        surnameErrorText.setVisibility(View.INVISIBLE);

        chooseSchemeButton = findViewById(R.id.chooseScheme);
        TextView schemeNameText = findViewById(R.id.txtSchemeName);
        schemeNumberText = findViewById(R.id.txtSchemeNumber);
        ImageView schemeLogoView = findViewById(R.id.imgSchemeLogo);

        // Get scheme ID and other passed through from scheme selection activity, if applicable (applicable only in scenarios where scheme selection
        // activity has returned an ID to here).
        Bundle b = getIntent().getExtras();
        // Any extras bundle is treated as a return from scheme selection: the button switches to
        // "change" and the typed values are restored. A missing key reads as null, which leaves
        // that field empty.
        if (b != null)
        {
            schemeId = b.getString("SchemeId");
            chooseSchemeButton.setText(R.string.change);
            regNoEdit.setText(b.getString("RegNo"));
            surnameEdit.setText(b.getString("Surname"));
        }

		/*
		Default to scheme "cscs" when no scheme ID is given.
		Scheme IDs "acad" and "tica" are both treated as scheme ID "tica-acad", with the variant
		remembered so that its own name and logo are shown.
		*/
        String schemeVariant = "";
        // This runs after the extras are read, so a bundle without SchemeId also falls back to
        // "cscs".
        if (schemeId == null)
        {
            schemeId = "cscs";
        }
        else if (schemeId.equals("acad"))
        {
            schemeId = "tica-acad";
            schemeVariant = "acad";
        }
        else if (schemeId.equals("tica"))
        {
            schemeId = "tica-acad";
            schemeVariant = "tica";
        }

        // If we have a scheme ID, by now (whether passed through or defaulted) then set information against the UI
        if (schemeId != null)
        {
            // Both variants are looked up under the shared "tica-acad" ID. Their display name and
            // logo thumbnail are then replaced below.
            SchemeInfo scheme = SmartcardClient.getScheme(schemeId);

            // See if scheme variant information is present - special treatement needed for selected schemes
            if (schemeVariant.equals("acad"))
            {
                schemeDisplayName = "Asbestos Control and Abatement Division";
                // The thumbnail is given to the SchemeInfo as a base64 string and decoded further
                // down, the same way as a thumbnail that came with the scheme.
                scheme.setLogoThumbnail("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAIAAACRXR/mAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAARBSURBVFhH7ZhZbFRVGMfvLJ19q9SpHWynWG3FxIVKjDEWZgZGwYgkQAykrg0PpJFoBBpSQKqpKEZiEzUp8gDqg5EHF6Sbbe2+UKtF0toNjHY6S207y525M9O5s/ifOTdD9cn71of7y03vPd/5zjn/833fOclUlEqlqLWHmHuvMQRZfBBk8UGQxQdBFh8EWXwQZPFBkMUHQRYfBFl8WKOybv/ESCQSfr8/FArhQ6FQGAwGlUpFurLcGJ9o+LQRH6eOH9tgLiJGzDB47efuvv45xzzLsrBoNOqGs2fE4vSeYyxbc/I0TQft26wH9u3JjEgbq984mkwmSVMulxebi56yWTY9/BCxcNHCdA6Hw+cPDNzwtAw55ty0y+Xyer2kN8u3PzS5FxbwXG1p40wU1drRWf/Bh4PXRlQqpclUgOeu/Hyuj6JGRn+Znr2JId83NUejUWJMJVOwLPt8xF8my+npHzjxzrud3b3EQUpei4uLTCRefbZzbNqDZo5E/N5hm7U8hYAhcsTHs/D36Nj19QUFoTCD2LxcuV+n1cZisS+/uiwSiU4fr3lscznxzIJAXmluRe8DZWUTU1N9Q8N2q4XroyiDXl9/qhYfcMOGL1z64vI331m3PIkwp6MVj8cZhvm6Y5ZoAmwiWXe+N0lJaZomFtDU9iM8dz2zA1OHI5GOrh4Y511un9+ft27d5vJHiNtq/vjzr/HfJ0vvLTl08FWshRhnE7ca6LbbLDKZbN7lWlpOpyiT/lhMJKJm5nwZH45geMW9zKDOSDMSibZ3dauUStuWip327RKJpLmtPZFIhhgGvQq5nOzwP2AniMSzO54u2VC8sax05uatqZlZru/fqJQqTALRi0tLaKbngkwofrDkzowDR65OacpTS6VclvsGhwIBGmufOffRx+cvwO50u0fHxjSZY0EHgywbJ55ZAjTd1duPDxRf7dv1Xm9621dbbxflasKRcHRlBfMj8GimZWENtVq913bP1nIzlUKmKbUi5/3XLGIqodPp4IBNXGlpxUeuwRDOcIfBgCaSgoJFhUEBSj57qAnIMmpcr9fhPGEIlsCq/YPDJE2rwcD2n7qRtHyjkcjiLggky+l0xtj4LWfQF1zZWJyrklFGo1Gv16N3fHLq2Im3sPzFxk+QR1gwdVX1YYxqbDiHc/DZxc+xpLnwbnKn4O/JmiOHXj/i9nhqj75Z8cTjMAKctV+v//bC/uf37X5uT+VLqASUHey4PlBVUFJ9sAq1C4ukrq4OL0yq1WolErFBLTXlKXP1GmjSaDTpySgKZ3vZ69tp3/boJq6ucRdAmT9AKxTyvbt3mYsKQyHG6/Mz6VBGkomEubBwYHhkvclU9WIlpiWjsLGJyWmE1ra1oqdvANcVnPEgXPeX3vdK5YHtVgvKH57Cf2z4IMjigyCLD4IsPgiy+CDI4oMgiw+CLD4IsvggyPr/UNQ/+dTuBAMcaIQAAAAASUVORK5CYII=");
            }
            else if (schemeVariant.equals("tica"))
            {
                schemeDisplayName = "Thermal Insulation Contractors Association";
                scheme.setLogoThumbnail("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAIAAACRXR/mAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAOQSURBVFhH7ZhbbAxRGMfn2p3prmVXu1uS9oVqEUHCausSRAjx4Nq6pdG4RF880ERUKkREXCIR8SjxIuIu7lX30qoihFa73baERFrtWl27s7szO+Oz52h2FuW8eTi/TGa/8//OzPz3O+ebbJY1DIP5/+Dw538GtUUCtUUCtUUCtUUCtUUCtUUCtUUCtUUCtUXCH3/L67oOZ44z+Q4GvxlM6nye4yXJEgqHRUGUZQmrDKMoEVVTUSxLsigKKFZVTYkoLMsOstmQ8iu/saUoit/vj0QikJJl2el0whn0mKquXLs+rChoWj95uSM3rC2t2LFzelFBZcUWUJ4+e3HmwiVfZ2c0GkVzqrZVFE3xoPjEyVOnz18URfH4sSOZGRlITAF/g36CwWBXV5cU+Gq9c48x9PjsWR/DYbfbbbfbeY6bM3umGlPhYXcf1g6224sKPFA7tysTX5zgdVPzngOHoNjjxo4ZnpWFRLfLhYJINHoL7vyjZuqNmjulK0uQnoLJVjwe7+7utrZ49bJyrS8ECnvw6KDjxz5zXHp6uiAI5evKQPzc0wO2MjKGbt60MXEd0/S2BQXA2UuXNU1bXbxsdclyWCms/qS2rv5LIDBp4oRXr9/U3L23YunitLQ0nEvCtHVCoRALu2n/YSPhCTC+KcyeA3B3SCFlYGDdvW0+CKYWFvzqCbheXQP6quJlhVM8Pb3+uoZGnDBjshWLxQSO03wdeJwg/v6DoOtQSDweEE2LK5EIPFiyWLCURIu3rbXNlztiRP6o3AVz54By9Ub1b3vOZMtisajxuDB+HB4n4MfkaRwHK4jHAyIIfLosw5N6enuxlMS1m7cg1ev3Q3/AxoeFeev1tne+w+kkTLasVivHstr2rVzOMFgQOLjhLn13JUqhOQMDdYJKQAD7OqXAgcDXR08aIHAMGQKbD3rC6XDA+erNajQhGVMNwD403SddF6+cExsbDd3QPJPVNDHL7eZ5Hk/6G8VLFj1/+er2/QfNra2uzEy0w9aULIcOhZfO2Pz8g3t3I7G5pXVrZVXt4/qyNaugrxNXY0zVAqDjcnJyJKcjOn1adMY0i9ORnZ2dUiqW5Ww2GywWHsNC87zNapWkH+/S0Xmj9u2qKvRMhhesr72jzdcOR19fsK7hKcxZOH8e8gRAXcEl1OJR/ROk9EP/sSGB2iKB2iKB2iKB2iKB2iKB2iKB2iKB2iKB2vp3GOY7GLRbwA2scecAAAAASUVORK5CYII=");
            }
            else
            {
                // For every other scheme, including the "cscs" default, the scheme's own name is
                // shown.
                schemeDisplayName = scheme.getSchemeName();
            }

            // This is set again here because a defaulted scheme also counts as selected, even when
            // no extras were passed.
            chooseSchemeButton.setText(R.string.change);
            schemeNameText.setText(schemeDisplayName);
            schemeNumberText.setText(scheme.getSupportNumber());

            // The logo is decoded only when a thumbnail string is present; otherwise the image
            // view keeps what the layout gives it.
            if (!TextUtils.isEmpty(scheme.getLogoThumbnail()))
            {
                byte[] logoByteArray = ByteUtils.base64StringToByteArray(scheme.getLogoThumbnail());
                Bitmap logoBitmap = ByteUtils.byteArrayToBitmap(logoByteArray);

                // Show the scheme logo with rounded corners
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), logoBitmap);
                drawable.setCornerRadius(12.0f);
                schemeLogoView.setImageDrawable(drawable);
            }
        }
    }
}
