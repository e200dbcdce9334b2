/*
 * Keeps the app-wide state in one Application singleton. onCreate publishes the instance, then
 * opens the query and custom-group data sources and the Instagram session, so getInstance returns
 * null before onCreate and every delegating method assumes it has run. The Volley request queue
 * and the analytics tracker are built lazily on first use and reused after that. The two
 * tag-feedback flags live in a private preferences file and default to true. The URL builders join
 * base URLs from string resources with encoded parameters, and the Instagram URL also carries the
 * stored access token.
 */
package com.prinetia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.prinetia.db.CustomGroupDataSource;
import com.prinetia.db.QueryDataSource;
import com.prinetia.instagram.InstagramSession;
import com.prinetia.model.CustomGroup;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Application-wide state: the last tag search and its similar queries, the stored queries and
 * custom groups, the request queue, the tag feedback settings and the URLs of the tag services.
 */
public class AppController extends Application {

    private static final String SETTINGS = "app_settings";
    private static final String CLICK_ON_TAG_SELECTED = "click_on_tag_selected";
    private static final String VIBRATE_ON_TAG_SELECTED = "vibrate_on_tag_selected";
    private static final long VIBRATE_DURATION = 30;

    /**
     * Set only in onCreate, so it stays null until the Application has been created.
     */
    private static AppController instance;

    /**
     * Starts empty rather than null, so callers can compare it without a null check.
     */
    private String lastTagSearchQuery = "";
    /**
     * The setter stores the caller's list itself, so later changes the caller makes to that list
     * show through getSimilarQueries.
     */
    private List<String> similarQueries = new LinkedList<>();

    private QueryDataSource queryDataSource;
    private CustomGroupDataSource customGroupDataSource;
    private RequestQueue requestQueue;
    private Tracker tracker;
    private InstagramSession instagramSession;

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the data sources are opened, so code reached from their constructors or open
        // calls can already use getInstance.
        instance = this;
        queryDataSource = new QueryDataSource(this);
        // open is called once here; updateSearchTagFrequency, getTopQueries and getQueriesByPrefix
        // all rely on this source being open.
        queryDataSource.open();
        customGroupDataSource = new CustomGroupDataSource(this);
        // Opened here for isCustomGroupExists and addCustomGroup, which never open it themselves.
        customGroupDataSource.open();
        instagramSession = new InstagramSession(this);
    }

    public String getLastTagSearchQuery() {
        return lastTagSearchQuery;
    }

    public void setLastTagSearchQuery(String lastTagSearchQuery) {
        this.lastTagSearchQuery = lastTagSearchQuery;
    }

    public List<String> getSimilarQueries() {
        return similarQueries;
    }

    public void setSimilarQueries(List<String> similarQueries) {
        this.similarQueries = similarQueries;
    }

    public void updateSearchTagFrequency(String tag) {
        queryDataSource.updateTag(tag);
    }

    public List<String> getTopQueries(int number) {
        return queryDataSource.getTopQueries(number);
    }

    public List<String> getQueriesByPrefix(String prefix) {
        return queryDataSource.getQueriesByPrefix(prefix);
    }

    public boolean isCustomGroupExists(String title) {
        return customGroupDataSource.isTitleExists(title);
    }

    public void addCustomGroup(String title, String hexColor, List<String> tags) {
        // Every call makes a new random UUID and stamps the current time, so adding the same title
        // twice gives two separate groups. Callers check isCustomGroupExists first, and tags may
        // be null.
        customGroupDataSource.addCustomGroup(new CustomGroup(UUID.randomUUID().toString(), title,
                DateTime.now(), 0, hexColor, tags));
    }

    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so the queue is not tied to any
        // activity's lifetime.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to the class name, so
        // cancelPendingRequests(AppController.class.getName()) cancels every request that was
        // queued untagged.
        request.setTag(TextUtils.isEmpty(tag) ? AppController.class.getName() : tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        // If nothing was ever queued there is nothing to cancel, and this check keeps the cancel
        // from building the queue just to empty it.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, so that case reports false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void playClickSoundEffect() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    public void vibrate() {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
    }

    private SharedPreferences getSettings() {
        // The same private file holds both feedback flags.
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public boolean isClickOnTagSelected() {
        // Reads true until the user has stored a value.
        return getSettings().getBoolean(CLICK_ON_TAG_SELECTED, true);
    }

    public void setClickOnTagSelected(boolean selected) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next isClickOnTagSelected already sees the new value.
        getSettings().edit().putBoolean(CLICK_ON_TAG_SELECTED, selected).apply();
    }

    public boolean isVibrateOnTagSelected() {
        return getSettings().getBoolean(VIBRATE_ON_TAG_SELECTED, true);
    }

    public void setVibrateOnTagSelected(boolean selected) {
        getSettings().edit().putBoolean(VIBRATE_ON_TAG_SELECTED, selected).apply();
    }

    public synchronized Tracker getTracker() {
        // synchronized so that concurrent first calls still build just one tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    public InstagramSession getInstagramSession() {
        return instagramSession;
    }

    public String getInstagramAccessToken() {
        // Null when no token is stored.
        return instagramSession.getAccessToken();
    }

    /**
     * The similar tags of query, count of them from offset on.
     */
    public String getSearchApiUrl(String query, int count, int offset) {
        // Builds, for example, query "a b" with count 20 and offset 40 as the base URL followed by
        // "similar?tag=a%20b&count=20&offset=40". Uri.encode keeps spaces and '&' in the query
        // from breaking the parameters.
        return getString(R.string.tag_api_url) + "similar?tag=" + Uri.encode(query)
                + "&count=" + count + "&offset=" + offset;
    }

    /**
     * The known tags that start with query.
     */
    public String getLetstagPrefixApiUrl(String query) {
        return getString(R.string.tag_api_url) + "prefix?q=" + Uri.encode(query);
    }

    /**
     * The Instagram tag endpoint, which answers with the tag's post count.
     */
    public String getInstagramTagCountUrl(String tag) {
        return getString(R.string.instagram_api_url) + "tags/" + Uri.encode(tag)
                + "?access_token=" + Uri.encode(getInstagramAccessToken());
    }
}
