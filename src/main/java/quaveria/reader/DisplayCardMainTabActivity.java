/*
 * Shows one stored card in swipeable tabs and lets the user download its file attachments.
 * onCreate reads the card id from the launching intent, loads the card record, checks whether two
 * optional media ids are linked to the card, and builds the tab adapter from those results. An
 * attachment click either downloads one file directly or opens a chooser dialog that calls back
 * into downloadFile. A download runs the web service call on an IO thread and handles the result
 * on the main thread, while a progress dialog is shown. When write permission is missing, the
 * requested file is parked in two fields and replayed once permission is granted.
 */
package quaveria.reader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import quaveria.http.FileDownloadResponse;
import quaveria.http.WebServiceManager;
import quaveria.interfaces.ICardDataFileAttachmentHandler;
import quaveria.interfaces.IDisplayCard;
import quaveria.interfaces.IDownloadFile;

import app.smartcard.DownloadFile;
import app.errors.ErrorReporter;
import swipe.CardSession;
import swipe.SwipeDatabase;
import swipe.SwipeRecord;
import ui.qualifications.CardPagerAdapter;
import app.card.DialogHelper;
import app.card.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class DisplayCardMainTabActivity extends AppCompatActivity implements ICardDataFileAttachmentHandler, IDisplayCard
{
    /**
     * Loaded in onCreate from the intent's "cardID" extra; later read by the tab fragments through
     * getCurrentCard and by the download call for its scheme id.
     */
    private SwipeRecord currentCard;
    ProgressDialog progressDialog;

    private CardPagerAdapter tabAdapter;
    /**
     * Holds the multi-file chooser so downloadFile can dismiss it once a file has been picked.
     */
    private CertificatesDialogFragment attachmentDialog;

    /**
     * Holds the file id (not a URL) and name of a download held back by a permission request;
     * replayed from onRequestPermissionsResult with request code 1.
     */
    private String pendingFileUrl;
    private String pendingFileName;

    /**
     * Both flags are set in onCreate before the tab adapter is built and decide which optional
     * tabs it gets.
     */
    boolean citbPresent = false;
    boolean courseSightPresent = false;

    private static String[] storagePermissions =
    {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Set only when the intent has extras; saveCurrentCard uses it to find the record to update.
     */
    private long cardId;
    /**
     * Position of the visible tab, kept by setSelectedTab and used to pick the info text in the
     * options menu.
     */
    private int selectedTab = 0;

    /**
     * Holds every download subscription so onDestroy can drop them and no result arrives at a
     * destroyed activity.
     */
    private final CompositeDisposable downloadDisposables = new CompositeDisposable();

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate...");

        setContentView(R.layout.activity_display_card_main_tab);

        // Both checks run before cardId is set, so isCourseSightPresent reads the id from the
        // intent itself.
        courseSightPresent = isCourseSightPresent("coursesight");
        citbPresent = isCourseSightPresent("citb-ctr");

        Timber.d("Loading card data...");

        // The database is closed in the finally block even if getSwipe throws.
        SwipeDatabase db = null;
        try
        {
            db = new SwipeDatabase(this);
            db.open();

            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                cardId = extras.getLong("cardID");
                currentCard = db.getSwipe(cardId);
            }
        }
        finally
        {
            if (db != null)
                db.close();
        }

        Timber.d("Card data loaded.");
        Timber.d("Setting up tabs...");

        FragmentManager fragmentManager = getSupportFragmentManager();

        // True when qualifications plus tests count above zero; for example 0 qualifications and a
        // null tests array give 0 and no qualifications tab.
        boolean hasQualifications = (currentCard.qualifications != null ? currentCard.qualifications.size() : 0) + (currentCard.tests != null ? currentCard.tests.length : 0) > 0;

        tabAdapter = new CardPagerAdapter(fragmentManager, hasQualifications, citbPresent, courseSightPresent, this);

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(tabAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The listener is added before setupWithViewPager, so it sees the selections made while
        // the tabs are being linked.
        DisplayCardTabListener tabListener = new DisplayCardTabListener(this, viewPager);
        tabLayout.addOnTabSelectedListener(tabListener);
        tabLayout.setupWithViewPager(viewPager);

        Timber.d("Tab setup complete.");

        if (courseSightPresent)
        {
            // A result of 0 means PERMISSION_GRANTED; request code 743 is matched in
            // onRequestPermissionsResult, which only warns if it is refused.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 743);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        getMenuInflater().inflate(R.menu.tabinfomenu, m);
        return true;
    }

    /**
     * Returns true when the card session database has a media id stored for the card and the given
     * id. Any exception, including a missing intent extra or a database failure, is caught and
     * gives false.
     */
    private boolean isCourseSightPresent(String id)
    {
        Timber.d("Checking for CourseSight...");

        CardSession db = null;
        boolean csExists = false;
        String mediaIdFound = null;

        try
        {
            long cardId = getIntent().getExtras().getLong("cardID");

            db = new CardSession(this);
            db.open();

            mediaIdFound = db.getMediaId(cardId, id);

            db.close();

            if (mediaIdFound != null)
                csExists = true;
        }
        catch (Exception ex)
        {
            // A failed lookup is treated as the item not being present.
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }

        Timber.d("CourseSight check complete.");

        return csExists;
    }

    @Override
    public void onFileAttachmentsClicked(List<DownloadFile> files)
    {
        // A single file is downloaded at once; any other size, including an empty list, opens the
        // chooser dialog with the whole list.
        if (files != null)
        {
            if (files.size() == 1)
            {
                downloadFile(files.get(0).fileId, files.get(0).fileName);
            }
            else
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                attachmentDialog = new CertificatesDialogFragment();

                ArrayList<IDownloadFile> downloads = new ArrayList<>();
                downloads.addAll(files);

                attachmentDialog.certificates = downloads;
                attachmentDialog.context = this;
                attachmentDialog.show(fragmentManager, "dialog");
            }
        }
        else
        {
            DialogHelper.showToast(this, getString(R.string.msg_noattachments), true);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void downloadFile(final String fileId, final String fileName)
    {
        // Runs both on a direct call and on a pick from the chooser, so the chooser never stays
        // open behind the progress dialog.
        if (attachmentDialog != null)
            attachmentDialog.dismiss();

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
        {
            // Request code 1 sends the result to the case that calls this method again with the
            // saved id and name.
            androidx.core.app.ActivityCompat.requestPermissions(this, storagePermissions, 1);

            pendingFileUrl = fileId;
            pendingFileName = fileName;
        }
        else
        {
            String messageString = getString(R.string.msg_download_attachment);

            progressDialog = new ProgressDialog(this);
            // TextUtils.isEmpty(null) is true, so the title is always "Please Wait..".
            progressDialog.setTitle(TextUtils.isEmpty(null) ? "Please Wait.." : null);
            progressDialog.setMessage(messageString);
            progressDialog.show();

            Callable<FileDownloadResponse> fileDownloadCallable = () -> WebServiceManager.fileDownloadItemAttachmentSync(
                    getApplicationContext(), currentCard.msSchemeId, fileId, fileName);

            // The blocking web call runs on an IO thread, and the result is handled on the main
            // thread, where the progress dialog and toasts can be touched.
            Single<FileDownloadResponse> fileDownloadResponseObs = Single.fromCallable(fileDownloadCallable).subscribeOn(Schedulers.io());
            Single<FileDownloadResponse> observedResponseObs = fileDownloadResponseObs.observeOn(AndroidSchedulers.mainThread());

            downloadDisposables.add(observedResponseObs.subscribe(
                    response -> onFileDownloadResponse(DisplayCardMainTabActivity.this, response),
                    e -> onFileDownloadError(DisplayCardMainTabActivity.this, e)
            ));
        }
    }

    @Override
    public SwipeRecord getCurrentCard()
    {
        return currentCard;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.tabInfo:
                // Only the fragment's type is checked, to choose which help dialog to show; a tab
                // of any other type shows nothing but still consumes the menu item.
                Fragment fragment = tabAdapter.getItem(selectedTab);

                if (fragment instanceof DisplayCardFragment)
                {
                    DialogHelper.showMessage(this,
                            getResources().getString(R.string.show_card_info_title),
                            getResources().getString(R.string.show_card_info));
                }
                else if (fragment instanceof CardQualificationsFragment)
                {
                    DialogHelper.showMessage(this,
                            getResources().getString(R.string.show_qualifications_info_title),
                            getResources().getString(R.string.show_qualifications_info));
                }
                else if (fragment instanceof CitbCoursesFragment)
                {
                    DialogHelper.showCitbDialog(this);
                }
                else if (fragment instanceof CourseSightFragment)
                {
                    DialogHelper.showCoursesightDialog(this);
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grant array, as given when the request is cancelled, is treated as a
                // refusal and shows the permission toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    downloadFile(pendingFileUrl, pendingFileName);
                }
                else
                {
                    DialogHelper.showToast(this, getString(R.string.permission_download), false);
                }

                break;

            case 743: // CourseSight
                // Only an explicit refusal warns the user; an empty result array shows nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, getResources().getString(R.string.need_permission_view_attachments), Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * Writes an empty serial number for cardId. A database failure is only logged, and the
     * dashboard opens either way.
     */
    @Override
    public void saveCurrentCard()
    {
        Timber.d("saveCurrentCard...");

        SwipeDatabase db = null;

        try
        {
            db = new SwipeDatabase(this);
            db.open();
            db.updateSerialNo(cardId, "");
        }
        catch (Exception e)
        {
            Timber.e(e);
        }
        finally
        {
            if (db != null)
                db.close();
        }

        startActivity(new Intent(this, DashboardActivity.class));
    }

    @Override
    protected void onPause()
    {
        // Clears the progress dialog before the activity leaves the screen; a later result then
        // finds the field null and skips the dismiss.
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // clear disposes the pending downloads, so their callbacks never run on this destroyed
        // activity.
        downloadDisposables.clear();
        super.onDestroy();
    }

    /**
     * Closes the progress dialog, tells the user the download failed, and reports the cause
     * wrapped in a Throwable with a readable message.
     */
    public static void onFileDownloadError(DisplayCardMainTabActivity activity, Throwable t)
    {
        activity.dismissProgressDialog();

        DialogHelper.showToast(activity, activity.getString(R.string.msg_error_filedownload), false);

        ErrorReporter.report(new Throwable(activity.getString(R.string.msg_err_attachment_download), t));

        Timber.d("Exception downloading a file attachment.");
        t.printStackTrace();
    }

    /**
     * Records the position of the given tab so the info menu can look up that tab's fragment.
     */
    static void setSelectedTab(DisplayCardMainTabActivity activity, TabLayout.Tab tab)
    {
        activity.selectedTab = tab.getPosition();
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            // Setting the field to null makes further calls do nothing.
            progressDialog = null;
        }
    }

    public static void onFileDownloadResponse(DisplayCardMainTabActivity activity, FileDownloadResponse response)
    {
        // OFFLINE and all other non-success statuses close the dialog and show a toast; only
        // SUCCESS goes on to decode and open the file.
        switch (response.getHttpResponseStatus())
        {
            case OFFLINE:
                activity.dismissProgressDialog();

                DialogHelper.showToast(activity, activity.getString(R.string.msg_error_deviceoffline), false);
                break;

            case SUCCESS:
                try
                {
                    // The dialog is dismissed only after the file opens; if saving or opening throws,
                    // it stays up until onPause.
                    FileUtils.saveAndOpenFile(activity, Base64.decode(response.FileData, Base64.DEFAULT), response.ContentType, response.fileName);
                    activity.dismissProgressDialog();
                }
                catch (Exception e)
                {
                    // On failure the error is reported and a toast is shown, but the dialog is not
                    // closed here.
                    ErrorReporter.report(new Throwable("Unexpected exception opening a file viewer for a data file attachment download.", e));

                    DialogHelper.showToast(activity, activity.getString(R.string.msg_error_fileview), false);
                }

                break;

            default:
                activity.dismissProgressDialog();

                DialogHelper.showToast(activity, activity.getString(R.string.msg_error_filedownload), false);
                break;
        }
    }
}
