// Stand-in for Google Play services' ads PublisherAdView (an ad service, not rebuilt): an empty
// banner of the asked size that loads nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {
	private String adUnitId;
	private AdSize[] adSizes;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSizes(AdSize... adSizes) {
		this.adSizes = adSizes;
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSizes[0].getWidth() * density));
		setMinimumHeight((int) (adSizes[0].getHeight() * density));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The asked size, not all the room the layout offers.
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	public AdSize getAdSize() {
		return adSizes == null ? null : adSizes[0];
	}

	/**
	 * Only logs; the library requests an ad over the network, whereas this stub never shows one.
	 */
	public void loadAd(PublisherAdRequest request) {
		Log.i("PublisherAdView", "No ad served for " + adUnitId);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
