package co.syvovex.datafreedom.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Holds at most one loaded app open ad. The two flags keep it to one load and one display at a
 * time.
 */
public class AppOpenAdManager {
    public boolean isShowingAd = false;
    private AppOpenAd appOpenAd = null;
    private boolean isLoadingAd = false;

    public AppOpenAdManager() {
    }

    private static final String LOG_TAG = "AppOpenAdManager";
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"; // Replace with your actual ad unit ID

    // In-class interface for the listener
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    public void showAdIfAvailable(final Activity activity) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            return;
        }

        // If the app open ad is not available yet, load the ad.
        if (!isAdAvailable()) {
            loadAd(activity);
            return;
        }

        // The callback is set before show so that dismissal or a failed show drops the used ad,
        // clears the flag and loads the next one. An ad object is never shown twice.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                appOpenAd = null;
                isShowingAd = false;
                loadAd(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                appOpenAd = null;
                isShowingAd = false;
                loadAd(activity);
            }

            @Override
            public void onAdShowedFullScreenContent() {}
        });
        // Set before show, so a call made while the ad is on screen returns at the first check.
        isShowingAd = true;
        appOpenAd.show(activity);
    }

    public void loadAd(Context context) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        // Set before the asynchronous load starts, so repeated calls return early until one of the
        // callbacks clears it.
        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(context, AD_UNIT_ID, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoadingAd = false;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // appOpenAd stays null here, so the next showAdIfAvailable call starts a
                        // fresh load.
                        isLoadingAd = false;
                    }
                });
    }

    private boolean isAdAvailable() {
        return appOpenAd != null;
    }
}
