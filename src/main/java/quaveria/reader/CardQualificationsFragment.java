/*
 * Builds the qualifications tab. It takes the current card from the host activity and merges the
 * card's qualifications with its tests, which are wrapped as qualifications. It then turns them
 * into a flat list of rows for QualificationListAdapter. When no item has a category, the rows are
 * one sorted list. Otherwise the uncategorised items come first, followed by a header row and that
 * category's sorted items for each distinct category. Intent extras pick the footer: add-to-list
 * for search results, nothing for history, and read-another-card otherwise.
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

import androidx.fragment.app.Fragment;

import app.smartcard.FileListing;
import quaveria.enums.enumCardReadMethod;
import quaveria.interfaces.IDisplayCard;
import swipe.SwipeRecord;
import ui.qualifications.QualificationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSQualification;

/**
 * Tab that lists the current card's qualifications and tests, grouped under sorted category
 * headers. The object from getActivity() is cast to IDisplayCard, so it must implement that interface.
 */
public class CardQualificationsFragment extends Fragment {

    public static final int MODE_NONE = 0;
    /**
     * The card being shown; set from the activity in onCreateView and read again by the
     * read-another-card handler.
     */
    private SwipeRecord card;
    /**
     * Taken from the intent extras on each onCreateView; together they decide which button row is
     * visible.
     */
    private boolean fromHistory, fromSearchResults;

    private ListView qualsListView;

    /**
     * Static, so the button's anonymous listener can pass the fragment in. The two read-method
     * checks are independent and at most one matches. The host activity is finished in every case,
     * so with any other read method the user simply leaves this screen.
     */
    public static void onReadAnotherCardClick(CardQualificationsFragment fragment, View v) {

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
     * Appends to itemList, in QualificationComparators.WITHIN_CATEGORY order, every qualification
     * of the given category; null selects the items with no category. When nothing matches,
     * nothing is added, not even a header, because headers come from the caller.
     */
    private static void addQualificationsByCategory(ArrayList<FileListing> itemList, List<CSCSQualification> qualifications, String category) {

        ArrayList<CSCSQualification> qualsInCategory = new ArrayList<CSCSQualification>();

        for (CSCSQualification qual : qualifications) {
            // A qualification is kept when both categories are null (an empty item category counts
            // as null) or both are equal strings. With category "A", only "A" items pass. With null,
            // only items whose Category is null or empty pass.
            if (category != null || (qual.Category != null && qual.Category.length() != 0)) {
                if (qual.Category == null || !qual.Category.equals(category)) {
                    continue;
                }
            }

            qualsInCategory.add(qual);
        }

        // Sorting a temporary list leaves the order of the caller's qualifications list unchanged.
        if (qualsInCategory.size() > 0) {
            Collections.sort(qualsInCategory, QualificationComparators.WITHIN_CATEGORY);

            for (CSCSQualification qual : qualsInCategory) {
                // The final false marks a normal row; header rows pass true with only the category
                // set.
                itemList.add(new FileListing(qual.GetTitle(), qual.ExpiryDate, qual.cscsQualificationFiles, qual.Category, false));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_cardquals, container, false);

        // The host activity owns the card; this cast fails unless the activity implements
        // IDisplayCard.
        this.card = ((IDisplayCard) getActivity()).getCurrentCard();

        Bundle bundle = getActivity().getIntent().getExtras();
        fromHistory = bundle.getBoolean("EXTRA_CARD_FROM_HISTORY", false);
        fromSearchResults = bundle.getBoolean("EXTRA_CARD_FROM_SEARCHRESULTS", false);

        // Enable card read
        LinearLayout llReadAnotherCard = (LinearLayout) rootView.findViewById(R.id.llReadAnotherCard);
        LinearLayout llAddToList = (LinearLayout) rootView.findViewById(R.id.llAddToList);

        // Search results take precedence: if both extras are true, only the add-to-list row shows.
        if (fromSearchResults) {
            llAddToList.setVisibility(View.VISIBLE);
            llReadAnotherCard.setVisibility(View.GONE);
            Button btnAddToList = (Button) rootView.findViewById(R.id.btnAddToList);
            // Saving is delegated to the host activity through IDisplayCard.
            btnAddToList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((IDisplayCard) getActivity()).saveCurrentCard();
                }
            });
        } else if (fromHistory) {
            llAddToList.setVisibility(View.GONE);
            llReadAnotherCard.setVisibility(View.GONE);

        } else {
            llAddToList.setVisibility(View.GONE);
            llReadAnotherCard.setVisibility(View.VISIBLE);

            Button btnReadAnotherCard = (Button) rootView.findViewById(R.id.btnReadAnotherCard);
            btnReadAnotherCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onReadAnotherCardClick(CardQualificationsFragment.this, view);
                }
            });
        }

        qualsListView = (ListView) rootView.findViewById(R.id.listViewQuals);
        qualsListView.setDivider(null);
        qualsListView.setDividerHeight(0);

        // A fresh list, so adding tests and sorting do not change the card's own qualifications
        // collection.
        ArrayList<CSCSQualification> qualifications = new ArrayList<CSCSQualification>();

        if (this.card.qualifications != null) {
            qualifications.addAll(this.card.qualifications);
        }

        if (this.card.tests != null) {
            for (int i = 0; i < this.card.tests.length; i++) {
                // Each test is wrapped as a qualification from the test entry alone, with null for
                // the other three arguments, so tests go through the same grouping as
                // qualifications.
                CSCSQualification qual = new CSCSQualification(this.card.tests[i], null, null, null);
                qualifications.add(qual);
            }
        }

        ArrayList<FileListing> itemList = new ArrayList<FileListing>();

        // With nothing to show, the adapter gets an empty list and the ListView stays empty.
        if (qualifications.size() == 0) {
            // Do nothing
        } else {

            // Collects distinct non-empty categories in first-seen order, and contains() keeps
            // each name once. A null or empty Category sets the uncategorised flag instead.
            ArrayList<String> categories = new ArrayList<String>();
            boolean hasUncategorizedQualifications = false;

            for (int i = 0; i < qualifications.size(); i++) {

                CSCSQualification qual = qualifications.get(i);

                if (qual.Category != null && qual.Category.length() != 0) {
                    if (!categories.contains(qual.Category)) {
                        categories.add(qual.Category);
                    }
                } else {
                    hasUncategorizedQualifications = true;
                }
            }

            // No categories at all: one flat list sorted with ALL_QUALIFICATIONS and no header
            // rows.
            if (categories.size() == 0) {

                Collections.sort(qualifications, QualificationComparators.ALL_QUALIFICATIONS);

                for (int i = 0; i < qualifications.size(); i++) {

                    CSCSQualification qual = qualifications.get(i);

                    itemList.add(new FileListing(qual.GetTitle(), qual.ExpiryDate, qual.cscsQualificationFiles, qual.Category, false));
                }
            } else {

                // The CATEGORIES comparator fixes the order in which the header groups appear.
                Collections.sort(categories, QualificationComparators.CATEGORIES);

                // Uncategorised items go first, with no header above them. Example: items in "X"
                // and "Y" plus one with an empty category give that item, then header X and its
                // items, then header Y and its items, if the comparator puts X first.
                if (hasUncategorizedQualifications) {
                    addQualificationsByCategory(itemList, qualifications, null);
                }

                for (String category : categories) {
                    // A header row: only the category is set and the last argument is true.
                    itemList.add(new FileListing(null, null, null, category, true));
                    addQualificationsByCategory(itemList, qualifications, category);
                }
            }
        }

        // The list is built once per onCreateView and is not rebuilt anywhere else in this class.
        QualificationListAdapter qualsListAdapter = new QualificationListAdapter(getActivity(), R.layout.tab_cardquals_listitem, itemList);
        qualsListView.setAdapter(qualsListAdapter);

        return rootView;

    }
}
