package co.syvovex.datafreedom;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import co.syvovex.datafreedom.util.AppOpenAdManager;

/**
 * The application: gives the default shared preferences to code that holds no Context, and offers
 * the app open ad whenever an activity of the app starts.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private static App app;
    private final AppOpenAdManager appOpenAdManager = new AppOpenAdManager();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The same file that PreferenceManager gives TimerUtils.
     */
    public static SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        appOpenAdManager.showAdIfAvailable(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
