/*
 * Base activity that creates the Analytics, Utility and Advertisement helpers in onCreate. In
 * onStart, if LoadAds is true, it loads a banner into a LinearLayout with id "adLayout".
 * Subclasses must set LoadAds and their content view before onStart so the layout lookup can
 * succeed. onDestroy tears the banner down.
 */
package nextpage.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

public class BaseActivity extends Activity {

	LinearLayout adLayout;
	public boolean LoadAds = true;
	String TAG = "BaseActivity";
	private static final String LOG_TAG = "BaseActivity";
	public Analytics BaseAnalytics;
	public Utility BaseUtility; 
	public Advertisement BaseAdvertisement;
	public Utility.ScreenSize ScreenSize;

	@Override
	protected void onStart() {

		try {
			super.onStart();
			if (LoadAds) {
				// The id is looked up by name at runtime, so any app layout that defines
				// "adLayout" works.
				adLayout = (LinearLayout) findViewById(getResources().getIdentifier("adLayout", "id", getPackageName()));
				if (adLayout != null) {
					Log.i(TAG, "adLayout found. Loading..");
					// The two-argument overload uses the fixed BANNER size.
					BaseAdvertisement.LoadBannerAd(this, adLayout);
				} else
					Log.i(TAG, "adLayout not found!");
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			BaseAnalytics = new Analytics(this); 
			BaseUtility = new Utility(this);
			BaseAdvertisement = new Advertisement(); 
			// Screen size is read once here and is not refreshed later.
			ScreenSize = BaseUtility.GetScreenSize();
			super.onCreate(savedInstanceState);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}
	}

	@Override
	public void onDestroy() {
		// The banner is destroyed before the activity's own teardown.
		BaseAdvertisement.Destroy();
		super.onDestroy();
	}

}
