/*
 * Shows the training data of one card applet. onCreate parses the XML content from the intent into
 * provider, category and group lists plus training and worklist items, then fills three spinners
 * from those lists. Each spinner change rebuilds both list adapters through applyFilters, and a
 * button switches between the qualifications list and the worklist. When the card was read live
 * and the device is online, Load More fetches fresh content by card number in a ParseContentTask.
 * onTaskCompleted then reparses that content, refreshes the screen and stores it against the card.
 * The same callback handles certificate downloads, saving each file and opening it in a viewer.
 * Spinner choices are saved in onStop and restored by populateSpinners.
 */
package quaveria.reader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import quaveria.adapter.AppletListAdapter;
import quaveria.adapter.WorklistAdapter;
import quaveria.global.AppMain;
import quaveria.interfaces.OnDownloadFile;
import quaveria.interfaces.OnShowCertificates;
import quaveria.interfaces.OnTaskCompleted;
import quaveria.model.Certificate;
import quaveria.model.ContentParser;
import quaveria.model.TrainingItem;
import quaveria.model.WorklistItem;
import quaveria.reader.database.AppSettings;
import quaveria.reader.database.CardDatabase;
import quaveria.reader.database.CardDetails;
import quaveria.task.DownloadFileTask;
import quaveria.task.ParseContentTask;
import app.card.AppUtils;
import app.card.DialogHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the listener for certificate display, file download and task completion, so dialogs
 * and background tasks can call back into this activity.
 */
public class SkillSightActivityFragment extends FragmentActivity
        implements OnDownloadFile, OnShowCertificates, OnTaskCompleted {

    private Spinner providerSpinner;
    private Spinner categorySpinner;
    private Spinner groupSpinner;
    ListView allQualificationsView;
    ListView worklistView;
    Button trainingButton;
    Button loadMoreButton;
    LinearLayout allQualificationsSection;
    LinearLayout incorporatedSection;

    private ProgressDialog progressDialog;
    private CertificatesDialog certificatesDialog;

    ParseContentTask loadDataTask;
    private DownloadFileTask downloadTask;

    private ArrayList<String> providers;
    private ArrayList<String> categories;
    private ArrayList<String> groups;

    private String content;
    private String appletName;
    /**
     * Together with the network state, these two flags decide whether Load More is enabled.
     */
    private boolean fromCardRead;
    private boolean offlineRead;

    private ArrayList<TrainingItem> trainingItems;
    private ArrayList<WorklistItem> worklistItems;

    /**
     * Looked up from the card database in onCreate. It is null if that lookup fails, and then Load
     * More does nothing.
     */
    String cardNumber;

    private long cardId;
    private CardDatabase cardDatabase;
    /**
     * Created on the first successful Load More, then opened and closed around each write.
     */
    private AppSettings cardRecordStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ntd);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            this.fromCardRead = extras.getBoolean("fromCardRead");
            this.offlineRead = extras.getBoolean("offlineRead");
            this.content = extras.getString("content");
            // A parse failure leaves providers null, which skips populateSpinners further down.
            loadContent(content);
            this.appletName = extras.getString("appletname");
            this.cardId = extras.getLong("cardID");
            // Any failure to read the card, including getCard giving no record, leaves cardNumber
            // null. The database is closed either way.
            try {
                this.cardDatabase = new CardDatabase(this);
                cardDatabase.open();
                CardDetails cardDetails = this.cardDatabase.getCard(cardId);
                this.cardNumber = cardDetails.cardNumber;
            }
            catch(Exception ex) {
                this.cardNumber = null;
            }
            finally {
                if (cardDatabase != null) {
                    cardDatabase.close();
                }
            }

        }

        allQualificationsSection = (LinearLayout) findViewById(R.id.ntdcategorysection);
        incorporatedSection = (LinearLayout) findViewById(R.id.ntdincorporated);
        providerSpinner = (Spinner) findViewById(R.id.spinnerProvider);
        categorySpinner = (Spinner) findViewById(R.id.spinnerCategory);
        groupSpinner = (Spinner) findViewById(R.id.spinnerGroup);
        incorporatedCheckBox = (CheckBox) findViewById(R.id.checkBoxIncorporated);
        allQualificationsView = (ListView)findViewById(R.id.ntdlist);
        registerForContextMenu(allQualificationsView);

        worklistView = (ListView)findViewById(R.id.ntdWorklist);
        worklistView.setVisibility(View.GONE);

        loadMoreButton = (Button) findViewById(R.id.btnLoadMore);
        trainingButton = (Button) findViewById(R.id.btnTraining);
        trainingButton.setTextColor(getResources().getColor(R.color.linkblue));

        // With the "No Data Available" content, or content that could not be parsed, the spinners
        // are never filled; onStop checks for that before saving selections.
        if (!content.equals("No Data Available") && providers != null) {
            populateSpinners();
        }

        // The worklist has no filter section, so the spinners and the incorporated check box are
        // hidden together with the qualifications list.
        trainingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // switch between the qualifications list and the worklist
                if (worklistView.getVisibility() == View.GONE) {
                    worklistView.setVisibility(View.VISIBLE);
                    allQualificationsView.setVisibility(View.GONE);
                    allQualificationsSection.setVisibility(View.GONE);
                    incorporatedSection.setVisibility(View.GONE);
                }
                else {
                    worklistView.setVisibility(View.GONE);
                    allQualificationsView.setVisibility(View.VISIBLE);
                    allQualificationsSection.setVisibility(View.VISIBLE);
                    incorporatedSection.setVisibility(View.VISIBLE);
                }
            }
        });
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A connecting network counts as online. With no active network, getActiveNetworkInfo
        // gives null and the device counts as offline.
        boolean isOnline = ((netInfo != null && netInfo.isConnectedOrConnecting()) ? true : false);

        // Load More needs a live card read that is not an offline read, plus a network. If any of
        // these is missing, the button stays disabled while this screen is open.
        if(!isOnline || !fromCardRead || offlineRead) {
            loadMoreButton.setEnabled(false);
        }

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled before the task starts, so a second tap cannot start
                // another load. The button stays disabled after the load completes.
                if (cardNumber != null)
                {
                    loadMoreButton.setEnabled(false);
                    showProgress(true, "Loading Additional Data", 30);
                    loadDataTask = new ParseContentTask(SkillSightActivityFragment.this,
                            AppMain.webServiceUrl,
                            cardNumber,
                            AppMain.webServiceKey);
                    // onTaskCompleted reads this task's error and result fields when the load
                    // completes.
                    loadDataTask.execute("");
                }
            }
        });
    }

    @Override
    public void ShowCertificates(ArrayList<Certificate> aCertificates)  {
        FragmentManager fm = getSupportFragmentManager();
        certificatesDialog = new CertificatesDialog();
        certificatesDialog.certificates = aCertificates;
        certificatesDialog.downloadListener = this;
        certificatesDialog.show(fm, "dialog");
    }

    /**
     * Each list is sorted first and "All" is then inserted at index 0, so it always comes first.
     * For example, providers ["B", "A"] become ["All", "A", "B"]. On a parse error this returns
     * false, and the lists keep their earlier values (null before the first content).
     */
    private boolean loadContent(String aContent) {
        ContentParser parser = new ContentParser();
        try {
            // The content is encoded as UTF-8 bytes for the parser. An unsupported encoding raises
            // an IOException and lands in the catch below.
            parser.parse(new ByteArrayInputStream(aContent.getBytes("UTF-8")));
            this.providers = parser.getProviders();
            Collections.sort(this.providers);
            this.providers.add(0, "All");
            this.categories = parser.getCategories();
            Collections.sort(this.categories);
            this.categories.add(0, "All");
            this.groups = parser.getGroups();
            Collections.sort(this.groups);
            this.groups.add(0, "All");
            this.trainingItems = parser.getTrainingItems();
            this.worklistItems = parser.getWorklistItems();
            return true;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Binds each spinner to its list, with every spinner calling applyFilters on selection, then
     * restores the last saved choices by value. Restoring by value lets a saved choice survive new
     * content that reorders the lists.
     */
    private void populateSpinners() {
        // create adapter giving it list of all items
        ArrayAdapter<String> adapter;
        int categoryIndex = 0, providerIndex = 0, groupIndex = 0;
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                categories);
        categorySpinner.setAdapter(adapter);
        categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2,
                                       long arg3) {
                applyFilters();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                applyFilters();
            }
        });
        ArrayAdapter<String> adapterProvider = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                providers);
        providerSpinner.setAdapter(adapterProvider);
        providerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2,
                                       long arg3) {
                applyFilters();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                applyFilters();
            }
        });
        ArrayAdapter<String> adapterGroup = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                groups);
        groupSpinner.setAdapter(adapterGroup);
        groupSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2,
                                       long arg3) {
                applyFilters();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                applyFilters();
            }
        });
        // get last values chosen and set them to load from preferences
        String lastCategory = Preferences.getLastCategory(this);
        String lastProvider = Preferences.getLastProvider(this);
        String lastGroup = Preferences.getLastGroup(this);
        providerIndex = adapterProvider.getPosition(lastProvider);
        categoryIndex = adapter.getPosition(lastCategory);
        groupIndex = adapterGroup.getPosition(lastGroup);
        // Example: a saved provider that the new content lacks gives position -1, so the spinner
        // falls back to index 0, which loadContent made "All".
        if(categoryIndex == -1) {
            categoryIndex = 0;
        }
        if(providerIndex == -1) {
            providerIndex = 0;
        }
        if(groupIndex == -1) {
            groupIndex = 0;
        }
        categorySpinner.setSelection(categoryIndex);
        providerSpinner.setSelection(providerIndex);
        groupSpinner.setSelection(groupIndex);
    }

    /**
     * Assigned in onCreate; applyFilters reads its state on every call.
     */
    private CheckBox incorporatedCheckBox;

    /**
     * A null provider selection means the spinners were never filled. applyFilters would then have
     * nothing to read.
     */
    public void onIncorporatedClicked(View v) {
        // the spinners are only filled when there is data to show
        if (providerSpinner.getSelectedItem() != null) {
            applyFilters();
        }
    }

    /**
     * Rebuilds both lists from scratch on every call. A training item passes when each spinner
     * value equals its field or is "All". With the incorporated box ticked, the item must also be
     * incorporated. Worklist items are filtered by provider only. Example: provider "All",
     * category "C1" and the box ticked keep only incorporated C1 items from any provider. All
     * three spinners need a selection and the item lists must be loaded.
     */
    final void applyFilters() {
        String providerFilter = providerSpinner.getSelectedItem().toString();
        String categoryFilter = categorySpinner.getSelectedItem().toString();
        String groupFilter = groupSpinner.getSelectedItem().toString();
        ArrayList<TrainingItem> filteredTrainingItems = new ArrayList<>();

        for (TrainingItem trainingItem : trainingItems) {
            // && binds tighter than ||, so the last clause reads (ticked && incorporated) ||
            // !ticked.
            if (
                    (groupFilter.equals(trainingItem.group) || groupFilter.equals("All"))
                            &&
                            (
                                    categoryFilter.equals(trainingItem.category)
                                            || categoryFilter.equals("All")
                            )
                            &&
                            (
                                    providerFilter.equals(trainingItem.provider)
                                            || providerFilter.equals("All")
                            )
                            &&
                            (
                                    incorporatedCheckBox.isChecked()
                                            && trainingItem.incorporated
                                            || !incorporatedCheckBox.isChecked()
                            )
                    )
                filteredTrainingItems.add(trainingItem);
        }
        // The worklist ignores the category, group and incorporated filters, so switching views
        // shows every item for the chosen provider.
        ArrayList<WorklistItem> filteredWorklistItems = new ArrayList<>();
        for(WorklistItem worklistItem : worklistItems) {
            if((providerFilter.equals(worklistItem.provider) || providerFilter.equals("All")))
                filteredWorklistItems.add(worklistItem);
        }
        AppletListAdapter adapter = new AppletListAdapter(this, filteredTrainingItems);
        allQualificationsView.setAdapter(adapter);
        WorklistAdapter wadapter = new WorklistAdapter(getBaseContext(), filteredWorklistItems);
        worklistView.setAdapter(wadapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the spinners are only filled when there is data to show
        if (providerSpinner.getSelectedItem() == null
                || categorySpinner.getSelectedItem() == null
                || groupSpinner.getSelectedItem() == null) {
            return;
        }
        // Stored as text, so populateSpinners can find the choices again by value even when new
        // content changes the list order.
        String providerFilter = providerSpinner.getSelectedItem().toString();
        String categoryFilter = categorySpinner.getSelectedItem().toString();
        String groupFilter = groupSpinner.getSelectedItem().toString();
        Preferences.setLastProvider(this, providerFilter);
        Preferences.setLastCategory(this, categoryFilter);
        Preferences.setLastGroup(this, groupFilter);
    }

    /**
     * A dialog already showing is reused: only its message and progress change. Otherwise a new
     * centred spinner dialog is built. With show false, the last dialog, if any, is dismissed.
     */
    final void showProgress(final boolean show, String value, int progress) {

        if (show) {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(value);
                progressDialog.setProgress(progress);
                progressDialog.setSecondaryProgress(progress);
            }
            else {

                progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(value);
                progressDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

                progressDialog.show();
            }
        }
        else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }


    @Override
    public void DownloadFile(String url, String filename) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this,  "You need to grant the storage permission for this app if you want to view attachments" , Toast.LENGTH_LONG).show();
            return;
        }

        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this,  "This device is offline - unable to download attachment" , Toast.LENGTH_LONG).show();
            return;
        }


        showProgress(true, "Downloading...\n\n" + filename + "...", 10);

        downloadTask = new DownloadFileTask(this,
                AppMain.webServiceUrl,
                url,
                filename,
                AppMain.webServiceKey);

        downloadTask.execute("");
    }

    /**
     * A dark, non-cancelable alert whose single OK button only closes it.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alertbox .setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton ("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
        alertbox .show();
    }

    @Override
    public void onTaskCompleted(String taskName) {

        if (taskName.equals("DownloadCertificateTask"))
        {
            if (downloadTask.error == null) {
                Certificate certificate = downloadTask.certificate;
                new CertificateSaver(this);
                File mypath1 = CertificateSaver.saveFile(certificate.fileName, certificate.fileData);
                showProgress(false, "", 0);

                // A null path means the save failed; the message points to a full card as the
                // likely cause.
                if (mypath1 != null) {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(mypath1);
                    intent.setDataAndType(uri, certificate.mimeType);
                    startActivity(intent);
                }
                else {
                    showErrorDialog("Error", "Problem saving file - check SD card is not full");
                }
            }
            else {
                showProgress(false, "", 0);
                showErrorDialog("File Problem", "There was a problem downloading the file. Please try again later.");
            }
        }

        if (taskName.equals("NTDLoadDataTask")) {
            if(loadDataTask.error == null)   {
                // Each "Expires" in the new content becomes "Expiry" before the content is parsed
                // and stored, so the stored copy holds the replaced text. A null result skips the
                // update.
                String result = loadDataTask.result == null ? null : loadDataTask.result.replace("Expires", "Expiry");

                // If parsing fails, nothing is refreshed or stored, and the old data stays on
                // screen.
                if (result != null && loadContent(result)) {
                    populateSpinners();
                    applyFilters();

                    if (cardRecordStore == null) {
                        cardRecordStore = new AppSettings(this);
                    }

                    // Stores the new content under this card id and applet name.
                    cardRecordStore.open();
                    cardRecordStore.updateAppletContent(cardId, appletName, result);
                    cardRecordStore.close();
                }
            }

            // Dismisses the dialog whether or not the load succeeded; a failed load shows no
            // error.
            showProgress(false, "Loading Additional Data", 100);
        }
    }

    /**
     * Shows a fixed message about where this screen's data comes from.
     */
    public void onClickInfoSkillSight(View view) {

        DialogHelper.showMessage(this, "SkillSight", "This screen shows the smartcard you have read contains data from www.skillsight.co.uk\n\nThe qualifications shown on this screen have been entered into SkillSight by one or more of the cardholder's employers.");
    }


}
