/*
 * Loads and manages one banner ad view and one interstitial ad through the Google Mobile Ads
 * publisher API. Banner loading picks a size from the screen width. It then resolves the slot name
 * and adds the view to the caller's layout before requesting an ad. The interstitial is shown as
 * soon as its listener reports a load. Resume, Pause and Destroy forward the host's lifecycle to
 * the most recently created banner. Every loading error is only logged and never reaches the
 * caller.
 */
package nextpage.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class Advertisement {

	private PublisherAdView adView;
	private PublisherInterstitialAd interstitial;
	String LOG_TAG = "Advertisement";

	/**
	 * Each call builds a new PublisherAdView and stores it in adView, so the lifecycle methods
	 * reach only the latest banner. The varargs sizes go straight to setAdSizes.
	 */
	public void LoadBannerAd(Activity activity, LinearLayout adLayout, String AdSlotId, AdSize... adSize) {
		try {
			// The slot name falls back in order: the argument, then the "AdSlotName" resource,
			// then "Mobile-Ads".
			if (AdSlotId == null || AdSlotId.length() <= 0) {
				AdSlotId = new Utility(activity).GetResourceValue("AdSlotName").toString();
				if (AdSlotId == null || AdSlotId.length() <= 0)
					AdSlotId = "Mobile-Ads";
			}
			// The unit ID is a fixed prefix plus the slot name, so slot "Home" ends the ID with
			// "/Home".
			String AD_UNIT_ID = "/0000000/ca-pub-0000000000000000/" + AdSlotId;
			adView = new PublisherAdView(activity);
			adView.setAdUnitId(AD_UNIT_ID);
			adView.setAdSizes(adSize);
			Log.i(LOG_TAG, "AdUnitId:" + AD_UNIT_ID);
			adLayout.addView(adView);

			PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}
	}

	/**
	 * Uses the fixed BANNER size and lets the slot name come from the resource or the default.
	 */
	public void LoadBannerAd(Activity activity, LinearLayout adLayout) {
		LoadBannerAd(activity, adLayout, null, AdSize.BANNER);
	}

	/**
	 * Width 800 gives 728x90 with a minimum height of 90, and 600 gives 468x60. Width 480 or less
	 * keeps 320x50 and sets no minimum height. A width of exactly 728 falls into the 468x60
	 * branch.
	 */
	public void LoadBannerAd(Activity activity, LinearLayout adLayout, String adSlotId) {
		try {
			float width = new Utility(activity).GetScreenSize().Width;
			Log.i(LOG_TAG, "Width: " + width);
			AdSize adSize = AdSizes.s320x50;
			if (width > 728) {
				adLayout.setMinimumHeight(90);
				adSize = AdSizes.s728x90;
			} else if (width > 480) {
				adLayout.setMinimumHeight(60);
				adSize = AdSizes.s468x60;
			}

			Log.i(LOG_TAG, "AdSize: " + adSize);
			LoadBannerAd(activity, adLayout, adSlotId, adSize);

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}
	}

	/**
	 * Does nothing until a banner has been loaded.
	 */
	public void Resume() {
		if (adView != null)
			adView.resume();
	}

	public void Pause() {
		if (adView != null)
			adView.pause();
	}

	public void Destroy() {
		if (adView != null)
			adView.destroy();
	}

	/**
	 * Each call replaces the interstitial. The listener shows the ad on load, so calling this is
	 * enough to make it appear.
	 */
	public void LoadInterstitialAd(Context context) {
		try {
			String MY_AD_UNIT_ID = "/0000000/ca-pub-0000000000000000/Interstitial";
			interstitial = new PublisherInterstitialAd(context);
			interstitial.setAdUnitId(MY_AD_UNIT_ID);
			interstitial.setAdListener(new InterstitialAdListener());
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
			Log.i("InterstitialAd", "Step 1: Loading InterstitialAd.");
			interstitial.loadAd(adRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}
	}

	/**
	 * Only onAdLoaded acts; the other callbacks just log.
	 */
	private class InterstitialAdListener extends AdListener {

		@Override
		public void onAdLoaded() {
			Log.d(LOG_TAG, "onAdLoaded");
			DisplayInterstitialAd();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
			Log.d(LOG_TAG, message);
		}

		@Override
		public void onAdOpened() {
			Log.d(LOG_TAG, "onAdOpened");

		}

		@Override
		public void onAdClosed() {
			Log.d(LOG_TAG, "onAdClosed");

		}

		@Override
		public void onAdLeftApplication() {
			Log.d(LOG_TAG, "onAdLeftApplication");

		}

		/**
		 * Codes outside the four listed map to "Unknown error".
		 */
		private String getErrorReason(int errorCode) {
			String errorReason = "";
			switch (errorCode) {
			case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case PublisherAdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
			default:
				errorReason = "Unknown error";
				break;
			}
			return errorReason;
		}
	}

	private void DisplayInterstitialAd() {
		try {
			if (interstitial != null) {
				if (interstitial.isLoaded()) {
					interstitial.show();
				} else {
					Log.d(LOG_TAG, "Interstitial ad was not ready to be shown.");
				}
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}
	}

	/**
	 * Fixed width x height sizes that LoadBannerAd chooses from by screen width.
	 */
	public static class AdSizes {
		public static AdSize s300x250 = new AdSize(300, 250);
		public static AdSize s468x60 = new AdSize(468, 60);
		public static AdSize s468x90 = new AdSize(468, 90);
		public static AdSize s728x90 = new AdSize(728, 90);
		public static AdSize s320x50 = new AdSize(320, 50);
	}

}
