// Stand-in for Google Play services' ads PublisherInterstitialAd (an ad service, not rebuilt):
// every load reports that no ad was filled.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {
	private String adUnitId;
	private AdListener adListener;

	public PublisherInterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Reports no fill at once, inside this call, whereas the library loads asynchronously.
	 */
	public void loadAd(PublisherAdRequest request) {
		if (adListener != null)
			adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
