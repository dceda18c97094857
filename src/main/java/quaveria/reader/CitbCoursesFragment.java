/*
 * Fragment that looks up a card holder's CITB course records through the smartcard SDK's
 * integration search. onCreateView takes the current card from the host activity and decides which
 * action panel is visible. onClickCTRSearch sends the card's registration number and surname to
 * the "citb-ctr" integration. An anonymous handler then decodes the Base64 response, maps it with
 * Gson, and either fills the list or shows a no-results message. handleReadAnotherCard sends the
 * user back to the reader that matches how the card was read, then closes the host activity.
 */
package quaveria.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import adapters.CitbCourseAdapter;
import quaveria.enums.enumCardReadMethod;
import quaveria.interfaces.IDisplayCard;
import com.google.gson.Gson;
import swipe.SwipeRecord;

import java.util.HashMap;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.CITBCourseData;
import uk.co.ixtetix.android.smartcard.sdk.client.CITBCourseList;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

public class CitbCoursesFragment extends Fragment {

	/**
	 * Spinner panel, shown only while an integration search is running.
	 */
	private LinearLayout progressLayout;
	/**
	 * Panel holding the search control; it is hidden once a search starts and this class never
	 * shows it again.
	 */
	private LinearLayout searchPanelLayout;
	/**
	 * Shown when the search fails or returns no courses.
	 */
	private TextView noResultsText;
	private ListView qualsList;

	/**
	 * Card supplied by the host activity. Its readMethod, cscsNo, surname and msSchemeId drive
	 * reading another card and the search. It stays null when the intent has no extras.
	 */
	private SwipeRecord currentCard;
	/**
	 * Both flags come from intent extras and default to false. fromSearchResults is checked first,
	 * so it wins when both are set.
	 */
	private boolean fromHistory;
	private boolean fromSearchResults;
	/**
	 * The lifecycle overrides only log the call and defer to super.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Timber.d("onResume() called");
	}

	@Override
	public void onStart() {
		super.onStart();
		Timber.d("onStart() called");
	}

	@Override
	public void onStop() {
		super.onStop();
		Timber.d("onStop() called");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Timber.d("onCreateView() called");
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.tab_citb, container, false);


		// Each CardActionClickListener gets this fragment and an action code: 0 for the search
		// row, 1 for add-to-list and 2 for read-another.
		this.progressLayout = view.findViewById(R.id.llSearchProgress);
		LinearLayout llCTRSearch = view.findViewById(R.id.llCTRSearch);
		llCTRSearch.setOnClickListener(new CardActionClickListener(this, 0));
		this.searchPanelLayout = view.findViewById(R.id.llSearchPanel);
		this.noResultsText = view.findViewById(R.id.txtNoSearchResults);

		this.qualsList = view.findViewById(R.id.qualslist);


		// Get data from parent
		Bundle extras = this.getActivity().getIntent().getExtras();
		// Without extras nothing below runs, so every view keeps the visibility from the layout
		// and currentCard stays null.
		if (extras != null) {

			extras.getLong("cardID");
			extras.getBoolean("fromCardRead");
			extras.getBoolean("offlineRead");

			// The host activity must implement IDisplayCard, otherwise this cast throws
			// ClassCastException.
			IDisplayCard dc = (IDisplayCard)this.getActivity();
			this.currentCard = dc.getCurrentCard();

			this.fromHistory = extras.getBoolean("EXTRA_CARD_FROM_HISTORY", false);
            this.fromSearchResults = extras.getBoolean("EXTRA_CARD_FROM_SEARCHRESULTS", false);


			LinearLayout readAnotherCard = view.findViewById(R.id.llReadAnotherCard);
			LinearLayout addToList = view.findViewById(R.id.llAddToList);
			
            // Three cases. From search results, only add-to-list is shown. From history, neither
            // button is shown. A fresh read shows only read-another.
            if(this.fromSearchResults){
    			addToList.setVisibility(View.VISIBLE);
                readAnotherCard.setVisibility(View.GONE);

                // set the 'add to list' button click listener
                Button btnAdd = view.findViewById(R.id.btnAddToList);
                btnAdd.setOnClickListener(new CardActionClickListener(this, 1));
            }
            else if(this.fromHistory){
    			addToList.setVisibility(View.GONE);
                readAnotherCard.setVisibility(View.GONE);
            }
			else
			{
				addToList.setVisibility(View.GONE);
				readAnotherCard.setVisibility(View.VISIBLE);
				
				// set the 'read Another Card' button click listener
				Button btnRead = view.findViewById(R.id.btnReadAnotherCard);
				btnRead.setOnClickListener(new CardActionClickListener(this, 2));
			}
			
			// State before any search: search panel visible, with list, spinner and no-results
			// text hidden.
			this.searchPanelLayout.setVisibility(View.VISIBLE);
			this.qualsList.setVisibility(View.GONE);
			this.progressLayout.setVisibility(View.GONE);
			this.noResultsText.setVisibility(View.GONE);
			

		}

		return view;
	}

	/**
	 * Static, so listener objects can call it with the fragment. QR-code reads reopen
	 * DashboardActivity with the QR-scan extra set, and NFC reads open TapNGoActivity. Any other
	 * read method starts nothing, but the host activity is still finished.
	 */
	public static void handleReadAnotherCard(CitbCoursesFragment fragment, View view) {
		if(fragment.currentCard.readMethod == enumCardReadMethod.QRCODE) {
			// start the card reader activity
			Intent intent = new Intent(fragment.getActivity(), DashboardActivity.class);
			intent.putExtra("EXTRA_SCAN_A_QR_CODE", true);
			fragment.startActivity(intent);
		}

		if(fragment.currentCard.readMethod == enumCardReadMethod.NFC) {
			// start the card reader activity
			Intent intent = new Intent(fragment.getActivity(), TapNGoActivity.class);
			fragment.startActivity(intent);
		}

		(fragment.getActivity()).finish();
	}

	/**
	 * Swaps the search panel for the spinner and starts the search. Results arrive later through
	 * onPostExecute in the handler below, which completes the UI change.
	 */
	@SuppressWarnings("unchecked")
	public void onClickCTRSearch(View v) {

		progressLayout.setVisibility(View.VISIBLE);
		this.searchPanelLayout.setVisibility(View.GONE);

		// do an integration search
		ISmartcardClientEventHandler clientCallback = new ISmartcardClientEventHandler() {
			@Override
			public void onPostExecute(SmartcardClientResult smartcardResult) {
				Timber.d("integrationSearch complete");

				progressLayout.setVisibility(View.GONE);
				// The spinner is hidden before the success check, so it disappears for success and
				// failure alike.
				if (smartcardResult.isSuccess()) {

					// The response field is Base64 text; it is decoded to a JSON string before
					// mapping.
					String retDataAsText = ByteUtils.base64ToString(((IntegrationSearchTaskResult)smartcardResult.getResult()).getResponse());

					Gson jsonMapper = new Gson();
					CITBCourseList pojo = (CITBCourseList)jsonMapper.fromJson(retDataAsText,
							CITBCourseList.class);

					// A null mapping and an empty course list both count as no results.
					if(pojo == null || pojo.getCourses().size()==0){
						noResultsText.setVisibility(View.VISIBLE);
					}
					else {
						qualsList.setVisibility(View.VISIBLE);

						Timber.d("citbCourseSearch success: found %s courses", pojo.getCourses().size());
						for(CITBCourseData c : pojo.getCourses()){
							Timber.d("%s  - awarded %s", c.getTitle(), c.getDateOfAward());
						}
						// set adapter for list view
						CitbCourseAdapter adapter = new CitbCourseAdapter(getActivity(), R.layout.coursesight_listitem, pojo.getCourses());
						qualsList.setAdapter(adapter);
					}
				} else {
					// On failure the error text is only logged; the user sees the same no-results
					// message as for an empty list.
					noResultsText.setVisibility(View.VISIBLE);
					Timber.d("citbCourseSearch failed: %s", smartcardResult.getError().getFullErrorMessage());
				}
			}

			@Override
			public void onProgressUpdate(String progression) {
				Timber.d("integrationSearch progress: %s", progression);
			}
		};

		// call library method
		HashMap<String, String> criteria = new HashMap();
		// The criteria key 'regno' takes the card's registration number. 'citb-ctr' and the card's
		// msSchemeId choose which integration is searched.
		criteria.put("regno", this.currentCard.cscsNo);
		criteria.put("surname", this.currentCard.surname);
		// build the task params object
		IntegrationSearchTaskParams integrationSearchTaskParams = new IntegrationSearchTaskParams("citb-ctr", this.currentCard.msSchemeId, criteria);
		// This call returns before the search finishes.
		SmartcardClient.integrationSearch(getActivity(), clientCallback, integrationSearchTaskParams);
	}
}
