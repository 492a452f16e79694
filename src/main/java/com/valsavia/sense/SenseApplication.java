/*
 * Builds the process-wide services once in onCreate and keeps them in public static fields, which
 * the rest of the app reads either directly or through static getters. onCreate first records the
 * context, URLs, debug flag, package info and a session-bundle directory. It then creates the HTTP
 * clients, starts the SDKs and finally wires up the stores, which depend on one another in
 * construction order. The Apollo client's interceptor reads the access token kept here on each
 * request, so setAccessToken affects the next call without rebuilding the client. Getters backed
 * by fields set in onCreate return null until onCreate has run.
 */
package com.valsavia.sense;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.newrelic.agent.android.NewRelic;
import com.revenuecat.purchases.Purchases;
import com.segment.analytics.Analytics;
import com.valsavia.sense.base.AppLifecycleObserver;
import com.valsavia.sense.database.AppDatabase;
import com.valsavia.sense.events.Events;
import com.valsavia.sense.login.SsoHelper;
import com.valsavia.sense.store.CollectionsStore;
import com.valsavia.sense.store.SharedPrefs;
import com.valsavia.sense.store.UserStore;
import com.valsavia.sense.store.VisitStore;
import com.valsavia.sense.utils.FirebaseHelper;
import com.valsavia.sense.utils.ToastManager;

import java.io.File;

import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The application: builds the app-wide singletons once and keeps them, with the tokens, in static
 * members that are read both as fields and through their getters.
 */
public class SenseApplication extends Application {

    public static Context appContext;
    public static SharedPrefs sharedPrefs;
    public static AppDatabase appDatabase;
    public static UserStore userStore;
    public static CollectionsStore collectionsStore;
    public static SsoHelper ssoHelper;
    public static Events events;
    public static PackageInfo packageInfo;
    public static File sessionBundleDir;
    public static boolean isDebug;
    public static String firebaseToken = "";
    public static String accessToken = "";
    public static OkHttpClient apolloOkHttpClient;
    /** Settings: the GraphQL server and the event collector; the defaults come from resources. */
    public static String graphqlUrl;
    public static String analyticsUrl;

    private static OkHttpClient okHttpClient;
    private static ToastManager toastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        graphqlUrl = getString(R.string.graphql_url);
        analyticsUrl = getString(R.string.analytics_url);
        // FLAG_DEBUGGABLE is one bit of flags; masking it and comparing with zero gives true only
        // for a debuggable build.
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            // A NameNotFoundException is rethrown unchecked, so startup stops rather than
            // continuing with packageInfo left null.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sessionBundleDir = new File(getFilesDir(), "sessionBundles");
        // The boolean result is ignored: an existing directory is left as is, and a failed
        // creation only shows up later, when files are written there.
        sessionBundleDir.mkdirs();

        okHttpClient = new OkHttpClient();
        // newBuilder shares the base client's connection pool and dispatcher and adds only this
        // interceptor. The token is read at request time: with accessToken "abc" the request gets
        // the header Authorization: OAuth abc, while the initial empty string sends the request
        // with no such header.
        apolloOkHttpClient = okHttpClient.newBuilder().addInterceptor(chain -> {
            Request request = chain.request();
            String token = getAccessToken();
            if (!token.isEmpty()) {
                request = request.newBuilder().header("Authorization", "OAuth " + token).build();
            }
            return chain.proceed(request);
        }).build();

        // These calls take only the application and resource strings, and they do not touch the
        // stores built below.
        Analytics.setSingletonInstance(new Analytics.Builder(this, getString(R.string.segment_write_key)).build());
        NewRelic.withApplicationToken(getString(R.string.new_relic_token)).start(this);
        Purchases.configure(this, getString(R.string.purchases_api_key));
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_SANDBOX));

        // Order matters from here: FirebaseHelper, UserStore and SsoHelper receive sharedPrefs,
        // and CollectionsStore receives userStore, so moving a line above its inputs would pass
        // null.
        sharedPrefs = new SharedPrefs(this);
        appDatabase = AppDatabase.Companion.getInstance(this);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        userStore = new UserStore(auth, new FirebaseHelper(FirebaseFirestore.getInstance(), sharedPrefs, Schedulers.io()),
                appDatabase.userDao(), sharedPrefs, Schedulers.io());
        ssoHelper = new SsoHelper(auth, sharedPrefs, Schedulers.io());
        collectionsStore = new CollectionsStore(FirebaseFirestore.getInstance(), userStore);
        events = new Events();
        toastManager = new ToastManager(this);

        // The saved night mode comes from sharedPrefs, so this call must follow its construction.
        AppCompatDelegate.setDefaultNightMode(sharedPrefs.getDarkTheme());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
        // Runs last, once every store and the lifecycle observer are in place.
        userStore.refreshUser();
        collectionsStore.prefetchContent();
    }

    public static Context getAppContext() { return appContext; }
    public static SharedPrefs getSharedPrefs() { return sharedPrefs; }
    public static AppDatabase getAppDatabase() { return appDatabase; }
    public static UserStore getUserStore() { return userStore; }
    public static CollectionsStore getCollectionsStore() { return collectionsStore; }
    public static Events getEvents() { return events; }
    public static PackageInfo getPackageInfo() { return packageInfo; }
    public static File getSessionBundleDir() { return sessionBundleDir; }
    public static boolean isDebug() { return isDebug; }
    /**
     * Unlike the other getters, this returns VisitStore's own INSTANCE rather than a field set in
     * onCreate.
     */
    public static VisitStore getVisitStore() { return VisitStore.INSTANCE; }
    public static ToastManager getToastManager() { return toastManager; }
    public static OkHttpClient getOkHttpClient() { return okHttpClient; }
    public static String firebaseAnalyticUrl() { return analyticsUrl; }

    public static String getFirebaseToken() { return firebaseToken; }

    public static void setFirebaseToken(String token) { firebaseToken = token; }

    public static String getAccessToken() { return accessToken; }

    public static void setAccessToken(String token) { accessToken = token; }
}
