/*
 * Shows an About screen built with AndroidAnnotations. After the views are injected, Initialize
 * fills the text views with the app name, the package name, and the version name and code from the
 * PackageManager. It also shows the "DbVersion" and "UpdateCheckedOn" values from the shared app
 * settings. onStart and onStop bracket the activity for EasyTracker. Every lifecycle step catches
 * exceptions and logs them through the inherited analytics object instead of letting them
 * propagate.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;

import android.content.pm.PackageInfo;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

import nextpage.core.AppSettings;

@EActivity(R.layout.about)
public class AboutActivity extends ParentActivity {

	private static String TAG = "KeyboardShortcuts.AboutActivity";

    private static Apps.App app;

    private static AppSettings appSettings;

    
    @ViewById
	TextView txtAppName;
	@ViewById
	TextView txtPackageName;
	@ViewById
	TextView txtVersion;
	@ViewById
	TextView txtVersionCode;
	@ViewById
	TextView txtLastUpdated;
	@ViewById
	TextView txtDbVersion;
	@ViewById
	TextView txtSupport;
	
	@Override
	protected void onStart(){
		try {
			super.onStart();
			EasyTracker.getInstance(this).activityStart(this);	
		} catch (Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}		
	}
	
	@Override
	protected void onStop(){
		try {
			super.onStop();
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}		
	}
	
	@AfterViews
	void Initialize(){
		try {
			app = new Apps.App();
	        appSettings = Apps.getAppSettingsInstance(getApplicationContext());
			
	        String dbVersion = appSettings.Get("DbVersion").Value;
	        String updateCheckedOn = appSettings.Get("UpdateCheckedOn").Value;
	                
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

	        txtAppName.setText(getString(R.string.app_name));	        
			txtDbVersion.setText(dbVersion);
			txtPackageName.setText(pInfo.packageName);
			txtVersion.setText(pInfo.versionName);
			txtVersionCode.setText(String.valueOf(pInfo.versionCode));
			txtLastUpdated.setText(updateCheckedOn);
			
			txtSupport.setText(Html.fromHtml("<a href=\"mailto:support@vendor.example\">support@vendor.example</a>"));
			// The link from fromHtml becomes tappable only once LinkMovementMethod is set on the
			// view.
			txtSupport.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch (Exception ex) {
            analytics.LogError(TAG,ex.toString(),ex);
		}
	}
	
	public void onBackPressed() {
		try{
			super.onBackPressed();
	    	// Replaces the default exit animation with the left_in/right_out pair, so it has to
	    	// follow super.onBackPressed, which finishes the activity.
	    	overridePendingTransition(R.anim.left_in, R.anim.right_out);
	    }
	    catch(Exception ex){
	    	analytics.LogErrorToConsole(TAG,ex.toString(),ex);
	    }
	}  
	
}
