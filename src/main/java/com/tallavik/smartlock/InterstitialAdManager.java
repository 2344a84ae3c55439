/*
 * Wraps one full-screen interstitial ad from the ad SDK. loadAd requests it, showAd shows it only
 * once it has loaded, and dismissal destroys it. After destroyAd the field is null, so later load
 * and show calls do nothing and another ad needs a new manager.
 */
package com.tallavik.smartlock;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class InterstitialAdManager implements InterstitialAdListener {

	private Context  context;
	private InterstitialAd interstitialAd;

	public InterstitialAdManager(Context context) {
		this.context = context;
		// The placement id comes from string resources.
		interstitialAd =new InterstitialAd(context, context.getResources().getString(R.string.facebook_full_screen_placement_id));
		interstitialAd.setAdListener(this);
	}
	
	public void loadAd(){
		if(this.interstitialAd!=null){
			this.interstitialAd.loadAd();
		}
	}
	
	public void showAd(){
		if(this.interstitialAd!=null&&this.interstitialAd.isAdLoaded()){
			this.interstitialAd.show();
		}
	}
	
	public void destroyAd(){
		if(this.interstitialAd!=null){
			this.interstitialAd.destroy();
			this.interstitialAd=null;
		}
	}
	
	@Override
	public void onError(Ad ad, AdError adError) {
		
	}

	@Override
	public void onAdLoaded(Ad ad) {
		
	}

	@Override
	public void onAdClicked(Ad ad) {
		
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		destroyAd();
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		
	}

}
