/*
 * Central application object: it sets up crash reporting, restores the push token and builds the
 * shared Retrofit clients in onCreate, then holds session state that screens read and write
 * through the singleton returned by get(). Server protocol, host and port come from default
 * preferences with resource defaults, and they feed both the TLS choice and the base URL in
 * initService. The static context is set only in onCreate, so every static preference helper and
 * initService work only after that point. Token and record data persist in two different
 * preference stores, while the remaining fields live only in memory for the process.
 */
package com.talrifen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.talrifen.activity.R;
import com.talrifen.model.App;
import com.talrifen.model.SecurePreferences;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.service.MaximobileService;
import com.talrifen.service.dto.TimerRequestDto;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MaximobileApplication extends MultiDexApplication {
    /**
     * Set by the constructor, so get() returns the instance Android creates for the process. It is
     * null before that.
     */
    static protected MaximobileApplication instance;
    private static MaximobileService maximobileService;
    private static MaximobileService maximobileServiceRx;
    private App currentApp;
    private User userInstance;
    /**
     * Assigned in onCreate. Until then the static service helpers and record preference methods
     * would dereference null.
     */
    static Context context;
    private String token, lastMemo;
    private Boolean readOnly = false;
    private TimerRequestDto recordObject;
    private static String APP_VERSION = "2.0";
    private SecurePreferences mSecurePrefs;
    private String lastAttributeName;
    private String lastRecordId;
    private String routeFailedRecordId;
    private Tracker tracker;
    private int alreadyAttachedCount = 0;
    private String currentTab;
    private int pageWillBeOpen = 0;

    public MaximobileApplication() {
        instance = this;

    }

    /**
     * Reads JSON stored under the record id in the private "recordPref" file and parses it back
     * with Gson. It is the reverse of setRecordObject, which writes with the same key and file
     * name.
     */
    public TimerRequestDto getRecordObject(String recordId) {
        SharedPreferences sharedPref = context.getSharedPreferences("recordPref", MODE_PRIVATE);
        Gson gson = new Gson();
        return gson.fromJson(sharedPref.getString(recordId, ""), TimerRequestDto.class);
    }

    /**
     * apply() writes to disk in the background, but the in-memory preference map updates at once,
     * so a later getRecordObject for the same id sees the new value.
     */
    public void setRecordObject(String recordId, TimerRequestDto recordObject) {
        SharedPreferences.Editor editor = context.getSharedPreferences("recordPref", MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString(recordId, gson.toJson(recordObject));
        editor.apply();
    }

    public User getUserInstance() {
        return userInstance;
    }

    public MaximobileApplication setUserInstance(User userInstance) {
        this.userInstance = userInstance;
        return this;
    }

    /**
     * Lazily builds one tracker. The synchronized keyword keeps two threads from each creating a
     * tracker on the first calls.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = Piwik.getInstance(this).newTracker(new TrackerConfig("https://analytics.example/", Utils.AllConstants.PIWIK_ID, "maximobile_tracker"));
        }
        return tracker;
    }

    public static MaximobileApplication get() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        // Installs the secondary dex files before the base context is attached, so classes in them
        // load during the rest of startup.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Firebase must be initialised before FirebaseInstanceId is used below.
        FirebaseApp.initializeApp(this);
        Configuration config = Configuration.load(this);
        config.setAppVersion(APP_VERSION);
        Bugsnag.start(this, config);
        setBugsnagHeaders();
        // The persisted token wins over a fresh Firebase token. Neither is written back here,
        // because setTokenWithoutSave only sets the field.
        String latestToken = getSharedPreferences().getString("latestToken", "");
        if (!TextUtils.isEmpty(latestToken)) {
            setTokenWithoutSave(latestToken);
        } else {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (!TextUtils.isEmpty(token)) {
                setTokenWithoutSave(token);
            }
        }
        // Runs after context is assigned, since initService reads the preferences through it.
        initService(context);
    }

    /**
     * Attaches request-style headers as crash report metadata. Any exception, such as a missing
     * package lookup, drops all of the metadata, because addMetadata runs only after every put has
     * succeeded.
     */
    private void setBugsnagHeaders() {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("x-maximobile-bundle", getPackageName());
            headers.put("x-maximobile-bundle-version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            headers.put("x-maximobile-channel", "android");
            headers.put("x-maximobile-zone", TimeZone.getDefault().getDisplayName());
            headers.put("x-maximobile-app-version", APP_VERSION);
            headers.put("x-maximobile-locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
            Bugsnag.addMetadata("HEADERS", headers);
        } catch (Exception ignored) {
        }
    }

    /**
     * With an empty protocol preference nothing is built and both service fields stay null.
     * Otherwise it builds one OkHttp client and two Retrofit facades over it: a plain one and one
     * whose calls can return RxJava 2 types.
     */
    public static void initService(final Context context) {
        if (!TextUtils.isEmpty(serviceProtocol())) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            try {
                // Exact, case-sensitive match. Any other non-empty protocol takes the plain-client
                // branch.
                if ("https".equals(serviceProtocol())) {
                    // Loading CAs from an InputStream
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Certificate ca;
                    // The CA certificate is bundled as a raw resource. The finally block closes
                    // the stream whether parsing succeeds or fails.
                    InputStream caInput = context.getResources().openRawResource(R.raw.ssl);
                    try {
                        ca = cf.generateCertificate(caInput);
                    } catch (CertificateException e) {
                        e.printStackTrace();
                        ca = null;
                    } finally {
                        caInput.close();
                    }

                    // Creating a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    // A null certificate here, after a parse failure, makes setCertificateEntry
                    // throw. The outer catch then logs it and leaves the default builder, which
                    // trusts the platform's certificates.
                    keyStore.setCertificateEntry("ca", ca);

                    // Creating a TrustManager that trusts the CAs in our KeyStore.
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // Create an SSLContext that uses our TrustManager
                    TrustManager[] trustManagers = tmf.getTrustManagers();
                    // OkHttp's sslSocketFactory call needs a single X509TrustManager alongside the
                    // factory. Any other shape throws here, and the outer catch leaves the default
                    // builder in place.
                    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                        throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                    }
                    X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // The trust managers come from a factory initialised with a keystore that
                    // holds only the bundled CA, so TLS connections accept only certificate chains
                    // that lead to that CA.
                    sslContext.init(null, tmf.getTrustManagers(), null);

                    // The builder is replaced only after every TLS step has succeeded. A failure
                    // earlier keeps the bare builder from above, without the 180-second timeouts.
                    builder = new OkHttpClient.Builder()
                            .connectTimeout(180, TimeUnit.SECONDS)
                            .writeTimeout(180, TimeUnit.SECONDS)
                            .cache(null)
                            .readTimeout(180, TimeUnit.SECONDS)
                            .sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                } else {
                    builder = new OkHttpClient.Builder()
                            .connectTimeout(180, TimeUnit.SECONDS)
                            .writeTimeout(180, TimeUnit.SECONDS)
                            .readTimeout(180, TimeUnit.SECONDS)
                            .cache(null);
                }
            } catch (Exception e) {
                // Any setup failure only logs the error. The client is still built from whatever
                // builder is current.
                e.printStackTrace();
            }

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            builder.addInterceptor(logging);
            // Adds the JSON and no-cache headers to every request made through this client,
            // including both Retrofit services.
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Accept", "application/json")
                    .build()));
            OkHttpClient okHttpClient = builder.build();
            // The base URL is read from preferences at build time. A later change to host or port
            // takes effect only when initService runs again.
            maximobileService = new Retrofit.Builder()
                    .baseUrl(serviceUrl())
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(MaximobileService.class);
            maximobileServiceRx = new Retrofit.Builder()
                    .baseUrl(serviceUrl())
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(MaximobileService.class);
        }
    }

    /**
     * Created on first use and then reused. onCreate calls this for the stored token before any
     * other caller can.
     */
    public SharedPreferences getSharedPreferences() {
        if (mSecurePrefs == null) {
            mSecurePrefs = new SecurePreferences(this, null, "my_secured_prefs.xml");
            SecurePreferences.setLoggingEnabled(true);
        }
        return mSecurePrefs;
    }

    public static String serviceUrl() {
        PreferenceManager.getDefaultSharedPreferences(context);
        String protocol = serviceProtocol();
        String host = serviceHost();
        String port = servicePort();
        return protocol + "://" + host + ":" + port + "/";
    }

    public static String serviceProtocol() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("protocol", context.getString(R.string.pref_default_protocol)).trim();
    }

    public static String serviceHost() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("host", context.getString(R.string.pref_default_host)).trim();
    }

    public static String servicePort() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("port", context.getString(R.string.pref_default_port)).trim();
    }

    /**
     * Returns the installed package's version name, or an empty string if the lookup fails.
     */
    public String versionName() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public App getCurrentApp() {
        return currentApp;
    }

    public MaximobileApplication setCurrentApp(App currentApp) {
        this.currentApp = currentApp;
        return this;
    }

    public String getToken() {
        return token;
    }

    /**
     * Empty or null tokens are not persisted but still replace the in-memory field, so the stored
     * value can differ from getToken after such a call.
     */
    public void setToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            getSharedPreferences().edit().putString("latestToken", token).apply();
        }
        this.token = token;
    }

    /**
     * Used at startup to restore a token without writing it to storage again.
     */
    public void setTokenWithoutSave(String token) {
        this.token = token;
    }

    public MaximobileService getMaximobileServiceRx() {
        return maximobileServiceRx;
    }

    public MaximobileService getMaximobileService() {
        return maximobileService;
    }

    public String getLastMemo() {
        return lastMemo;
    }

    public void setLastMemo(String lastMemo) {
        this.lastMemo = lastMemo;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getLastAttributeName() {
        return lastAttributeName;
    }

    public void setLastAttributeName(String lastAttributeName) {
        this.lastAttributeName = lastAttributeName;
    }

    public String getLastRecordId() {
        return lastRecordId;
    }

    public void setLastRecordId(String lastRecordId) {
        this.lastRecordId = lastRecordId;
    }

    public int getAlreadyAttachedCount() {
        return alreadyAttachedCount;
    }

    public void setAlreadyAttachedCount(int alreadyAttachedCount) {
        this.alreadyAttachedCount = alreadyAttachedCount;
    }

    public int getPageWillBeOpen() {
        return pageWillBeOpen;
    }

    public void setPageWillBeOpen(int pageWillBeOpen) {
        this.pageWillBeOpen = pageWillBeOpen;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    public String getRouteFailedRecordId() {
        return routeFailedRecordId;
    }

    public MaximobileApplication setRouteFailedRecordId(String routeFailedRecordId) {
        this.routeFailedRecordId = routeFailedRecordId;
        return this;
    }
}
