/*
 * Gives the game activity the same helper setup and "adLayout" banner loading as BaseActivity. It
 * differs in three ways: ScreenSize is refreshed on every onStart, the banner is destroyed after
 * super.onDestroy, and the sign-in callbacks do nothing.
 */
package nextpage.core;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.welvotra.games.basegameutils.BaseGameActivity;

public class CustomGameActivity extends BaseGameActivity {

	LinearLayout adLayout;
	public boolean LoadAds = true;
	String TAG = "CustomGameActivity";
	private static final String LOG_TAG = "CustomGameActivity";
	public Analytics BaseAnalytics;
	public Utility BaseUtility;
	public Advertisement BaseAdvertisement;
	public Utility.ScreenSize ScreenSize;

	@Override
	protected void onStart() {
		try {
			super.onStart();
			if (LoadAds) {
				adLayout = (LinearLayout) findViewById(getResources().getIdentifier("adLayout", "id", getPackageName()));
				if (adLayout != null) {
					Log.e(TAG, "adLayout found. Loading..");
					BaseAdvertisement.LoadBannerAd(this, adLayout);
				} else
					Log.e(TAG, "adLayout not found!");
			}
			// Runs on every start, so ScreenSize is re-read each time the activity becomes
			// visible.
			ScreenSize = BaseUtility.GetScreenSize();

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
			super.onCreate(savedInstanceState);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BaseAdvertisement.Destroy();
	}

	/**
	 * Both sign-in outcomes are ignored here.
	 */
	@Override
	public void onSignInFailed() {

	}

	@Override
	public void onSignInSucceeded() {

	}

}
