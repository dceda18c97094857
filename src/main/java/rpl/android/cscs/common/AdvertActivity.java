/*
 * Shows an advert screen with three images and three captions that each open a store page through
 * a market: URI. Each image shares its target with the matching caption: taImage with taText,
 * tbtImage with tbtText, and publisherImage with publisherText. The close button is the only code
 * that sets a result, and back presses are swallowed. As a result the caller receives RESULT_OK,
 * with the state of the hide-adverts check box under HIDE_ADVERTS, through that button.
 */
package rpl.android.cscs.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class AdvertActivity extends Activity {

    /**
     * Intent extra key under which the close button returns a boolean; callers read the same key
     * from the returned intent.
     */
    public static final String HIDE_ADVERTS = "hideadverts";
    private ImageView taImage, tbtImage, publisherImage;
    private TextView taText, tbtText, publisherText;
    private Button closeButton;
    CheckBox hideAdvertsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every view ID looked up below, since findViewById returns null
        // for a missing one and the listener calls would then throw.
        setContentView(R.layout.advert_dialog_fragment);

        hideAdvertsCheckBox = (CheckBox) findViewById(R.id.chkHideAdverts);
        closeButton = (Button) findViewById(R.id.btnClose);
        taImage = (ImageView)findViewById(R.id.imgCSCSTA);
        tbtImage = (ImageView)findViewById(R.id.imgCSCSTBT);
        publisherImage = (ImageView)findViewById(R.id.imgCITB);
        taText = (TextView)findViewById(R.id.txtCSCSTA);
        tbtText = (TextView)findViewById(R.id.txtCSCSTBT);
        publisherText = (TextView)findViewById(R.id.txtCITB);



        // Each listener builds an ACTION_VIEW intent. startActivity throws
        // ActivityNotFoundException if no installed app handles the market: scheme.
        taImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.example.ta"));
                startActivity(goToMarket);
            }
        });

        tbtImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.example.tbt"));
                startActivity(goToMarket);
            }
        });

        // The publisher image and text use a search URI that lists a publisher's apps, not a
        // single app's details page.
        publisherImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                startActivity(goToMarket);
            }
        });

        // The captions repeat the image targets, so tapping either the picture or its text leads
        // to the same page.
        taText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.example.ta"));
                startActivity(goToMarket);
            }
        });

        tbtText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.example.tbt"));
                startActivity(goToMarket);
            }
        });

        publisherText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                startActivity(goToMarket);
            }
        });

        // isChecked is read when the button is pressed, so the box's state at the moment of
        // closing is what gets returned.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(HIDE_ADVERTS, hideAdvertsCheckBox.isChecked());
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * Left empty so the back key neither finishes the activity nor sets a result; leaving goes
     * through the close button.
     */
    @Override
    public void onBackPressed() {
        // Override the system's 'back' button.
    }
}
