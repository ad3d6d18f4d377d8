/*
 * Creates and loads DFP ads for a given ad unit: a banner added to a caller's container, and an
 * interstitial that shows itself once loaded. The banner view is kept, so reloadAd can request a
 * fresh ad and getAdView can hand it out. It stays null until a non-empty zone has been loaded.
 */
package de.sytalin.basicapp.helpers;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * Banner and interstitial ads of the styles' DFP zone. Without a zone there is no ad view.
 */
public class DFPHelper {

	private PublisherAdView adView;
	private PublisherInterstitialAd interstitialAd;

	public void loadAdViewBanner(String zone, ViewGroup container, Activity activity) {
		// An empty zone means no ads: nothing is created or added, so a fresh helper keeps adView
		// null.
		if (zone.length() == 0) {
			return;
		}
		adView = new PublisherAdView(activity);
		adView.setAdUnitId(zone);
		adView.setAdSizes(AdSize.BANNER);
		container.addView(adView);
		adView.loadAd(new PublisherAdRequest.Builder().build());
	}

	/** The interstitial shows as soon as it has loaded. */
	public void loadAdViewInterstitial(String zone, Activity activity) {
		if (zone.length() == 0) {
			return;
		}
		interstitialAd = new PublisherInterstitialAd(activity);
		interstitialAd.setAdUnitId(zone);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitialAd.show();
			}
		});
		interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
	}

	/**
	 * Requests a new ad into the existing banner; without a loaded banner this does nothing.
	 */
	public void reloadAd() {
		if (adView != null) {
			adView.loadAd(new PublisherAdRequest.Builder().build());
		}
	}

	public PublisherAdView getAdView() {
		return adView;
	}
}
