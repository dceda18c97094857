/*
 * Shows one scheme or integration passed in as JSON in an intent extra, and hides the rows whose
 * data is absent. If the JSON is missing or unreadable, the layout is left unfilled and an error
 * dialog is shown instead.
 */
package quaveria.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.card.AppUtils;
import app.card.DialogHelper;
import app.card.FileUtils;
import app.smartcard.SchemeInfo2;

import java.util.Date;

import com.google.gson.Gson;

import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

public class SettingsCardSchemeDetailsActivity extends AppCompatActivity
{
    public static final int DEFAULT_INT = 0x0;

    private SchemeInfo2 schemeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_card_scheme_detail);

        Intent intent = getIntent();

        String json = intent.getStringExtra("INTENT_EXTRA_SCHEME_INTEGRATION_INFO_JSON");

        SchemeInfo2 schemeIntegrationInfo = null;
        if (json != null)
        {
            try
            {
                // Any parse failure leaves schemeIntegrationInfo null, so it takes the same error
                // path as a missing extra.
                schemeIntegrationInfo = new Gson().fromJson(json, SchemeInfo2.class);
            }
            catch (Exception e)
            {
                // unreadable JSON is treated as missing details
            }
        }

        schemeInfo = schemeIntegrationInfo;

        if (schemeInfo == null)
        {
            // scheme or integration details could not be read
            DialogHelper.showCustomDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.information_badly_formed),
                    getResources().getString(R.string.ok), new DialogClickListener2(this), null, null, null, true);
            // Returns before any view is bound, so the layout's defaults stay behind the dialog.
            return;
        }
        String schemeName = schemeInfo.shortName != null ? schemeInfo.shortName : "";
        setTitle(schemeName);

        ImageView logoImageView    = (ImageView) findViewById(R.id.scheme_details_logo);
        TextView nameTextView      = (TextView)  findViewById(R.id.scheme_details_name);
        TextView descTextView      = (TextView)  findViewById(R.id.scheme_details_description);
        TextView supportNumLabelView   = (TextView)  findViewById(R.id.scheme_details_support_number_label);
        TextView supportNumView   = (TextView)  findViewById(R.id.scheme_details_support_number);
        TextView lastSyncDateView  = (TextView)  findViewById(R.id.scheme_details_last_sync_date);
        TextView renderCountsLabel = (TextView)  findViewById(R.id.scheme_details_render_counts_title);
        TextView renderCountsView  = (TextView)  findViewById(R.id.scheme_details_render_counts);

        String name = schemeInfo.name != null ? schemeInfo.name : "";
        String desc = schemeInfo.description != null ? schemeInfo.description : "";

        nameTextView.setText(name);
        descTextView.setText(desc);

        // The logo is base64 text, decoded to bytes and then to a bitmap. A null or empty logo
        // hides the image view instead.
        if (!TextUtils.isEmpty(schemeInfo.logo))
        {
            byte[] logo = ByteUtils.base64StringToByteArray(schemeInfo.logo);
            Bitmap bitmap = ByteUtils.byteArrayToBitmap(logo);
            logoImageView.setImageBitmap(bitmap);
        } else
            logoImageView.setVisibility(View.GONE);

        String supportNum = schemeInfo.supportNumber;

        // Only null hides the support rows. An empty string still shows the label, next to a blank
        // number.
        if (supportNum == null)
        {
            supportNumLabelView.setVisibility(View.GONE);
            supportNumView.setVisibility(View.GONE);
        }
        else
        {
            supportNumView.setText(supportNum);
        }

        Date lastSyncDate = schemeInfo.lastSyncDate;
        String lastSyncDateString = lastSyncDate != null ? FileUtils.formatDate(lastSyncDate, null) : "";

        // A sync error replaces the date. The template gets an empty first argument plus the error
        // message, so lastSyncDateString is not shown on this path.
        if (schemeInfo.lastSyncErrorCode != null)
        {
            lastSyncDateView.setText(String.format(getString(R.string.sync_error_template), "", AppUtils.getSyncErrorMessage(getBaseContext(), schemeInfo.lastSyncErrorCode)));
        }
        else
        {
            lastSyncDateView.setText(lastSyncDateString);
        }

        // Render Counts
        if (schemeInfo.hideRenderCounts)
        {
            renderCountsLabel.setVisibility(View.GONE);
            renderCountsView.setVisibility(View.GONE);
        }
        else
        {
            // Shows the render count over the library count; for example, 12 and 40 give "12 /
            // 40". Items opened from the scheme list all carry the same library count.
            String renderCounts = String.format("%s / %s", schemeInfo.renderItemCount, schemeInfo.imageLibraryCount);
            renderCountsView.setText(renderCounts);

            renderCountsLabel.setVisibility(View.VISIBLE);
            renderCountsView.setVisibility(View.VISIBLE);
        }
    }
}
