/*
 * Shows the rendered front and back images of one saved card, a banner saying how it was
 * synchronised, and a warning when the card is near or past expiry. onCreate loads the card by the
 * "cardID" extra, reads any "syncError" extra and whether the screen was opened from history, then
 * picks the banner text from the read method and sync flags. Tapping an image flips between the
 * two sides in a ViewFlipper. A context menu on the flipper chooses a side through showFront,
 * which onContextItemSelected applies by redrawing both images and selecting child 0 or 1. The
 * scan-another button opens the reader that matches the read method and closes this screen.
 */
package quaveria.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import quaveria.enums.enumCardReadMethod;
import quaveria.reader.database.CardDatabase;
import quaveria.reader.database.CardDetails;
import app.card.DialogHelper;

import java.util.Calendar;
import java.util.TimeZone;

import rpl.android.util.DateHelpers;

public class DisplayCardActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	//Database
	private CardDatabase database;
	/**
	 * Loaded once in onCreate; the banner, expiry check, images and scan button all read from it.
	 */
	private CardDetails card;
	private long cardId;
    
	//Views
	ViewFlipper viewFlipper;
	private ImageView cardBackImage;
	private ImageView cardFrontImage;
	private TextView syncResultText;
	private TextView expiryWarningText;
	private TextView lastSyncText;
	
	//Other
	private SharedPreferences prefs;
	/**
	 * Drives which menu item is checked and which flipper child the menu selects; starts true in
	 * onCreate.
	 */
	private boolean showFront;
	/**
	 * Starts empty, but becomes null when the extra is absent; the NFC branch treats null and
	 * empty alike.
	 */
	private String syncError;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        showFront = true;
        syncError = "";
        
        prefs = getSharedPreferences("CSCSReaderPrefsFile", Context.MODE_PRIVATE);
        
        database = new CardDatabase(this);
        database.open();
        
        // Stays false when the intent has no extras, so the button is then visible.
        boolean launchedFromHistory = false;
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	cardId = extras.getLong("cardID");
        	syncError = extras.getString("syncError"); 
        	
        	card = database.getCard(cardId);
        	
        	launchedFromHistory = extras.getBoolean("EXTRA_CARD_FROM_HISTORY", false);
        }
        
        database.close();
        
        // Set after the database work but before any view lookup, which needs it.
        setContentView(R.layout.displaycard);
        
        //Hide/show read another card button
        Button b = (Button) this.findViewById(R.id.btnReadAnotherCard);
        if(b != null) {
        	// INVISIBLE rather than GONE keeps the button's space, so the rest of the layout does
        	// not shift.
        	b.setVisibility(launchedFromHistory ? View.INVISIBLE : View.VISIBLE);
        }
        
        cardFrontImage = (ImageView)this.findViewById(R.id.imgViewCard);
        cardBackImage = (ImageView)this.findViewById(R.id.imgViewCardBack);
        syncResultText = (TextView)this.findViewById(R.id.tvSyncResult);
        expiryWarningText = (TextView)this.findViewById(R.id.tvExpiryWarning);
        lastSyncText = (TextView)this.findViewById(R.id.tvLastSyncTimestamp);
        
        // Uses cardFrontImage and cardBackImage, so it must follow the lookups above.
        showCardImages();
        
        cardFrontImage.setOnClickListener(this);
        cardBackImage.setOnClickListener(this);
        
        //Flipping
        viewFlipper = (ViewFlipper)this.findViewById(R.id.viewFlipper1);
        
        //add Animation to the flipper 
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.grow_from_middle));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.shrink_to_middle));
        
        // Taps on the flipper itself go to this separate listener; taps on either image reach
        // onClick in this class.
        viewFlipper.setOnClickListener(new FlipperClickListener(this));
        // Lets a long press on the flipper open the menu built in onCreateContextMenu.
        registerForContextMenu(viewFlipper);
        
        // Cleared so that it stays empty in every case that sets no verified time below.
        lastSyncText.setText("");
        
        //Depending on the method the card was read by, set the text for the sync results
        switch(card.readMethod) {
        	// NFC has three outcomes: synced and successful (white, with time), synced but failed
        	// (red, with the given error or a fallback), and not synced (red offline notice).
        	case NFC :
        		if(card.syncPerformed) {
        			if(card.syncSuccessful) {
        				syncResultText.setText("Synchronisation Successful!");
        				syncResultText.setTextColor(Color.WHITE);
        			
        				lastSyncText.setText(getVerifiedText(card.readMethod));
        			} else {
        				//The card was read online but the sync failed
        				//Display the sync error if one was given
	        			if(syncError == null || syncError.length() == 0) {
        					// Used when the reader passed no error text, either null or empty.
        					syncResultText.setText("Synchronisation Not Performed");
		        		} else {
		        			//Display custom error message
		        			syncResultText.setText(syncError);
		        		}
	        			
	        			syncResultText.setTextColor(Color.RED);
        			}
        		} else {
        			//The card was not read online at all
        			syncResultText.setText("Offline Read Only");
        			syncResultText.setTextColor(Color.RED);
        		}
        		break;
        	case QRCODE:
        		//If a QR Code was scanned then it was always online
        		syncResultText.setText("Card data has been verified online");
        		syncResultText.setTextColor(Color.WHITE);
        		lastSyncText.setText(getVerifiedText(card.readMethod));
        		break;
        	// Other read methods leave the banner as the layout defines it and the last-sync line
        	// empty.
        	default:
        		break;
        }
        
        //Check if expired
        Calendar cal = Calendar.getInstance();
		
        //Set the card expiry value from the card details
        cal.setTimeInMillis(DateHelpers.parseDateTicks(card.expiryDate,"MMMM yyyy"));
	  
  		//Forward the calendar date to the end of the month
        cal.add(Calendar.MONTH, 1);
        // Adding a month and then stepping back one second lands on the last second of the expiry
        // month, so the card counts as valid through its whole final month.
        cal.add(Calendar.SECOND, -1);
        
        //Check to see whether it is due to expire soon
        if(cal.getTimeInMillis() > DateHelpers.getCurrentTimeTicks() &&
        	cal.getTimeInMillis() < DateHelpers.getNextSixMonthTicks()) {
        	//Get the expiry date and display a message under the image
        	expiryWarningText.setText("This card is due to expire after " + card.expiryDate);
        	expiryWarningText.setVisibility(View.VISIBLE);
        }
        
        //Check to see whether it is already expired
        if(cal.getTimeInMillis() < System.currentTimeMillis()) {
        	//Get the expiry date and display a message under the image
        	expiryWarningText.setText("This card expired in " + card.expiryDate);
        	expiryWarningText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For NFC the verified time is the read time; for QR codes it is the offline sync time when
     * one was recorded (greater than 0), otherwise the read time; any other method gives an empty
     * string.
     */
    private String getVerifiedText(enumCardReadMethod cardReadMethod) {
    	String verifiedText = "";
    	
        switch(cardReadMethod) {
	    	case NFC :
	    		verifiedText = "Verified online at: " + card.formatReadDateTime("dd-MMM-yyyy  HH:mm:ss");
	    		break;
	    	case QRCODE:
	    		verifiedText = "Verified online at: " + (card.offlineSyncTime > 0 ? card.formatOfflineSyncDateTime("dd-MMM-yyyy  HH:mm:ss") : card.formatReadDateTime("dd-MMM-yyyy  HH:mm:ss"));
	    		break;
	    	default:
	    		verifiedText = "";
	    		break;
    	}
        
        return verifiedText;
    }
    
    /**
     * A side with no stored bytes stays null, which clears that image view instead of leaving an
     * old bitmap.
     */
    private void showCardImages() {
    	Bitmap bitmapFront = null;
    	Bitmap bitmapBack = null;
    	
    	if(card.cardFront != null)
    		bitmapFront = BitmapFactory.decodeByteArray(card.cardFront, 0, card.cardFront.length);
    	if(card.cardBack != null)
    		bitmapBack = BitmapFactory.decodeByteArray(card.cardBack, 0, card.cardBack.length);
    	Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    	
    	cardFrontImage.setImageBitmap(bitmapFront);
    	cardBackImage.setImageBitmap(bitmapBack);
    }
    
    /* ***********************************************************************
     * Context menu for image display options
     * ***********************************************************************/
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
 
    	MenuInflater inflater = this.getMenuInflater();
    	inflater.inflate(R.menu.displaycardmenu, menu);
    	menu.setHeaderTitle("Display Options");
    	menu.setHeaderIcon(android.R.drawable.ic_menu_more);
    	
    	// Relies on the menu resource listing the show-front item first and the hide item second.
    	MenuItem mnuShow = menu.getItem(0); 
    	MenuItem mnuHide = menu.getItem(1);
    	
    	mnuShow.setChecked(showFront);
    	mnuHide.setChecked(!showFront);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// An item matching neither id leaves showFront unchanged, but the images are still redrawn
    	// and the child reselected.
    	if(item.getItemId() == R.id.optShow){
    		showFront = true;
    	} else if (item.getItemId() == R.id.optHide){
    		showFront = false;
    	}
    	
    	showCardImages();
    	viewFlipper.setDisplayedChild(showFront ? 0 : 1);
    	// Returning true marks the selection as handled.
    	return true;
    }
    
    @Override
    public void onClick(View view) {
    	// showNext cycles through the children, so with two children each tap alternates between
    	// front and back.
    	viewFlipper.showNext();
    }

    @Override
    public boolean onLongClick(View view) {
    	// Returns whether the menu was shown, which also decides whether the long press counts as
    	// consumed.
    	return viewFlipper.showContextMenu();
    }
    
    /* ***********************************************************************
     * Button click handlers
     * ***********************************************************************/
    public void onScanAnotherClick(View view) {
    	//Scan easily from here as well
    	if(card.readMethod == enumCardReadMethod.QRCODE) {
    		Intent i = new Intent(this, QuaveRiaReaderActivity.class);
    		i.putExtra("EXTRA_SCAN_A_QR_CODE", true);
    		
    		startActivity(i);
    	}
    	
    	if(card.readMethod == enumCardReadMethod.NFC) {
    		startActivity(new Intent(this, NFCReadCardActivity.class));
    	}
    	
    	// Runs in every case, so for other read methods the button simply closes this screen.
    	this.finish();
    }
    
    /* ***********************************************************************
     * Detail section click handlers
     * ***********************************************************************/    
    public void onClickInfoShowCard(View v){
    	DialogHelper.showMessage(this, "Show Card", "This screen provides an image of the smartcard that you have just read.\n\n" +
				"Click on the image to see the reverse of the card.\n\n" +
				"The date and time that the smartcard was last updated is shown under the picture of the card.");
    }
}
