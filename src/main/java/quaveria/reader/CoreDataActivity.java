/*
 * Shows every stored field of one saved card read as a detail screen. onCreate loads the card from
 * CardDatabase using the "cardID" extra and closes the database at once. It then looks up each
 * view and fills it in. A row whose value is absent (null or empty text, a zero coordinate, or a
 * read method that does not apply) is set to GONE so the layout collapses around it. Sync rows
 * appear only for NFC reads, and the offline-sync time only for QR code reads. Qualifications and
 * test results are each joined one per line, and the info handler shows a fixed help dialog.
 */
package quaveria.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaveria.enums.enumCardReadMethod;
import quaveria.reader.database.CardDatabase;
import quaveria.reader.database.CardDetails;
import app.card.DialogHelper;

public class CoreDataActivity extends Activity {

	//Database
	private CardDatabase database;
	/**
	 * Loaded once in onCreate; every later line of onCreate reads its fields from it.
	 */
	private CardDetails card;
	/**
	 * Row id passed in the launching intent under "cardID"; it stays 0 when the intent carries no
	 * extras.
	 */
	private long cardId;
	
	//Views
	private TextView issuedToText;
	private TextView cscsNoText; 
	private TextView expiresText;
	private TextView cardTypeText;
	private TextView issuedByText;
	private TextView issuedDateText;
	private TextView mifareIdText;
	/**
	 * Each parent row is kept apart from its text view so that the whole labelled row, not just
	 * the value, can be hidden.
	 */
	private LinearLayout mifareIdLayout;
	private TextView topText;
	private LinearLayout topLayout; 
	private TextView qualsText;
	private LinearLayout qualsLayout;
	private TextView foilText; 
	private LinearLayout foilLayout;
	private TextView bottomText;
	private TextView latitudeText;
	private LinearLayout latitudeLayout;
	private TextView longitudeText;
	private LinearLayout longitudeLayout;
	private TextView syncPerformedText;
	private TextView syncSuccessfulText;
	private LinearLayout syncPerformedLayout;
	private LinearLayout syncSuccessfulLayout;
	private TextView cardReadDateTimeText;
	private TextView qrOfflineSyncText;
	private LinearLayout qrOfflineSyncLayout;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the findViewById calls below, or those lookups find
        // nothing.
        setContentView(R.layout.coredata);
        
        database = new CardDatabase(this);
        database.open();
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	cardId = extras.getLong("cardID");
        	
        	card = database.getCard(cardId);
        }
        
        // The card is already held in memory, so the database is closed before any view work.
        database.close();
        
        issuedToText = (TextView)this.findViewById(R.id.txtIssuedTo);
        cscsNoText = (TextView)this.findViewById(R.id.txtCSCSNo);
        expiresText = (TextView)this.findViewById(R.id.txtExpires);
        cardTypeText = (TextView)this.findViewById(R.id.txtCardType);
        issuedByText = (TextView)this.findViewById(R.id.txtIssuedBy);
        issuedDateText = (TextView)this.findViewById(R.id.txtIssuedDate);
        mifareIdText = (TextView)this.findViewById(R.id.txtMifareID);
        mifareIdLayout = (LinearLayout)this.findViewById(R.id.core_data_miFareID_layout);
        latitudeText = (TextView)this.findViewById(R.id.txtLatitude);
        latitudeLayout = (LinearLayout)this.findViewById(R.id.core_data_latitude_layout);
        longitudeText = (TextView)this.findViewById(R.id.txtLongitude);
        longitudeLayout = (LinearLayout)this.findViewById(R.id.core_data_longitude_layout);
        qualsText = (TextView)this.findViewById(R.id.txtQuals);
        qualsLayout= (LinearLayout)this.findViewById(R.id.llQuals);
        foilText = (TextView)this.findViewById(R.id.txtCoreDataFoil);
        foilLayout= (LinearLayout)this.findViewById(R.id.core_data_foil_layout);
        topText = (TextView)this.findViewById(R.id.txtTop);
        topLayout= (LinearLayout)this.findViewById(R.id.core_data_top_layout);
        bottomText = (TextView)this.findViewById(R.id.txtBottom);
        // Kept local because only the bottom-value check below uses it.
        LinearLayout bottomLayout = (LinearLayout)this.findViewById(R.id.core_data_bottom_layout);
        syncPerformedText = (TextView)this.findViewById(R.id.txtSyncPerformed);
        syncPerformedLayout = (LinearLayout)this.findViewById(R.id.llSyncPerformed);
        syncSuccessfulText = (TextView)this.findViewById(R.id.txtSyncSuccessful);
        syncSuccessfulLayout = (LinearLayout)this.findViewById(R.id.llSyncSuccessful);
        cardReadDateTimeText = (TextView)this.findViewById(R.id.txtCardReadDateTime);
        qrOfflineSyncText = (TextView)this.findViewById(R.id.txtQROfflineSyncDateTime);
        qrOfflineSyncLayout = (LinearLayout)this.findViewById(R.id.llQROfflineSyncDateTime);        
        
        // populate textfields
        issuedToText.setText(card.firstName + " " + card.middleName + " " + card.surname);
        cscsNoText.setText(card.cscsNumber);
        expiresText.setText(card.expiryDate);
        
        // Is the card type text field empty?
        // If so then let's hide it
        if(card.cardType != null && card.cardType.length() != 0) {
        	cardTypeText.setText(card.cardType);
        } else {
            // Looked up only in this branch, since the card-type row is touched nowhere else.
            View cardTypeLayout = this.findViewById(R.id.llCardType);
            cardTypeLayout.setVisibility(View.GONE);
        }
        
        issuedByText.setText(card.issuedBy);
        issuedDateText.setText(card.formatIssuedDate("dd MMM yyyy"));
        
        // Was MiFare ID present, or not?
        if(card.mifareId != null && card.mifareId.length() > 0) {
        	mifareIdText.setText(card.mifareId);
        } else {
        	mifareIdLayout.setVisibility(View.GONE);
        }
        
        // Was Latitude available
        if(card.latitude != 0) {
        	latitudeText.setText(String.valueOf(card.latitude));
        	latitudeLayout.setVisibility(View.VISIBLE);
        } else {
        	latitudeLayout.setVisibility(View.GONE);
        }
        
        // Was Longitude available
        if(card.longitude != 0) {
        	longitudeText.setText(String.valueOf(card.longitude));
        	longitudeLayout.setVisibility(View.VISIBLE);
        } else {
        	longitudeLayout.setVisibility(View.GONE);
        }
        
        // Do we have a Foil value to display?
        if(card.foil != null && card.foil.length() > 0) {
        	foilText.setText(String.valueOf(card.foil));
        } else {
        	foilLayout.setVisibility(View.GONE);
        }
        
        // Do we have a Top value to display?
        if(card.top != null && card.top.length() > 0) {
        	topText.setText(String.valueOf(card.top));
        } else {
        	topLayout.setVisibility(View.GONE);
        }
        
        // Do we have a Bottom value to display?
        if(card.bottom != null && card.bottom.length() > 0) {
        	bottomText.setText(String.valueOf(card.bottom));
        } else {
        	bottomLayout.setVisibility(View.GONE);
        }
        
        // Only show the Sync related stuff if the card was read by NFC  
        if(card.readMethod == enumCardReadMethod.NFC) {
        	// The two flags are shown as the literal words True and False.
        	syncPerformedText.setText(card.syncPerformed ? "True" : "False");
        	syncSuccessfulText.setText(card.syncSuccessful ? "True" : "False");
        	syncPerformedLayout.setVisibility(View.VISIBLE);
        	syncSuccessfulLayout.setVisibility(View.VISIBLE);
        } else {
        	syncPerformedLayout.setVisibility(View.GONE);
        	syncSuccessfulLayout.setVisibility(View.GONE);
        }
        
        // The read time is always shown, whatever the read method.
        cardReadDateTimeText.setText(String.valueOf(card.formatReadDateTime("dd MMM yyyy  k:mm:ss")));

        // Let's take a look at the Offline Sync datetime - but only mention it if it is valid
        if(card.readMethod == enumCardReadMethod.QRCODE && card.offlineSyncTime > 0) {
        	String offlineSyncDateTime = card.formatOfflineSyncDateTime("dd MMM yyyy  k:mm:ss");
        	// A null result from the formatter is shown as empty text rather than the word "null".
        	qrOfflineSyncText.setText(offlineSyncDateTime == null ? "" : offlineSyncDateTime);
        	qrOfflineSyncLayout.setVisibility(View.VISIBLE);
        } else {
        	qrOfflineSyncLayout.setVisibility(View.GONE);
        }
        
        // Add in all of the skills/qualifications
        String qualifications = "";
        // Builds a newline-separated list, e.g. entries A and B give "A\nB", because the separator
        // is added only before the second and later entries.
        for (int counter = 0; counter < card.qualifications.length; counter++) 
        {
        	if(counter > 0) {
        		qualifications += "\n";
        	}
        	
            qualifications += card.qualifications[counter];
        }
        
        qualsText.setText(qualifications);
        
        // An empty array leaves the string empty, so the row is hidden; the text view is still set
        // first.
        if(qualifications.length() == 0) {
        	qualsLayout.setVisibility(View.GONE);
        }
      
        // Add in all of the cscs test results
        if(card.tests.length > 0) {
        	 String test = "";
        	 // Looked up only when there is at least one test to show.
        	 TextView testText = (TextView)this.findViewById(R.id.txtTest);
        	 for (int counter = 0; counter < card.tests.length; counter++) 
        	 {
        		 if(counter > 0) {
        			 test += "\n";
        		 }
        		 
        		 test += card.tests[counter];
        	 }
        	 testText.setText(test);
        } else {
        	LinearLayout testLayout= (LinearLayout)this.findViewById(R.id.llTests);
        	testLayout.setVisibility(View.GONE);
        }
    }
    
    /* ***********************************************************************
     * Detail section click handlers
     * ***********************************************************************/    
    public void onClickInfoCoreData(View v){
    	// Static help text only; it reads no card data.
    	DialogHelper.showMessage(this, "Core Data", "This screen shows the data stored on the smartcard.");
    }
}
