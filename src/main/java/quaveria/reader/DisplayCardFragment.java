/*
 * Shows the main tab for a read card: card images that flip on tap, a sync or verification status
 * line, an expiry warning, holder and card details, optional location and Mifare rows, and custom
 * fields. onCreateView does all the work. It reads the intent extras and the current card from the
 * host activity, which must implement IDisplayCard, then fills the views from that card. Clicks go
 * through DisplayCardClickListener, which calls back into the static flipCard and
 * onReadAnotherCardClick with this fragment. Those callbacks rely on the card and viewFlipper
 * fields that onCreateView sets.
 */
package quaveria.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import app.errors.ErrorReporter;
import app.card.CardDataHelper;
import quaveria.enums.enumCardReadMethod;
import quaveria.interfaces.IDisplayCard;
import swipe.SwipeRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.common.CustomField;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;

public class DisplayCardFragment extends Fragment{

	/**
	 * Set from the host activity in onCreateView; every display decision below reads from it.
	 */
	private SwipeRecord card;
	Context context;
	
	private LinearLayout mifareLayout, latitudeLayout, longitudeLayout, offlineSyncLayout;

	private ImageView cardFrontView, cardBackView;
	private TextView syncResultView, mifareIdView, latitudeView, longitudeView, lastSyncView,expiryWarningView, offlineSyncDateView, cardReadDateView, issuedToView, csncNoView, expiresView, cardTypeView, issuedByView, issuedDateView;
	private ViewFlipper viewFlipper;
	/**
	 * Text from the syncError extra, shown when an NFC sync ran and failed; Bundle.getString gives
	 * null when the extra is absent.
	 */
	private String syncError;
	private LinearLayout customFieldsContainer;
	
	/**
	 * Each call advances the ViewFlipper to its next child and wraps to the first after the last,
	 * so repeated taps cycle through the card faces.
	 */
	public static void flipCard(DisplayCardFragment fragment, View view) {
		fragment.viewFlipper.showNext();
	}

	/**
	 * QR reads return to the dashboard with the scan-QR extra, and NFC reads return to the tap
	 * screen. The activity is finished in every case, including other read methods.
	 */
	public static void onReadAnotherCardClick(DisplayCardFragment fragment, View view) {
		// Go back to QR code scanning
		if (fragment.card.readMethod == enumCardReadMethod.QRCODE) {
			Intent intent = new Intent(fragment.getActivity(), DashboardActivity.class);
			intent.putExtra("EXTRA_SCAN_A_QR_CODE", true);
			fragment.startActivity(intent);
		}

		// Go back to Tap and Go
		if (fragment.card.readMethod == enumCardReadMethod.NFC) {
			Intent intent = new Intent(fragment.getActivity(), TapNGoActivity.class);
			fragment.startActivity(intent);
		}

		// Finish this activity
		fragment.getActivity().finish();
	}

	/**
	 * Builds "<verified label> <time>" with the pattern dd MMM yyyy  k:mm. QR reads prefer the
	 * offline sync time when it is positive; NFC and search reads use the read time. Any other
	 * read method returns the empty string.
	 */
	private String formatVerifiedTime(enumCardReadMethod cardReadMethod) {
		String verifiedText = getResources().getString(R.string.verified_online_at);
		String result = "";

		switch(cardReadMethod) {
			case NFC:
				// NFC - Read time
				result = String.format("%s %s", verifiedText, this.card.formatReadTime("dd MMM yyyy  k:mm"));
				break;
			case QRCODE:
				// QR code - Offline sync time if present, else read time
				result = String.format(
						"%s %s",
						verifiedText,
						(this.card.offlineSyncTime > 0) ?
								this.card.formatSyncTime("dd MMM yyyy  k:mm") :
								this.card.formatReadTime("dd MMM yyyy  k:mm")
						);
				break;
			case SEARCH:
				// Search
				result = String.format("%s %s", verifiedText , this.card.formatReadTime("dd MMM yyyy  k:mm"));
				break;
		}

		return result;
	}
	
	/**
	 * All views are filled on each call, so the screen reflects whatever card the activity returns
	 * at that moment.
	 */
	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			Timber.d("onCreateView...");

			long cardID = 0;
			// Reset on each view creation and replaced from the extras when a bundle exists.
			syncError = "";
			boolean in_fromHistory = false;
			boolean in_fromSearchResults = false;

			this.context = getActivity();

			// Retrieve intent extras
			Bundle bundle = getActivity().getIntent().getExtras();
			
			// Without extras all flags stay false, so the read-another-card button is shown.
			if(bundle !=null){
				cardID = bundle.getLong("cardID");
				syncError = bundle.getString("syncError");
				in_fromHistory = bundle.getBoolean("EXTRA_CARD_FROM_HISTORY", false);
				in_fromSearchResults = bundle.getBoolean("EXTRA_CARD_FROM_SEARCHRESULTS", false);
			}

			this.card = ((IDisplayCard) getActivity()).getCurrentCard();
			View rootView = inflater.inflate(R.layout.tab_displaycard, container, false);
			
			// Enable card read
			LinearLayout llReadAnotherCard = (LinearLayout) rootView.findViewById(R.id.llReadAnotherCard);
			LinearLayout llAddToList = (LinearLayout) rootView.findViewById(R.id.llAddToList);
			
			// Same priority as the qualifications tab: search results first, then history, else
			// read-another-card.
			if(in_fromSearchResults) {
				llAddToList.setVisibility(View.VISIBLE);
				llReadAnotherCard.setVisibility(View.GONE);
				Button btnAddToList = (Button) rootView.findViewById(R.id.btnAddToList);
				// Action 0 saves the current card through the activity.
				btnAddToList.setOnClickListener(new DisplayCardClickListener(this, 0));
			} else if (in_fromHistory) {
				llAddToList.setVisibility(View.GONE);
				llReadAnotherCard.setVisibility(View.GONE);
			}else {
				llAddToList.setVisibility(View.GONE);
				llReadAnotherCard.setVisibility(View.VISIBLE);
				
				Button btnReadAnotherCard = (Button) rootView.findViewById(R.id.btnReadAnotherCard);
				// Action 1 sends the user back to a reader screen and finishes this activity.
				btnReadAnotherCard.setOnClickListener(new DisplayCardClickListener(this, 1));
			}

			cardFrontView = (ImageView) rootView.findViewById(R.id.imgViewCard);
			cardBackView = (ImageView) rootView.findViewById(R.id.imgViewCardBack);
			syncResultView = (TextView) rootView.findViewById(R.id.tvSyncResult);
			expiryWarningView = (TextView) rootView.findViewById(R.id.tvExpiryWarning);
			lastSyncView= (TextView) rootView.findViewById(R.id.tvLastSyncTimestamp);

			Bitmap bitmap = null;

			// Card front
			if (this.card.cardImage != null) {
				// decodeByteArray returns null for bytes it cannot decode, and a null bitmap
				// leaves the image view empty, just as a missing image does.
				bitmap = BitmapFactory.decodeByteArray(this.card.cardImage, 0, this.card.cardImage.length);
			}

			cardFrontView.setImageBitmap(bitmap);

			// Card back
			bitmap = null;
			if (this.card.cardBackImage != null)
				bitmap = BitmapFactory.decodeByteArray(this.card.cardBackImage, 0, this.card.cardBackImage.length);

			cardBackView.setImageBitmap(bitmap);

			// Flip card
			viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper1);
			// The grow and shrink animations give the flip effect when the flipper switches
			// children.
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.grow_from_middle));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.shrink_to_middle));
			// Action 2, like any value other than 0 or 1, flips the card on tap.
			viewFlipper.setOnClickListener(new DisplayCardClickListener(this, 2));
			// Register the view to create the context menu for
			viewFlipper.setOnCreateContextMenuListener(this);

			// Status text and icon are cleared first, so a read method the switch does not handle
			// leaves them blank.
			lastSyncView.setText("");
			syncResultView.setText("");
			syncResultView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			switch(this.card.readMethod) {
			// QR and search reads are shown as verified online, with the done icon and the
			// verified time.
			case QRCODE:
			case SEARCH:
				syncResultView.setText(getResources().getString(R.string.card_data_verified_online));
				syncResultView.setTextColor(getResources().getColor(R.color.textMain, null));
				syncResultView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done, 0, 0, 0);
				syncResultView.setCompoundDrawablePadding(10);

				lastSyncView.setText(formatVerifiedTime(card.readMethod));

				break;
			case NFC:
				// NFC has three outcomes. A sync that ran and succeeded shows the done icon and
				// time. A sync that ran and failed shows syncError in the warning colour, or the
				// not-performed text when syncError is null or empty. The third case is no sync at
				// all.
				if(this.card.syncPerformed) {
					// Sync successful
					if(this.card.syncSuccessful) {
						syncResultView.setText(getResources().getString(R.string.sync_successful));
						syncResultView.setTextColor(getResources().getColor(R.color.textMain, null));
						syncResultView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done, 0, 0, 0);
						syncResultView.setCompoundDrawablePadding(10);

						lastSyncView.setText(formatVerifiedTime(card.readMethod));
					} else {
						// Sync unsuccessful
						if(syncError != null && !syncError.isEmpty())
							syncResultView.setText(syncError);
						else
							syncResultView.setText(getResources().getString(R.string.sync_not_performed));
						syncResultView.setTextColor(getResources().getColor(R.color.textWarning, null));
					}
				}
				else {
					// Sync not performed
					if(!this.card.syncSuccessful) {
						syncResultView.setText(getResources().getString(R.string.offline_read_only));
						syncResultView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sync_cloud_off, 0, 0, 0);
						syncResultView.setCompoundDrawablePadding(30);
					}
					
					syncResultView.setTextColor(getResources().getColor(R.color.textMain, null));
				}
				break;
			}	
			
			// An expiry value of 0 skips both expiry warnings.
			long expiryTime = this.card.getExpiryMillis();
			if(expiryTime != 0) {
				// Card has not expired
				if(expiryTime > Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTime().getTime()) {
					Calendar gntTime = Calendar.getInstance(TimeZone.getDefault());
					// Six months are added in the default time zone, which gives the upper limit
					// for the due-to-expire warning.
					gntTime.add(Calendar.MONTH, 6);
					if(expiryTime < gntTime.getTime().getTime()) {
						// Expiry not more than 6 months from today
						expiryWarningView.setText(String.format("%s %s", getResources().getString(R.string.due_to_expire_after), this.card.getExpiryDate()));
						expiryWarningView.setVisibility(View.VISIBLE);
					}
				}
				
				
				// An expiry already in the past shows the expired text. This check runs last, so
				// if both checks ever matched, the expired text would win.
				if (expiryTime < Long.valueOf(System.currentTimeMillis())) {
					expiryWarningView.setText(String.format("%s %s", getResources().getString(R.string.card_expired_in), this.card.getExpiryDate()));
					expiryWarningView.setVisibility(View.VISIBLE);
				}
				
			}
			
			Bundle cardBundle = getActivity().getIntent().getExtras();
			if(cardBundle !=null){
				cardID = cardBundle.getLong("cardID");
			}

			this.card = ((IDisplayCard) getActivity()).getCurrentCard();
			 
			// Init UI elements
			issuedToView = (TextView) rootView.findViewById(R.id.txtIssuedTo);
			csncNoView = (TextView) rootView.findViewById(R.id.txtCSCSNo);
			expiresView = (TextView) rootView.findViewById(R.id.txtExpires);
			cardTypeView = (TextView) rootView.findViewById(R.id.txtCardType);
			issuedByView = (TextView) rootView.findViewById(R.id.txtIssuedBy);
			issuedDateView = (TextView) rootView.findViewById(R.id.txtIssuedDate);
			mifareIdView = (TextView) rootView.findViewById(R.id.txtMifareID);
			mifareLayout = (LinearLayout) rootView.findViewById(R.id.core_data_miFareID_layout);
			latitudeView = (TextView) rootView.findViewById(R.id.txtLatitude);
			latitudeLayout = (LinearLayout) rootView.findViewById(R.id.core_data_latitude_layout);
			longitudeView = (TextView) rootView.findViewById(R.id.txtLongitude);
			longitudeLayout = (LinearLayout) rootView.findViewById(R.id.core_data_longitude_layout);
			customFieldsContainer = (LinearLayout) rootView.findViewById(R.id.core_data_custom_fields_container);
			cardReadDateView = (TextView) rootView.findViewById(R.id.txtCardReadDateTime);
			offlineSyncDateView= (TextView) rootView.findViewById(R.id.txtQROfflineSyncDateTime);
			offlineSyncLayout = (LinearLayout) rootView.findViewById(R.id.llQROfflineSyncDateTime);

			// Issued To

			this.issuedToView.setText(
					this.card.title + " " +
							this.card.initial + " " +
							this.card.surname
			);

			// CSCS No
			this.csncNoView.setText(this.card.cscsNo);

			// Expires
			String expires = this.card.getExpiryDate();
			// The expiry string is parsed as a date first; when that yields null,
			// attemptDateFormat reformats the raw string instead.
			Date expiryDate = DateHelpers.dateStringToDate(expires, true);

			if (expiryDate != null) {
				expires = DateHelpers.getDateString(expiryDate, "dd MMM yyyy");
			} else {
				expires = DateHelpers.attemptDateFormat(expires, "dd MMM yyyy");
			}

			this.expiresView.setText(expires);

			// Card Type
			if (this.card.cardType != null && this.card.cardType.length() != 0) {
				this.cardTypeView.setText(this.card.cardType);
			} else {
				View targetToHide = rootView.findViewById(R.id.llCardType);
				targetToHide.setVisibility(View.GONE);
			}

			// Issued By
			this.issuedByView.setText(this.card.issuer);

			// Issued Date
			String issuedDate = DateHelpers.attemptDateFormat(this.card.printedDate, "dd MMM yyyy");
			this.issuedDateView.setText(issuedDate);

			// Mifare ID
			if (this.card.mifareId != null && this.card.mifareId.length() > 0) {
				mifareIdView.setText(this.card.mifareId);
			} else {
				// A null or empty Mifare ID hides this row.
				mifareLayout.setVisibility(View.GONE);
			}

			// Latitude
			if (this.card.latitude != 0) {
				// A coordinate of exactly 0 counts as absent, so a latitude of 0.0 hides its row;
				// longitude below follows the same rule.
				latitudeView.setText(String.valueOf(this.card.latitude));
				latitudeLayout.setVisibility(View.VISIBLE);
			} else {
				latitudeLayout.setVisibility(View.GONE);
			}

			// Longitude
			if (this.card.longitude != 0) {
				longitudeView.setText(String.valueOf(this.card.longitude));
				longitudeLayout.setVisibility(View.VISIBLE);
			} else {
				longitudeLayout.setVisibility(View.GONE);
			}

			// Custom fields
			List<CustomField> customFields = CardDataHelper.parseCustomFields(this.card);

			// Each parsed custom field gets its own label/value row, appended to the container in
			// list order.
			for (CustomField customField : customFields) {

				View customFieldLayout = null;
				TextView customFieldLabel = null;
				TextView customFieldValue = null;

				try {
					// Inflated with no parent, so the container supplies layout params when
					// addView runs. Failures are reported through ErrorReporter with a fixed
					// message instead of being rethrown.
					customFieldLayout = getActivity().getLayoutInflater().inflate(R.layout.core_data_custom_field, null);

					customFieldLabel = (TextView) customFieldLayout.findViewById(R.id.txtCustomFieldLabel);
					customFieldValue = (TextView) customFieldLayout.findViewById(R.id.txtCustomFieldValue);

					customFieldLabel.setText(customField.name);
					customFieldValue.setText(customField.value);

				} catch (Exception e) {
					ErrorReporter.report(new Throwable("Exception thrown while inflating layout core_data_custom_field for a custom field"));
				}

				customFieldsContainer.addView(customFieldLayout);
			}

			// Card read date / time
			this.cardReadDateView.setText(String.valueOf(this.card.formatReadTime("dd MMM yyyy  k:mm:ss")));

			// Offline sync time
			if (this.card.readMethod == enumCardReadMethod.QRCODE && this.card.offlineSyncTime > 0) {
				// The offline sync row appears only for QR reads with a positive sync time.
				String formattedCardSyncDate = this.card.formatSyncTime("dd MMM yyyy  k:mm:ss");

				// A null formatted time becomes an empty string, so the row is still shown but
				// stays blank.
				if (formattedCardSyncDate != null) {
					this.offlineSyncDateView.setText(formattedCardSyncDate);
				} else {
					this.offlineSyncDateView.setText("");
				}

				offlineSyncLayout.setVisibility(View.VISIBLE);
			} else {
				offlineSyncLayout.setVisibility(View.GONE);
			}

			// Return view
			return rootView;
		}
}
