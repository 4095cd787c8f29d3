/*
 * Boots the theme editor. When a saved-session flag is set, it restores editor state from
 * preferences, then sets up billing callbacks and asks for storage permissions. It then checks the
 * app signature and either starts the expansion-file download or shows the loading screen.
 * Fragment swaps and other UI work requested while the activity is paused are queued in
 * pendingActions and replayed in onResumeFragments, so showFragment, resetToHome and the
 * permission callback can be called at any time. Pro and ads state lives in static
 * ThemeEditorPaths fields and the "AppData.isAdsDisabled" preference, and the same loop over
 * billingProcessor.e() recomputes it in several places; editor state is written to preferences in
 * onSaveInstanceState under the keys onCreate reads back.
 */
package com.torbera.flymethemeeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.vending.expansion.downloader.Constants;
import com.torbera.SevenZip.SevenZip;
import com.torbera.flymethemeeditor.Expansion.ExpansionConfig;
import com.torbera.flymethemeeditor.Expansion.MyDownloaderService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/*
 * Main activity: hosts the theme editor fragments, restores the saved
 * editor state, handles in-app billing, ads and the expansion download.
 */
public class MainActivity extends FragmentActivity {
	
	/*
	 * billing tools
	 */
	public com.a.a.a.a.c billingProcessor; 
	/**
	 * Product ids from billingProcessor.e(), re-read before every purchase check; when it is null,
	 * each check is skipped and the pro state stays as loaded.
	 */
	public List<String> purchasedProducts;
	
	
	/*
	 * this activity, used as context inside listeners
	 */
	FragmentActivity context;
	
	
	/*
	 * application context
	 */
    private Context appContext;
    
    
    /*
     * theme description
     */
    public static ThemeInfo description;
    
    
    /*
     * theme data
     */
    public static ThemeConfig2 themeData;
    
    /**
     * Banner built in initBannerAd; it stays null until then, which is why onProPurchased and
     * onProNotPurchased test it for null.
     */
    AdView adView;
	
	/**
	 * Built by initInterstitialAd; closing this ad pushes InterstitialFragment onto the back
	 * stack.
	 */
	public InterstitialAd interstitialAd;
	
	
	/**
	 * Built only by initPageInterstitialAd, and shown as soon as it finishes loading.
	 */
	private InterstitialAd pageInterstitialAd;
	
	
	/**
	 * Time in milliseconds of the last back press at the root; it starts at 0, so the first root
	 * press only shows the toast.
	 */
	private long lastBackPressTime;
	

	static Boolean initialized = true;


	/**
	 * Static so fragments can reach it through MainActivity.appState; each onCreate replaces it
	 * with a fresh instance before any restore.
	 */
	public static ThemeEditorPaths appState;
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		
		 // Stored before verifyAndDownload and the status bar colour need it.
		 appContext = getApplicationContext();
		 
		 // Defaults are created before the restore block, so if restoring throws partway, the
		 // fields not yet read keep these fresh objects.
		 appState = new ThemeEditorPaths ();
		 
		 description =  new ThemeInfo ();
		  
		context = this;
		 
		 
		// warn if the in-app billing service is unavailable
		if (!com.a.a.a.a.c.a(this)) {
			// Only a warning; setup continues whether or not billing is available.
			Toast.makeText(MainActivity.this,
					"In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16",
					Toast.LENGTH_LONG).show();
		}
		 
		 themeData = new ThemeConfig2 ();
		
		// Prefs must be initialized before any get or put; every call in this class uses the same
		// file name and mode.
		Prefs.initialize(getApplicationContext(), "flyme_theme_editor",Context.MODE_PRIVATE);
		

		// Written from appState.busy in onSaveInstanceState; true means an earlier session saved
		// state that can be restored below.
		appState.busy = Prefs.getBoolean("AppData.initilized", false);
		
		// Defaults to false when the key has never been written.
		ThemeEditorPaths.checked = Prefs.getBoolean("AppData.isAdsDisabled", false);

		if(appState.busy)
		{
		 try
		{

			
			// Each key here must match the one written in onSaveInstanceState exactly, including
			// the mixed "AppData." and "appData." prefixes; renaming one side silently drops that
			// value on restore.
			ThemeBuilder.previewList = Prefs.getList("General.themesPreviewList", "");
			
			appState.pendingFile = Prefs.getGson("AppData.themeFile", "",File.class);
			
			appState.themeName = Prefs.getString("AppData.outPutFileName", "");

			appState.outputDirectory = Prefs.getGson("AppData.outPutFolderPath", "",File.class);
			
	        appState.selectedThemeFile = Prefs.getGson("appData.selectedThemeDataDir", "",File.class);
            
			// Stored through Gson like the File fields, so it comes back as an Integer object.
			appState.uiVersion = Prefs.getGson("appData.uiVersion", "", Integer.class);

			appState.appDir = Prefs.getGson("appData.mainDir", "",File.class);

			appState.tempDir = Prefs.getGson("appData.tempDir", "",File.class);

			appState.themesDir = Prefs.getGson("appData.themesDataDir", "",File.class);

			appState.dataDir = Prefs.getGson("appData.selectedThemeTempDataDir", "",File.class);
			



			// Replaces the default description and theme data created above with the saved copies.
			description = Prefs.getGson("description", "", ThemeInfo.class);
			
			themeData = Prefs.getGson("themeData", "", ThemeConfig2.class);
			

		}
		catch (Exception ex)
		{
			// On any restore failure the whole preference file is wiped and only the ads-disabled
			// flag is written back, so the next launch starts with busy false.
			Prefs.clearPreferences();
			
            Prefs.putBoolean("AppData.isAdsDisabled", ThemeEditorPaths.vl_pro);
		}
		
		
        // Loaded only on the restore path, inside the busy branch.
        SevenZip.loadNativeLibrary ();

		
		}

		
	    Fabric.with(this, new Crashlytics());
		

		// The layout must be set before the findViewById calls below and in initBannerAd.
		setContentView(R.layout.activity_main);
		

		
        // The four callbacks: a(String, h) and a() can mark the app as pro, a(int, Throwable)
        // reports errors, and b() flips billingReady, which the Get Pro button checks.
        billingProcessor= new com.a.a.a.a.c(this, "", ArchiveHelper.archivePassword, new com.a.a.a.a.c.b() {
			
			@Override
			public void a(String productId, com.a.a.a.a.h details) {
				
				onProPurchased ();

			}
			
			@Override
			public void a(int errorCode, Throwable error) {
				// Codes outside 0 to 8 fall through to default, so the toast shows only the
				// "onBillingError: " prefix.
				String errorText = "";
				
				switch (errorCode) {
				
				case 0:
					errorText = "Success";
					break;
					
                case 1:
                	errorText = "User pressed back or canceled a dialog";
					break;
					
                case 2: 
                	errorText = "Network connection is down";
					break;
					
                case 3: 
                	errorText = "Billing API version is not supported for the type requested";
					break;
					
                case 4: 
                	errorText = "Requested product is not available for purchase";
					break;
					
                case 5: 
                	errorText = "Invalid arguments provided to the API. This error can also indicate that the application was " +
							  "not correctly signed or properly set up for In-app Billing in Google Play, " +
							  "or does not have the necessary permissions in its manifest";
					break;

				case 6: 
						errorText = "Fatal error during the API action";
						break;
						
				case 7: 
						errorText = "Failure to purchase since item is already owned";
						break;
						
				case 8: 
						errorText = "Failure to consume since item is not owned";
						break;	
					
				default:
					break;
	    
				}

				
	            Toast.makeText(context, "onBillingError: "+ errorText, Toast.LENGTH_LONG).show();

				
			}
			
			@Override
			public void b() {
				
				 // Until this runs, tapping Get Pro only shows a toast.
				 billingReady = true;

			}
			
			@Override
			public void a() {
				
				// Stops at the first id that matches the pro product, ignoring case, and calls
				// onProPurchased; only a miss on the last index calls onProNotPurchased. For
				// ["x"]: i=0 misses and is last, so it is not purchased. For ["x", pro]: i=0
				// misses and is not last, then i=1 matches. An empty list never enters the loop,
				// so neither method runs here.
				for (int i = 0 ; i < billingProcessor.e().size(); i++) {
					
					if (billingProcessor.e().get(i).equalsIgnoreCase("com.torbera.flymethemeeditor.getpro")) {
						
						 onProPurchased ();
						 
						 break;
				    }
					
					
					if (i == (billingProcessor.e().size() - 1) || billingProcessor.e().size() == 0) {
						
						
						 onProNotPurchased ();

						 
					 }
				}

				
			}
		});

        billingProcessor.c();
		
		// Looked up before the early return, so showFragment's visibility toggle also works after
		// the activity is recreated.
		fragmentView = (LinearLayout) findViewById(R.id.fragmentView);
		
		// On recreation the FragmentManager restores the fragments itself, so the status bar, the
		// permission flow and the purchase check run only on a fresh start.
		if (savedInstanceState != null) 
            return;
		
		

		
		// setStatusBarColor exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    Window window = getWindow();
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    window.setStatusBarColor(ContextCompat.getColor(appContext, R.color.colorAccent));
		}
		
		
		/*
		 * download expansion if needed or start loading ui
		 */
		PiracyChecker.enforceSignature(this);
		
		// Both storage permissions must already be granted to go straight to verification.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	       
			verifyAndDownload();
			
		}else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			
			 // Shown only when the system asks for a rationale for both permissions; OK requests
			 // both with code 0, and Cancel exits the process.
			 new AlertDialog.Builder(this)
		 	.setMessage(R.string.permissions_details)
		 	.setCancelable(false)
		 	.setPositiveButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
					
				}
				})
			.setNegativeButton(R.string.cancel, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					System.exit(0);
					
				}
				}).create().show();
			
		}else{
			// The grant or denial arrives in onRequestPermissionsResult, which continues into
			// verifyAndDownload.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}
		
		
		
		// Same loop as the billing callback, plus the size check below, so an empty list counts as
		// not purchased.
		purchasedProducts = billingProcessor.e();
		
		if (purchasedProducts != null) {
			
			for (int i = 0; i < purchasedProducts.size(); i++) {
				
				if (purchasedProducts.get(i).equalsIgnoreCase("com.torbera.flymethemeeditor.getpro")) {
					
					 onProPurchased ();

					 break;
					 
				 }
				
				if (i == (purchasedProducts.size() - 1) || purchasedProducts.size() == 0) {
					
					
					 onProNotPurchased ();

					 
				 }
			}
		
			
			
            if (purchasedProducts.size() == 0)	 onProNotPurchased ();

			
		}
		
		
	}
	

	/**
	 * Sets up the ads and Get Pro button first. It then ends the process if the signature check
	 * fails or its lookup throws, and finally starts the download or shows LoadingFragment.
	 */
	public void verifyAndDownload() {
		
		initBannerAd();


		// to verify app against piracy
		try {
			String expectedSinture = "";
			Signature[] signatures = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Only the first signing certificate is compared, lowercased on both sides.
			String signatureValue = signatures[0].toCharsString();
			if (!signatureValue.toLowerCase().equals(expectedSinture.toLowerCase())) {
				Process.killProcess(Process.myPid());
			}
		} catch (PackageManager.NameNotFoundException e) {
			Process.killProcess(Process.myPid());
		}
		
		if (!hasExpansionFiles(appContext)) {
			try {
				Intent launchIntent = getIntent();
				// The notification intent reopens this activity with the launch intent's action
				// and categories; CLEAR_TOP brings an existing instance forward instead of
				// stacking a new one.
				Intent intentToLaunchThisActivityFromNotification = new Intent(
						this, getClass());
				intentToLaunchThisActivityFromNotification.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);			
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}

				// build PendingIntent used to open this activity from
				// Notification
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						0, intentToLaunchThisActivityFromNotification,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// request to start expansion download
				int startResult = com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.startDownloadServiceIfRequired(
						this, pendingIntent, MyDownloaderService.class);
				// 0 is the downloader library's no-download-required result, in which case nothing
				// is shown from here.
				if (startResult != 0) {// request download
					showFragment(new ExpansionDownloadFragment(), false);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Only a missing own package is caught here; the download fragment is then not
				// shown.
				Log.e(Constants.TAG, "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
			
		} else {// expansion files are here, start loading fragment
			
			showFragment(new LoadingFragment(), false);

		}
	}
	

	/**
	 * Builds each file name from the main or patch flag and its version, then asks the downloader
	 * helper whether a file of exactly that size exists. The final true makes the helper delete a
	 * file whose size does not match, so a partial file reads as missing.
	 */
	public static boolean hasExpansionFiles(Context context) {
		// names of the main and patch expansion files
		String fileName = com.google.android.vending.expansion.downloader.Helpers.getExpansionAPKFileName(context,
				true, ExpansionConfig.mainVersion);
		String patchFileName = com.google.android.vending.expansion.downloader.Helpers.getExpansionAPKFileName(context,
				false, ExpansionConfig.patchVersion);
		
		// both the main and the patch expansion files are required
		return com.google.android.vending.expansion.downloader.Helpers.doesFileExist(context, fileName,
				ExpansionConfig.mainFileSize, true)
				&& com.google.android.vending.expansion.downloader.Helpers.doesFileExist(context,
						patchFileName, ExpansionConfig.patchFileSize, true);
	}
	
	
	
	/*
	 * clears the back stack and shows the theme list;
	 * deferred until the activity resumes when it is paused
	 */
	void resetToHome() {
		
		// While paused, the call is queued and replayed once the activity resumes.
		if (paused) {
			
			pendingActions.add(new Runnable() {
                public void run() {
                	resetToHome();
                }
			});

			
		} else {
			// popBackStack is asynchronous, so the count does not shrink during the loop; with 3
			// entries, 3 pops are queued.
			for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {

				getSupportFragmentManager().popBackStack();

			}

			// Added without the back stack, so ThemeFragment becomes the root and back at it
			// triggers the double-tap exit.
			showFragment(new ThemeFragment(), false);
		}
	}
	

	
	
	/**
	 * The toolbarTitle view must exist in activity_main.
	 */
	void setToolbarTitle(String title) {
		
		((TextView) findViewById(R.id.toolbarTitle)).setText(title);
	}
	
	
	
	/**
	 * Set in onCreate; showFragment's visibility toggle relies on it being set by then.
	 */
	LinearLayout fragmentView =null;
	/**
	 * Replaces whatever is in fragmentContainer and tags it with fragment.toString(); with
	 * addStack true, back returns to the previous fragment.
	 */
	void showFragment(final Fragment fragment, final boolean addStack) {
		
		if (paused) {
			
			/*
			 * fragment transactions are queued while paused to avoid state loss
			 */
			pendingActions.add(new Runnable() {
                public void run() {
                	showFragment(fragment, addStack);
                }
			});
			
		} else {

			// Any exception from the transaction is swallowed, leaving the current fragment in
			// place.
			try {
				if (addStack)
					getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragmentContainer, fragment, fragment.toString()).commit();
				else
					getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, fragment.toString()).commit();
				
				/*
				 * the fragment view is hidden while the loading fragment is shown
				 */
				
				runOnUiThread(new Runnable() {

					public void run() {
						
			             // Only the loading screen hides fragmentView; every other fragment makes
			             // it visible again.
			             if (fragment instanceof LoadingFragment) {
			            	 
			            	 fragmentView.setVisibility(View.GONE);
			            	 
			             }else {
			            	 
			            	 fragmentView.setVisibility(View.VISIBLE);
			            	 
			             }

					}
				});
			

				
			} catch (Exception e) { }
			
		}
		
	}
	

	

	@Override
	public  void onBackPressed() {
		
		
		// With entries on the back stack, back pops one; at the root, two presses within 2000 ms
		// are needed. Presses at 10000 and 11500 exit, since 12000 > 11500; a second press at
		// 12500 only shows the toast again and resets the time.
		if (getSupportFragmentManager().getBackStackEntryCount() != 0 ) {
		
		    super.onBackPressed();
		
		} else {
		
			if (this.lastBackPressTime + 2000L > System.currentTimeMillis()) {

				finish ();
	            
				// finish runs first, so its cache and temp cleanup happens before the process is
				// killed.
				Process.killProcess(Process.myPid());
				
				
			} else {

				this.lastBackPressTime = System.currentTimeMillis();
				
				Toast.makeText(getBaseContext(), R.string.tap_again_to_exit, Toast.LENGTH_SHORT).show();

			}
			
		}
		
	}
	
	
	@Override
	protected void onDestroy() {
		
		
		// The same cleanup as finish, for when the activity is destroyed without finish being
		// called.
		FileUtils.deleteRecursively(appState.resolveCacheDir (appContext ));

		FileUtils.deleteRecursively(appState.tempDir );

		super.onDestroy();
		
		
	}
	

	/**
	 * Set in onPause and cleared in onResumeFragments; showFragment, resetToHome and the
	 * permission callback read it to decide between running now and queueing.
	 */
	private boolean paused = false;
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Cleared before draining, so replayed actions run at once instead of queueing themselves
		// again.
		paused = false;
		while (!this.pendingActions.isEmpty())
		{
            // Actions run in FIFO order, and anything a replayed action adds to the queue is
            // drained in the same loop.
            this.pendingActions.poll().run();
		}
		
	}
	
	
	@Override
	protected void onPause() {
		
		paused = true;
		
		super.onPause();

	}
	
	
	
	
	/**
	 * FIFO queue of deferred UI work, filled while paused and emptied in onResumeFragments.
	 */
	private Queue<Runnable> pendingActions = new LinkedList<Runnable> ();

	

	@Override
	public void finish() {
		
		
		// Deletes the cache and temp folders whenever the activity finishes, including the
		// double-back exit.
		FileUtils.deleteRecursively(appState.resolveCacheDir (appContext ));

		FileUtils.deleteRecursively(appState.tempDir );
		

		super.finish();
	}
	
	
	   @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	        
	    	
			// Only the first result is checked, which is READ_EXTERNAL_STORAGE in both requests; a
			// denial or an empty result array kills the process.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
				if (paused) {

				    
					// Deferred so the fragment transaction inside verifyAndDownload does not run
					// while paused.
					pendingActions.add(new Runnable() {
		                public void run() {
		                	verifyAndDownload ();
		                }
					});
				
				}else {
					
					  verifyAndDownload ();
				}
				
              
			}else {
				
				Process.killProcess(Process.myPid());
			}

	    }
	   
	   
	   /**
	    * Adds a banner along the bottom of mainLayout and moves mainFrame above it. It also builds
	    * the interstitial and wires the Get Pro button, then loads the banner only when
	    * ThemeEditorPaths.vl_pro is false.
	    */
	   private void  initBannerAd() {
			
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.mainLayout);
			
			RelativeLayout.LayoutParams adLayoutParams = null;
			
			FrameLayout adLayout = (FrameLayout) findViewById(R.id.mainFrame);
			
			initInterstitialAd();

			// Full width and content height, pinned to the bottom of the parent.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			adView = new AdView(this);
			
			// A fixed id is needed so the ABOVE rule on mainFrame can point at the banner.
			adView.setId(R.id.adViewId);
			
			adView.setAdSize(AdSize.BANNER);
			
			adView.setBackgroundColor(Color.TRANSPARENT);
			
			char[] charSequence = {};
			
			adView.setAdUnitId(new String (charSequence) + "");
			
			adView.setLayoutParams(params);
			
			relativeLayout.addView(adView);
			
			// mainFrame's existing params are changed in place so its content ends above the
			// banner instead of under it.
			adLayoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();

            adLayoutParams.addRule(RelativeLayout.ABOVE, R.id.adViewId);
            
            adLayout.setLayoutParams(adLayoutParams);
			
			
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(final int errorCode) {
					
					super.onAdFailedToLoad(errorCode);
					
					// The connectivity and hosts checks run on a separate thread, and the dialog
					// is posted back with runOnUiThread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							/*
							 *  ad request failed. check whether the device has no internet connection
							 *  or the ad hosts are blocked
							 */
							if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {

								final boolean nslookup = PiracyChecker
										.hasInternetAccess();
								
								final boolean block =    PiracyChecker
										.hostsBlockAdmob();
								
								// The dialog appears when there is no internet or the ad hosts are
								// blocked. With internet the adblock message is used, otherwise
								// the internet message; the dialog cannot be cancelled, and OK
								// exits the process.
								if (!nslookup || block) {
									runOnUiThread(new Runnable() {
										

										@Override
										public void run() {
											 AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
											 
											 String alert;
											 
											 if (nslookup) alert = getResources().getString(R.string.adblock_error); else alert = getResources().getString(R.string.internet_error);
											 
	                                          builder.setMessage(alert).setCancelable(false).setPositiveButton(R.string.ok, new OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {

													System.exit(0);
													
												}

												});
	                                          builder.create().show();

										}
									});
								}
							}
						}
					}).start();

				}
			});
			
			
	            // The button lives in the layout; the field is read again in onProPurchased and
	            // onProNotPurchased.
	            this.getProButton = (Button) findViewById(R.id.btn_get_pro);
	            
	            this.getProButton.setOnClickListener(new View.OnClickListener() {

	                public void onClick(View v) {
	                	
	                	// Blocks the dialog until billing callback b() has set billingReady.
	                	if (!billingReady) {
	                		
	                		Toast.makeText(context, "Billing not initialized.", Toast.LENGTH_LONG).show();
	                		
	                		return;
	                	}
	                	
	                	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	            		
	            		builder.setTitle(R.string.get_pro)
	            		.setMessage(R.string.pro_msg)
	            		.setCancelable(true)
	            		.setNegativeButton(R.string.keep_ads, new OnClickListener() {

	            			
	            			@Override
	            			public void onClick(DialogInterface dailog, int which) {
	            				
	            				if (dailog != null) dailog.dismiss();
	            				
	            			}
	            		}).setNeutralButton(R.string.restore, new OnClickListener() {

	            			@Override
	            			public void onClick(DialogInterface dailog, int which) {
	            				
	            				// Restore re-reads the owned products and reapplies the same pro
	            				// check before closing the dialog.
	            				purchasedProducts = billingProcessor.e();
	            				
	            				if (purchasedProducts != null) {
	            					
	            					
	            					for (int i = 0; i < purchasedProducts.size(); i++) {
	            						
	            						if (purchasedProducts.get(i).equalsIgnoreCase("com.torbera.flymethemeeditor.getpro")) {
	            							
	            							 onProPurchased ();
	            							 

	            							 break;
	            							 
	            						 }
	            						
	            						if (i == (purchasedProducts.size() - 1) || purchasedProducts.size() == 0) {
	            							
	            							
	            							 onProNotPurchased ();

	            							 
	            						 }
	            					}

	            					if (purchasedProducts.size() == 0)	 onProNotPurchased (); 
	            				}
	            				
	            				if (dailog != null) dailog.dismiss();
	            				
	            			}
	            		}).setPositiveButton(R.string.go_pro, new OnClickListener() {

	            			
	            			@Override
	            			public void onClick(DialogInterface dailog, int which) {
	            				
	            				// Starts the purchase flow for the pro product; its result comes
	            				// back through onActivityResult and the billing callbacks.
	            				billingProcessor.a(context, "com.torbera.flymethemeeditor.getpro");
	            				
	            				if (dailog != null) dailog.dismiss();
	            				
	            			}
	            		});
	            		
	            		builder.create().show();
	                }
	            });
	            
	            
	            // Runs the pro check once more, so the button and banner visibility below use
	            // fresh billing data.
	            purchasedProducts = billingProcessor.e();
	            
	            if (purchasedProducts != null) {
	            	
	            	
	            	for (int i = 0; i < purchasedProducts.size(); i++) {
	            		
	            		if (purchasedProducts.get(i).equalsIgnoreCase("com.torbera.flymethemeeditor.getpro")) {
	            			
	            			 onProPurchased ();
	            			 

	            			 break;
	            			 
	            		 }
	            		
	            		if (i == (purchasedProducts.size() - 1) || purchasedProducts.size() == 0) {
	            			
	            			
	            			 onProNotPurchased ();

	            			 
	            		 }
	            	}

	            	if (purchasedProducts.size() == 0)	 onProNotPurchased (); 

	            	
	            }
	            
	            // Hidden for pro users; shown otherwise so ads can be removed.
	            getProButton.setVisibility(ThemeEditorPaths.vl_pro ? View.GONE : View.VISIBLE);
			
			
			if (!ThemeEditorPaths.vl_pro) adView.loadAd(buildAdRequest ());
			
			if (ThemeEditorPaths.vl_pro) adView.setVisibility(View.GONE);
			
	   }
	   

		/**
		 * A plain request with no targeting or test-device extras.
		 */
		private AdRequest buildAdRequest() {
	        
	        
	        return new AdRequest.Builder().build();

		}
		
		
		/**
		 * Builds the interstitial, runs the pro check and loads the ad only when
		 * ThemeEditorPaths.vl_pro is false; it is called from initBannerAd.
		 */
		void initInterstitialAd() {
			
			interstitialAd = new InterstitialAd(this);
			
			char[] charSequence = {};
			
			interstitialAd.setAdUnitId(new String (charSequence) + "");
			
			interstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(final int errorCode) {

					super.onAdFailedToLoad(errorCode);
					// Same network and hosts check as the banner, leading to the same exit-on-OK
					// dialog.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {

								final boolean nslookup = PiracyChecker
										.hasInternetAccess();
								
								final boolean block =   PiracyChecker
										.hostsBlockAdmob();
								
								if (!nslookup || block) {
									runOnUiThread(new Runnable() {
										

										@Override
										public void run() {
											 AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
											 
											 String alert;
											 
											 if (nslookup) alert = getResources().getString(R.string.adblock_error); else alert = getResources().getString(R.string.internet_error);
											 
	                                          builder.setMessage(alert).setCancelable(false).setPositiveButton(R.string.ok, new OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {

													System.exit(0);
													
												}

												});
	                                          builder.create().show();

										}
									});
								}
							}
						}
					}).start();

				}
				

				@Override
				public void onAdClosed() {
					
					super.onAdClosed();

					// Goes through showFragment, so it is queued if the ad closes while the
					// activity is paused.
					showFragment(new InterstitialFragment(), true);

					
				}
			});
			
			// The pro check runs before the load decision below, so any change it makes to the pro
			// state is applied first.
			purchasedProducts = billingProcessor.e();
            
            if (purchasedProducts != null) {
            	
            	
            	for (int i = 0; i < purchasedProducts.size(); i++) {
            		
            		if (purchasedProducts.get(i).equalsIgnoreCase("com.torbera.flymethemeeditor.getpro")) {
            			
            			 onProPurchased ();
            			 

            			 break;
            			 
            		 }
            		
            		if (i == (purchasedProducts.size() - 1) || purchasedProducts.size() == 0) {
            			
            			
            			 onProNotPurchased ();

            			 
            		 }
            	}

            	if (purchasedProducts.size() == 0)	 onProNotPurchased (); 

            	
            }
            
            
			if (!ThemeEditorPaths.vl_pro) interstitialAd.loadAd(buildAdRequest ());

		}
		
		/**
		 * Builds a second interstitial that shows itself the moment it loads, after the same pro
		 * check as the others.
		 */
		void initPageInterstitialAd() {
			
			pageInterstitialAd = new InterstitialAd(this);
			
			char[] charSequence = {};
			
			pageInterstitialAd.setAdUnitId(new String (charSequence) + "");
			
			pageInterstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(final int errorCode) {

					super.onAdFailedToLoad(errorCode);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {

								final boolean nslookup = PiracyChecker
										.hasInternetAccess();
								
								final boolean block =   PiracyChecker
										.hostsBlockAdmob();
								
								if (!nslookup || block) {
									runOnUiThread(new Runnable() {
										

										@Override
										public void run() {
											 AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
											 
											 String alert;
											 
											 if (nslookup) alert = getResources().getString(R.string.adblock_error); else alert = getResources().getString(R.string.internet_error);
											 
	                                          builder.setMessage(alert).setCancelable(false).setPositiveButton(R.string.ok, new OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {

													System.exit(0);
													
												}

												});
	                                          builder.create().show();

										}
									});
								}
							}
						}
					}).start();

				}
				

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					
					// Shown straight from the load callback, with no further check.
					pageInterstitialAd.show();
				}
			});
			
			purchasedProducts = billingProcessor.e();
            
            if (purchasedProducts != null) {
            	
            	
            	for (int i = 0; i < purchasedProducts.size(); i++) {
            		
            		if (purchasedProducts.get(i).equalsIgnoreCase("com.torbera.flymethemeeditor.getpro")) {
            			
            			 onProPurchased ();
            			 

            			 break;
            			 
            		 }
            		
            		if (i == (purchasedProducts.size() - 1) || purchasedProducts.size() == 0) {
            			
            			
            			 onProNotPurchased ();

            			 
            		 }
            	}

            	if (purchasedProducts.size() == 0)	 onProNotPurchased (); 

            	
            }
            

			if (!ThemeEditorPaths.vl_pro) pageInterstitialAd.loadAd(buildAdRequest ());

		}

	/**
	 * Repeats the download branch of verifyAndDownload without the signature check or the banner
	 * setup; the download fragment appears only when the service reports that it had to start.
	 */
	public void startExpansionDownload() {

		try {
			Intent launchIntent = getIntent();
			Intent intentToLaunchThisActivityFromNotification = new Intent(
					this, getClass());
			intentToLaunchThisActivityFromNotification.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			}

			// build PendingIntent used to open this activity from
			// Notification
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					0, intentToLaunchThisActivityFromNotification,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// request to start expansion download
			int startResult = com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.startDownloadServiceIfRequired(
					this, pendingIntent, MyDownloaderService.class);
			if (startResult != 0) {// request download
				showFragment(new ExpansionDownloadFragment(), false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Constants.TAG, "Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}
		
	}
	
	
	
	
	/**
	 * Editor state goes to preferences rather than the Bundle, so onCreate can restore it even
	 * after the process dies. Any serialization failure is logged to Crashlytics instead of
	 * crashing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);

		Prefs.initialize(getApplicationContext(), "flyme_theme_editor",Context.MODE_PRIVATE);

		try
		{


			Prefs.putGson("General.themesPreviewList",ThemeBuilder.previewList);

			Prefs.putGson("AppData.themeFile", appState.pendingFile);
			
			// Written from busy, so the next onCreate restores the fields below only when a
			// session was in progress.
			Prefs.putBoolean("AppData.initilized", appState.busy);
			
			Prefs.putString("AppData.outPutFileName", appState.themeName);

			Prefs.putGson("appData.uiVersion", appState.uiVersion);
			
			Prefs.putGson("appData.selectedThemeDataDir", appState.selectedThemeFile);

			Prefs.putGson("AppData.outPutFolderPath", appState.outputDirectory);

			Prefs.putGson("appData.mainDir", appState.appDir);

			Prefs.putGson("appData.tempDir", appState.tempDir);

			Prefs.putGson("appData.themesDataDir", appState.themesDir);

    		Prefs.putGson("appData.selectedThemeTempDataDir", appState.dataDir);

  		
			Prefs.putGson("description", description);
			
			Prefs.putGson("themeData", themeData);
            
            // Keeps the stored pro flag in step with the rest of the saved state.
            Prefs.putBoolean("AppData.isAdsDisabled", ThemeEditorPaths.vl_pro);

		}catch (Exception ex) {
			Crashlytics.logException(ex);}
		
	}
	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		// billingProcessor.a gets the result first; only results it does not handle, or any that
		// arrive before it exists, go to the default handler.
		if (billingProcessor == null || !billingProcessor.a(requestCode, resultCode, data)) 
			   super.onActivityResult(requestCode, resultCode, data);

		
	}
	
	
	Button getProButton;
	
	/**
	 * Set only by billing callback b(); the Get Pro button checks it.
	 */
	public boolean billingReady = false;
	
	/**
	 * Sets ThemeEditorPaths.checked and saves ThemeEditorPaths.vl_pro under
	 * "AppData.isAdsDisabled". It hides the banner when vl_pro is set and hides the Get Pro button
	 * when checked is set.
	 */
	public void onProPurchased () {
		
		ThemeEditorPaths.checked = true;
		
		Prefs.initialize(context.getApplicationContext(), "flyme_theme_editor",Context.MODE_PRIVATE);
		
        Prefs.putBoolean("AppData.isAdsDisabled", ThemeEditorPaths.vl_pro);

        
		if (adView != null && ThemeEditorPaths.vl_pro) adView.setVisibility(View.GONE);
		
		if (getProButton != null) getProButton.setVisibility(ThemeEditorPaths.checked ? View.GONE : View.VISIBLE);
		
		
	}
	
	
	/**
	 * Clears ThemeEditorPaths.checked, saves vl_pro under "AppData.isAdsDisabled", and shows the
	 * banner and the Get Pro button when vl_pro is false; the null checks cover calls made before
	 * initBannerAd.
	 */
	public void onProNotPurchased () {
		
		ThemeEditorPaths.checked = false;
		
		Prefs.initialize(context.getApplicationContext(), "flyme_theme_editor",Context.MODE_PRIVATE);
		
        Prefs.putBoolean("AppData.isAdsDisabled", ThemeEditorPaths.vl_pro);
		
		if (adView != null && !ThemeEditorPaths.vl_pro) adView.setVisibility(View.VISIBLE);
		
		if (getProButton != null) getProButton.setVisibility(ThemeEditorPaths.vl_pro ? View.GONE : View.VISIBLE);
		
	}
	
	
}
