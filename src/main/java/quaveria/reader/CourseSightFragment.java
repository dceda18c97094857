/*
 * Fragment that lists a card's CourseSight qualifications and lets the user open their certificate
 * files. onCreateView reads the card's "coursesight" JSON from the local card database and turns
 * each outcome into CertificateRecord rows, sorted newest first, for CourseSightAdapter.
 * ShowCertificates opens a file dialog that gets this fragment as its download listener.
 * DownloadFile starts a DownloadCertificateTask, which reports back to onTaskCompleted to save and
 * open the file or show an alert. showProgress manages one shared progress dialog across these
 * steps.
 */
package quaveria.reader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import adapters.CourseSightAdapter;
import app.util.AndroidUtils;
import quaveria.enums.enumCardReadMethod;
import quaveria.global.AppMain;
import quaveria.interfaces.IDisplayCard;
import quaveria.interfaces.IOnDownloadFile;
import quaveria.interfaces.OnShowCSCertificates;
import quaveria.interfaces.OnTaskCompleted;
import quaveria.model.coursesight.Certificate;
import quaveria.model.coursesight.Course;
import quaveria.model.coursesight.CourseSightInfo;
import quaveria.model.coursesight.Outcome;
import quaveria.model.coursesight.Qualification;
import com.google.gson.Gson;
import app.smartcard.CertificateRecord;
import swipe.CardSession;
import swipe.SwipeRecord;
import app.cards.DownloadCertificateTask;
import app.card.AppUtils;
import app.card.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CourseSightFragment extends Fragment implements OnTaskCompleted, OnShowCSCertificates, IOnDownloadFile{
	
	/**
	 * The single dialog reused by showProgress; null until it is first shown.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The latest download. onTaskCompleted reads its error and certificate, so it must stay
	 * assigned until that callback runs.
	 */
	private DownloadCertificateTask downloadTask;
	
	/**
	 * Row id from the "cardID" extra, used as the database key for the coursesight field.
	 */
	private long cardId;
	private String courseSightJson;
	
	private CardSession cardDatabase;
	
	private SwipeRecord currentCard;
	private boolean fromHistory;
	private boolean fromSearchResults;
    
	/**
	 * Rows for the list. They stay null when there are no extras or no stored JSON, and the
	 * adapter is then given null.
	 */
	private ArrayList<CertificateRecord> outcomeItems;
	private ListView qualsListView;


    /**
     * Replaced by a fresh dialog on every ShowCertificates call.
     */
    private CertificatesDialogFragment2 certificatesDialog;
	
	public CourseSightFragment() {
		
	}

	/**
	 * Reached through ClickDispatcher kind 1. QR-code reads reopen DashboardActivity in QR-scan
	 * mode and NFC reads open TapNGoActivity. Other read methods start nothing, and the host
	 * activity is finished in every case.
	 */
	public static void handleReadAnotherCard(CourseSightFragment fragment, View view) {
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
	
	public void onStop() {
	    super.onStop();
	}
	
	/**
	 * On Create View
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{				
		View rootView = inflater.inflate(R.layout.tab_coursesight, container, false);
		
		// Get data from parent
		Bundle extras = this.getActivity().getIntent().getExtras();
		// The session is created even without extras, but it is only opened when a card id is
		// available.
		this.cardDatabase = new CardSession(getActivity());
		// Get card data id from extras
		if (extras != null) {
			
			// Get card data
			this.cardId = extras.getLong("cardID");
			extras.getBoolean("fromCardRead");
			extras.getBoolean("offlineRead");
			extras.getString("appletname");
			extras.getString("schemename");
			
			// Get course sight data from db
			this.cardDatabase.open();
			this.courseSightJson = this.cardDatabase.getCardField(this.cardId, "coursesight");
			this.cardDatabase.close();
			
			// The host activity must implement IDisplayCard; the printedDate read further down
			// relies on it too.
			IDisplayCard dc = (IDisplayCard)this.getActivity();
			this.currentCard = dc.getCurrentCard();
			this.fromHistory = extras.getBoolean("EXTRA_CARD_FROM_HISTORY", false);
            this.fromSearchResults = extras.getBoolean("EXTRA_CARD_FROM_SEARCHRESULTS", false);
			
            LinearLayout readAnotherCard = (LinearLayout) rootView.findViewById(R.id.llReadAnotherCard);
            LinearLayout addToList = (LinearLayout) rootView.findViewById(R.id.llAddToList);
			
            // From search results, only add-to-list is shown, and ClickDispatcher kind 0 saves the
            // card. From history, neither button is shown. Otherwise only read-another is shown,
            // wired to kind 1.
            if(this.fromSearchResults){
    			addToList.setVisibility(View.VISIBLE);
                readAnotherCard.setVisibility(View.GONE);

                // set the 'add to list' button click listener
                Button btnAdd = (Button)rootView.findViewById(R.id.btnAddToList);
                btnAdd.setOnClickListener(new ClickDispatcher(this, 0));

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
    			Button btnRead = (Button)rootView.findViewById(R.id.btnReadAnotherCard);
    			btnRead.setOnClickListener(new ClickDispatcher(this,1));
    		}
    			
                
            // Get CARD data from Json to display
			String jsonData = courseSightJson;
	
			// Null JSON means the card has no CourseSight data, so no rows are built.
			if(jsonData!=null){

				// Date formatter
				String pattern = "yyyy-MM-dd'T'HH:mm:ss";
				// The pattern has no time zone, so dates are read in the device's default zone. A
				// string it cannot read throws ParseException.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
				try {
					
					Gson jsonMapper = new Gson();
					CourseSightInfo ci = null;   
					
					// A Gson failure is swallowed and leaves ci null. The getOutcomes call then
					// throws into the outer catch, leaving outcomeItems empty.
					try { 
						ci = jsonMapper.fromJson(jsonData, CourseSightInfo.class);
					} catch (Exception ex) {}					
						
					outcomeItems = new ArrayList<CertificateRecord>();
					List<Outcome> outcomes = ci.getOutcomes();
					
					for(Outcome o: outcomes) {
						Course c = o.getCourse();
												
						// Do we have qualifications?
						if (o.getQualifications() != null && o.getQualifications().size() > 0) {							
							List<Qualification> qualifications = o.getQualifications();
							
							for(Qualification q: qualifications) {
								CertificateRecord cert = new CertificateRecord();
								cert.name = q.getName();
								
								if (q.getActiveFromDate() != null) {
									cert.issueDate = simpleDateFormat.parse(q.getActiveFromDate());
								}
								
								if (q.getActiveToDate() != null) {
									cert.expiryDate = simpleDateFormat.parse(q.getActiveToDate());
								}
								
								cert.number = c.getApprovedBy();
	
								if (c.getTrainingProvider() != null) {
									cert.type = c.getTrainingProvider().getName();
								}						
								
								// set files (certificates)
								if (o.getCertificates() != null) {
									for(Certificate fd: o.getCertificates()) {
										// Each certificate is rebuilt as a new object from its
										// four fields rather than shared.
										cert.certificates.add(new Certificate(fd.getFilename(), fd.getFilesize(), fd.getFileUrl(), fd.getContentType()));
									}
								}
										
								outcomeItems.add(cert);						
							}							
						}
						else
						{
							CertificateRecord cert = new CertificateRecord();
							cert.name = c.getTitle();

							cert.number = c.getApprovedBy();		
							if (o.getCourseOutcome().getDateCompleted() != null) {
								cert.issueDate = simpleDateFormat.parse(o.getCourseOutcome().getDateCompleted());
							}						
							
							if (c.getTrainingProvider() != null) {
								cert.type = c.getTrainingProvider().getName();
							}							
							
							// set files (certificates)
							if (o.getCertificates() != null) {
								for(Certificate fd: o.getCertificates()) {
									cert.certificates.add(new Certificate(fd.getFilename(), fd.getFilesize(), fd.getFileUrl(), fd.getContentType()));
								}
							}
													
							outcomeItems.add(cert);							
						}
					}		
					
					// Newest issue date first, and equal dates ordered by name.
					Collections.sort(outcomeItems, new QualificationDateComparator(this));
				
			 } catch (Exception e) {
				e.printStackTrace();
			 }	
			}
		}
		
		String cardNumber = ((IDisplayCard)getActivity()).getCurrentCard().printedDate;
		
	    // Set the list view
		this.qualsListView = (ListView) rootView.findViewById(R.id.qualslist);
		
		// Registers this fragment to build the list's context menu.
		qualsListView.setOnCreateContextMenuListener(this);
	    // The adapter also receives this fragment, which implements OnShowCSCertificates.
	    CourseSightAdapter adapter = new CourseSightAdapter(getActivity(), R.layout.coursesight_listitem, outcomeItems, this);
		this.qualsListView.setAdapter(adapter);

		
		return rootView;
	}

	
	

	
	
	
	@Override
	public void ShowCertificates(ArrayList<Certificate> files) {
		
		FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();

		// Fields are set before show, so the dialog has its files, context and download listener
		// when it appears.
		this.certificatesDialog = new CertificatesDialogFragment2();
		
		this.certificatesDialog.certificates = files;
		this.certificatesDialog.context = getActivity();
		this.certificatesDialog.downloadListener = this;
		
		//show dialog
		certificatesDialog.show(fragmentManager, "dialog");	
		
	}

	
	@Override
	public void DownloadFile(String href, String ext, String filename) {
		// Handle permission and offline errors
		if (AndroidUtils.checkAppOpPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
		{
			Toast.makeText(this.getActivity(), this.getResources().getString(R.string.you_need_to_grant_storage), Toast.LENGTH_LONG).show();
		}
		else
		if(!AppUtils.isNetworkConnected(this.getActivity()))
		{
			Toast.makeText(this.getActivity(), this.getResources().getString(R.string.device_offline_attachment), Toast.LENGTH_LONG).show();
		}
		else
		{
			// Busy download certificate: show progress
			this.showProgress(true, this.getResources().getString(R.string.downloading) + "...\n\n" + ext + "...", 10);
			
			// download
			downloadTask = new DownloadCertificateTask(this.getActivity(), href, ext, AppMain.environment, filename, this);
		    // The outcome comes back through onTaskCompleted with the "DownloadCSCertificateTask"
		    // name.
		    downloadTask.execute("");
		}
	}
	
	/**
	 * A dialog is created only when none is visible. While one shows, later calls just update its
	 * message and progress, so repeated calls never stack dialogs. Hiding dismisses the current
	 * dialog if one was ever made.
	 */
	public void showProgress(boolean show, String message, int progress)
	{
		if(show == true)
		{
			if (progressDialog == null || !progressDialog.isShowing())
			{
				 progressDialog = new ProgressDialog(this.getActivity(), 4);			 

			     progressDialog.setProgressStyle(0);
			     progressDialog.setMessage(message);
			     
			     //text at center
		         Window window = progressDialog.getWindow();
		         // Centres the dialog vertically in its window.
		         window.setGravity(Gravity.CENTER_VERTICAL);
			     
			     progressDialog.show();
			}
			else
			{
				progressDialog.setMessage(message);
	            progressDialog.setProgress(progress);
	            progressDialog.setSecondaryProgress(progress);
			}
		}
		else
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
	}
	
	
	
	/**
	 * OnTaskCompleted - Task completed
	 */
	@Override
	public void onTaskCompleted(String task)
	{
		// It's possible the user moved to a different screen (which causes the fragment to lose its activity)
		if(!AppUtils.isActivityAlive(this.getActivity()))
		{
			// Returning here avoids touching resources and dialogs when the fragment has no live
			// activity.
			return;
		}
		
		// downloadTask completed
		if (task.equals("DownloadCSCertificateTask"))
		{
			// Success needs a task that exists, has no error and holds a certificate. Anything
			// else, including a missing task, goes to the alert branch. Task names other than
			// "DownloadCSCertificateTask" are ignored.
			if(downloadTask != null && downloadTask.error == null && downloadTask.certificate != null)
			{
	            // Save certificate and open it
	            showProgress(false, "", 0);
                
	            // The downloaded bytes are saved under the certificate's filename and opened
	            // according to its content type.
	            FileUtils.saveAndOpenFile(this.getContext(), downloadTask.certificate.getFileData(), downloadTask.certificate.getContentType(), downloadTask.certificate.getFilename()); 
			}
            else
            {            	
            	this.showProgress(false, "", 0);
            	 
            	String t = this.getResources().getString(R.string.file_problem);
                String m = this.getResources().getString(R.string.file_problem_info);
                
                // The alert is not cancelable, so only the OK button, which cancels the dialog,
                // closes it.
                AlertDialog.Builder al = new AlertDialog.Builder(this.getActivity(), R.style.GoCardaDialogTheme);
                al.setMessage(m).setTitle(t).setCancelable(false).setPositiveButton(this.getResources().getString(R.string.ok), new CancelDialogClickListener(this));
                al.show();
            }
		}		
	}
}
