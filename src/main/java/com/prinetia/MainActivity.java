/*
 * Runs the app's single tag search screen: a query from the search field, a search intent or a tag
 * link is normalized and sent as a JSON request, and the reply becomes a SearchResult shown by the
 * search result fragment. Earlier results are kept in a back stack, so a repeated query is served
 * from memory and the back key walks back through past searches. Picked tags, the last result and
 * the footer state are written to preferences on save and restored in onCreate only when under
 * fifteen minutes old. A navigation drawer, banner ad, rate prompt, tag count popup and problem
 * report dialog sit around that flow, and warnings replace the result fragment when a request
 * fails.
 */
package com.prinetia;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.prinetia.callback.PickedTagsLayoutManager;
import com.prinetia.callback.TagGridViewManager;
import com.prinetia.fragment.PickedTagsFragment;
import com.prinetia.fragment.SearchResultFragment;
import com.prinetia.fragment.WarningLayoutFragment;
import com.prinetia.model.StatusBarTagAction;
import com.prinetia.model.result.SearchResult;
import com.prinetia.model.result.SearchStatus;
import com.prinetia.util.Utils;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondarySwitchDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both implemented interfaces are served by forwarding to the picked tags and search result
 * fragments, so this activity holds only the state that spans them: the search history, focus
 * flag, popup tag and drawer toggle.
 */
public class MainActivity extends AppCompatActivity implements TagGridViewManager, PickedTagsLayoutManager {

    private final String TAG = MainActivity.class.getCanonicalName();
    /**
     * Stack of earlier results: searchSimilarTags pushes the result it replaces and may pull one
     * out again by query, and onBackPressed pops the newest; when empty, back leaves the activity.
     */
    private LinkedList<SearchResult> searchHistory = new LinkedList<>();

    /**
     * One listener instance is shared; attached to the toolbar in onCreate, so a touch there
     * collapses the picked tags footer and hides the keyboard.
     */
    private View.OnTouchListener outsideFooterTouchListener = new MainActivity.OutsideFooterLayoutTouchListener();
    /**
     * 1000 ms * 60 * 15 = 900000 ms; saved state older than this is ignored by loadPreferences.
     */
    private static final long SESSION_DURATION = 1000 * 60 * 15; // 15 min

    private SearchView searchView;
    private Toolbar toolbar;

    private PopupWindow oneLinePopupWindow;
    private Typeface roboto;

    public boolean showcaseShown;
    /**
     * Passed to the result fragment on every grid update; false while the search field has focus
     * and set back to true when a search reply arrives.
     */
    private boolean viewPagerInFocus = true;

    /**
     * Tag of the most recent tag count popup, stored without its "#"; the popup's search button
     * searches it and the search reply writes it into the search field.
     */
    private CharSequence tagInPopup = "";

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    /**
     * Static, so every instance and the listener classes write the same spinner; it is assigned in
     * a runnable posted from onCreate, so it is still null until that runnable has run.
     */
    public static ProgressBarIndeterminate searchProgressSpinner = null;

    /**
     * Key and file name read by isRateButtonAvailable to decide whether the drawer shows the rate
     * item.
     */
    private static final String RATE_PREF_KEY_IS_AGREE_SHOW_DIALOG = "android_rate_is_agree_show_dialog";
    private static final String RATE_PREF_FILE_NAME = "android_rate_pref_file";


    private Drawer mainDrawer;
    /**
     * True while the two feedback switches are inserted under the settings item; flipped each time
     * that item is clicked.
     */
    private boolean clickItemOpened = false;

    /**
     * Static handle to the newest instance, replaced on every onCreate, through which other
     * classes reach the warning methods.
     */
    public static MainActivityWrapper activityWrapper;

    private WarningLayoutFragment warningFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before setContentView because a window feature can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When the stored session is active the dialog is shown and the session is reset right
        // after, so it appears once for that session.
        if (AppController.getInstance().getInstagramSession().isActive() ) {
            showGalleryRemovedDialog();
            AppController.getInstance().getInstagramSession().reset();
        }

        // initialize application wide Roboto font
        roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");


        // checks if rate dialog hast to be displayed
        checkRateDialogCriteria();

        // The toolbar must be found before initDrawer, since the drawer builder attaches to it.
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        // handles to Toolbar touch events (collapse PickedTagsLayout)
        toolbar.setOnTouchListener(outsideFooterTouchListener);

        setSupportActionBar(toolbar);

        // initialize MaterialDrawer
        initDrawer();

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The search view is looked up inside the toolbar, not the whole activity layout.
        searchView = (SearchView) toolbar.findViewById(R.id.action_search);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));

        if (searchView != null) {
            View searchPlateView = searchView.findViewById(R.id.search_plate);
            if (searchPlateView != null) {
                searchPlateView.setBackgroundColor(ContextCompat.getColor(this, R.color.orange_logo));
            }
            searchView.setIconifiedByDefault(false);
            // Focus on the search field collapses the footer including its status bar; losing
            // focus brings the status bar back.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        hideFooterLayout(true);
                        viewPagerInFocus = false;
                    } else {
                        displayStatusBar();
                        viewPagerInFocus = true;
                    }
                }
            });
            // Ties the view to this activity's searchable configuration, so submitted queries come
            // back as ACTION_SEARCH intents for handleIntent.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            String lastQuery = AppController.getInstance().getLastTagSearchQuery();
            if ( ! lastQuery.isEmpty() ) {
                searchView.setQuery(lastQuery, false);
            }
        }

        Handler handler = new Handler();
        // Posting defers the lookup until after onCreate returns on the main thread, so the
        // spinner is found once the layout is attached and then hidden.
        handler.post(new Runnable() {
            @Override
            public void run() {
                searchProgressSpinner = (ProgressBarIndeterminate) findViewById(R.id.searchProgressSpinner);
                searchProgressSpinner.setVisibility(View.INVISIBLE);
            }
        });


        mAdView = (AdView) findViewById(R.id.adView);

        // Re-read in onResume as well, so a change made while another screen was in front is
        // picked up.
        showcaseShown = getSharedPreferences("showcase_context_menu_v1_shown", Context.MODE_PRIVATE)
                .getBoolean("showcase_context_menu_v1_shown", false);

        // Replaces any wrapper left by an earlier instance so outside callers reach this one.
        activityWrapper = new MainActivityWrapper(this);

        // Restores state first, so a search carried by the launching intent, handled next,
        // replaces the restored result and pushes it onto the history.
        loadPreferences();

        // A search or link that starts the activity is handled like a later one; a recreated
        // activity has handled its intent already.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    /**
     * Loads only while the banner is GONE; it stays hidden until the listener sees a successful
     * load, and a failure hides it again.
     */
    public void requestBannerAd() {
        if ( mAdView.getVisibility() == View.GONE ) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    mAdView.setVisibility(View.GONE);
                }
                @Override
                public void onAdLoaded() {
                    // Counts every successful load in its own preference file, e.g. a stored 3
                    // becomes 4.
                    SharedPreferences sharedPref = getSharedPreferences("banner_num_loaded", Context.MODE_PRIVATE);
                    int numLoaded = sharedPref.getInt("banner_num_loaded", 0);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("banner_num_loaded", ++numLoaded);
                    editor.apply();
                    if ( mAdView.getVisibility() == View.GONE ) {
                        mAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showcaseShown = getSharedPreferences("showcase_context_menu_v1_shown", Context.MODE_PRIVATE)
                .getBoolean("showcase_context_menu_v1_shown", false);
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {

        // Back closes, in priority: the open drawer, the expanded footer, then either leaves the
        // screen when no history is left or restores the previous search.
        if(mainDrawer!=null && mainDrawer.isDrawerOpen()){
            mainDrawer.closeDrawer();
        }
        else if ( getPickedTagsFragment().isFooterLayoutVisible() ) {
            hideFooterLayout(false);
        }
        else if (searchHistory.size() == 0) {
            // Before leaving, the current query is saved as the last query and preferences are
            // written so a return within the session restores this screen.
            AppController.getInstance().setLastTagSearchQuery(getSearchResultFragment().getSearchResult().getQuery());
            savePreferences();
            super.onBackPressed();
        } else {
            // Any warning covering the results is removed first so the restored result is visible.
            vibrate();
            if(getWarningFragment().isVisible()){
                getWarningFragment().setLayoutVisibility(View.GONE);
                getSearchResultFragment().setLayoutVisibility(View.VISIBLE);
            }
            // Pops the newest result and puts its query back into the field and the app wide last
            // query before redisplaying the grid with the picked tags.
            SearchResult searchResult = searchHistory.removeLast();
            String query = searchResult.getQuery();
            searchView.setQuery(query, false);
            AppController.getInstance().setLastTagSearchQuery(query);
            setSearchResult(searchResult);
            updateTagSearchResultView(getPickedTags());
            grantFocusToSearchResults();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls, such as the recreate check in onStart,
        // read it and not the launching one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Lowercases and deletes every char that is not a letter, a 0-9 digit or underscore, e.g.
     * "#Sun Set!" becomes "sunset"; a query of only symbols becomes empty and is not searched.
     */
    private String normalizeQuery(String query) {
        return query.toLowerCase().replaceAll("[^\\p{L}0-9_]","");
    }

    private void handleIntent(Intent intent) {
        // Focus moves to the results before any search, so the search field's focus listener
        // restores the status bar.
        grantFocusToSearchResults();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = normalizeQuery(intent.getStringExtra(SearchManager.QUERY));
            if (query.length() > 0) {
                searchSimilarTags(query);
            }
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A suggestion's data is the tag itself, a link's tag is its last path segment, e.g.
            // "https://example.com/tags/sun/" searches "sun"; no data searches nothing.
            Uri data = intent.getData();
            String tag = data == null ? null : data.getLastPathSegment();
            String query = tag == null ? "" : normalizeQuery(tag);
            if (query.length() > 0) {
                searchSimilarTags(query);
            }
        }
    }

    @Override
    public SearchResult getSearchResult() {
        return getSearchResultFragment().getSearchResult();
    }

    @Override
    public void setSearchResult(SearchResult searchResult) {
        getSearchResultFragment().setSearchResult(searchResult);
    }

    @Override
    public void grantFocusToSearchResults() {
        getSearchResultFragment().requestFocus();
    }

    @Override
    public void updateTagSearchResultView(List<String> pickedTags) {
        // The focus flag is passed along so the fragment knows whether the results or the search
        // field hold focus.
        getSearchResultFragment().updateAndDisplayTagGridView(pickedTags, viewPagerInFocus);
    }

    @Override
    public void updateAndDisplayStatusBar(StatusBarTagAction action, String tag) {
        getPickedTagsFragment().updateAndDisplayStatusBar(action, tag);
    }

    @Override
    public void hideFooterLayout(boolean hideStatusBar) {
        getPickedTagsFragment().hideFooterLayout(hideStatusBar);
    }

    @Override
    public void displayFooterLayout() {
        getPickedTagsFragment().displayFooterLayout();
    }

    @Override
    public void displayStatusBar() {
        getPickedTagsFragment().displayStatusBar();
    }

    /**
     * Returns a new empty list when the fragment is not found, so callers can iterate without a
     * null check.
     */
    public List<String> getPickedTags() {
        PickedTagsFragment fragment = getPickedTagsFragment();
        return fragment != null ? fragment.getPickedTags() : new LinkedList<String>();
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // The overflow menu hides item icons by default; the private setOptionalIconsVisible of
        // the MenuBuilder class is invoked by reflection to show them, and any failure is only
        // logged.
        if (menu != null) {
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(Exception e){
                    Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, and item selection below is likewise consumed
        // without action.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Runs one search: records an analytics event, shows the query, then either reuses a result
     * from the history or sends a request whose reply arrives in SimilarTagsResponseListener or
     * SimilarTagsErrorListener.
     */
    public void searchSimilarTags(String query) {
        // notify Google Analytics about the user intent
        AppController.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Search Bar")
                .setAction("Submit")
                .setLabel("Search Tag")
                .setValue(1)
                .build());
        // set query to search view
        searchView.setQuery(query, false);
        // update recent and more popular queries views

        if ( ! AppController.getInstance().getLastTagSearchQuery().equals(query) ) {
            AppController.getInstance().setLastTagSearchQuery(query);
            AppController.getInstance().updateSearchTagFrequency(query);
        }


        // find query in the series of successful searches
        // if user have already searched for this query during this session
        // retrieve result from search history and don't proceed to api
        SearchResult searchResult = null;
        // A match is taken out of the history while being shown, so it is never both current and
        // stored; the first match from the oldest end wins.
        for (Iterator<SearchResult> it = searchHistory.iterator(); it.hasNext(); ) {
            SearchResult sr = it.next();
            if ( query.equals(sr.getQuery()) ) {
                searchResult = sr;
                it.remove();
                break;
            }
        }
        // check if search of this tag was successful earlier
        if ( searchResult != null ) {
            setSearchResult(searchResult);
            updateTagSearchResultView(getPickedTags());
            grantFocusToSearchResults();
        }
        else {
            // On a miss the result now on screen is pushed before it is replaced; results with any
            // other status, such as ERROR or BANNED, are dropped.
            searchResult = getSearchResult();
            SearchStatus status = searchResult.getSearchStatus();
            if ( status.equals(SearchStatus.SUCCESS) || status.equals(SearchStatus.EMPTY) ||
                    status.equals(SearchStatus.NOT_FOUND) ) {
                searchHistory.add(searchResult);
            }
            // Posted to the main thread; the reply listeners post the hide the same way.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    searchProgressSpinner.setVisibility(View.VISIBLE);
                }
            });
            String url = AppController.getInstance().getSearchApiUrl(
                    query, 60, 0);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                    url, new SimilarTagsResponseListener(),  new SimilarTagsErrorListener());
            // 10000 ms timeout and zero retries, so a slow server ends in the error listener after
            // about ten seconds.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Add the request to the RequestQueue.
            AppController.getInstance().addToRequestQueue(jsObjRequest, "SIMILAR_REQUEST_TAG");
        }
    }


    private static String makeFragmentName(int viewPagerId, int index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }

    /**
     * Hides the spinner and picks the warning: no network on the device, or otherwise the service
     * as unavailable.
     */
    private class SimilarTagsErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    searchProgressSpinner.setVisibility(View.GONE);
                }
            });
            if ( ! AppController.getInstance().isNetworkAvailable() ) {
                showNetworkNotAvailableWarning();
            } else {
                showServiceNotAvailableWarning();
            }
        }
    }

    /**
     * Turns the JSON reply into a SearchResult by its "code" field; the finally block hides the
     * spinner, redraws the grid and returns focus even after a JSON error.
     */
    private class SimilarTagsResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject jsonObject) {
            String query = "";
            List<String> similarQueries = new LinkedList<>();
            Map<String, Integer> hashtags = new HashMap<>();
            try {
                // 200 is a hit, 404 not found, 400 banned, and any other code an error.
                int code = jsonObject.getInt("code");

                switch (code) {
                    case 200:
                        query = jsonObject.getString("tag");
                        JSONArray jsonArray = jsonObject.getJSONArray("tags");
                        // we will display only several of the most popular suggestions
                        int numOfSimilarTags = Math.min(5, jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i ++){
                            CharSequence tag = jsonArray.getJSONArray(i).getString(0);
                            hashtags.put("#" + tag, i);
                            // A single & evaluates both bounds; the upper bound is inclusive, so
                            // with five or more tags five suggestions are kept.
                            if ((i <= numOfSimilarTags & (i >= 1))) {
                                similarQueries.add(tag.toString());
                            }
                        }
                        // Fewer than two tags, e.g. a list of one, is stored as NOT_FOUND with
                        // whatever tags were read.
                        if ( hashtags.size() > 1  ) {
                            SearchResult searchResult = new SearchResult(query, SearchStatus.SUCCESS, hashtags);
                            setSearchResult(searchResult);
                            //Warning layout
                            if(!getSearchResultFragment().isVisible())
                            {
                                getSearchResultFragment().setLayoutVisibility(View.VISIBLE);
                                getWarningFragment().setLayoutVisibility(View.GONE);
                            }
                        }
                        else {
                            setSearchResult(new SearchResult(query, SearchStatus.NOT_FOUND, hashtags));
                        }
                        // The finally block sets the field again to the last query, so that value
                        // is what stays shown.
                        searchView.setQuery(tagInPopup, false);
                        break;

                    case 404:
                        query = jsonObject.getString("tag");
                        setSearchResult(new SearchResult(query, SearchStatus.NOT_FOUND, hashtags));
                        break;

                    // The tag is not read here, so the banned result keeps the empty query.
                    case 400:
                        setSearchResult(new SearchResult(query, SearchStatus.BANNED, hashtags));
                        break;

                    default:
                        setSearchResult(new SearchResult(query, SearchStatus.ERROR, hashtags));
                        break;
                }
            } catch (JSONException e) {
                setSearchResult(new SearchResult(query, SearchStatus.ERROR, hashtags));

            } finally {
                // finally code block gets executed anyway, either if exception wasn't thrown
                // or if it was caught

                // save every similar tag found to a store
                AppController.getInstance().setSimilarQueries(similarQueries);

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        searchProgressSpinner.setVisibility(View.INVISIBLE);
                    }
                });

                // Set before the grid update below, so the fragment redraws with the results in
                // focus.
                viewPagerInFocus = true;

                updateTagSearchResultView(getPickedTags());
                searchView.setQuery(AppController.getInstance().getLastTagSearchQuery(), false);
                grantFocusToSearchResults();

            }

        }
    }

    public void vibrate() {
        AppController.getInstance().vibrate();
    }

    public void playClickSoundEffect() {
        AppController.getInstance().playClickSoundEffect();
    }

    /**
     * Does nothing when no view has focus, since the keyboard is hidden through a focused view's
     * window token.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Fragments are looked up by container id on each call; they return null when no fragment is
     * attached there.
     */
    private PickedTagsFragment getPickedTagsFragment() {
        return (PickedTagsFragment) getSupportFragmentManager().findFragmentById(
                R.id.pickedTagsLayout);
    }
    private SearchResultFragment getSearchResultFragment() {
        return (SearchResultFragment) getSupportFragmentManager().findFragmentById(
                R.id.searchResultFargment);
    }
    private WarningLayoutFragment getWarningFragment() {
        return (WarningLayoutFragment) getSupportFragmentManager().findFragmentById(
                R.id.mainActivityWarningLayout);
    }


    /**
     * Multiplies by screen density and truncates, e.g. 114 dp at density 2.0 gives 228 px and 3 dp
     * at 1.5 gives 4 px.
     */
    public int dpToPixels(int dp) {
        float d = this.getResources().getDisplayMetrics().density;
        return (int)(dp * d);
    }

    /**
     * Only a missing network is reported with a toast; other count errors leave the popup's count
     * text unchanged.
     */
    private class InstagramTagCountErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if ( ! AppController.getInstance().isNetworkAvailable() ) {
                Toast toast = Toast.makeText(
                        MainActivity.this,
                        R.string.warning_network_not_available,
                        Toast.LENGTH_SHORT
                );
                toast.show();
            }
        }
    }

    /**
     * Shows a centered popup with the tag and its count, loads the count asynchronously, and
     * closes it after 2200 ms whether or not the count arrived.
     */
    public void showTagCountPopup(String tag) {
        // notify Google Analytics about the user intent
        AppController.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Popup")
                .setAction("Display")
                .setLabel("Popup Menu")
                .setValue(1)
                .build());

        final PopupWindow tagCountPopupWindow = new PopupWindow(this);

        // initialize popup
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(
                R.layout.popup_tag_on_long_press_2,
                (ViewGroup) findViewById(R.id.tagLongPressPopUp)
        );
        TextView count;
        ImageView searchButton;
        TextView tagName;

        // name of the tag
        tagName = (TextView) layout.findViewById(R.id.tagPopularityLayoutName);
        // "#sun" is stored as "sun"; the field is shared, so a later popup replaces the tag that
        // an earlier popup's button would search.
        tagInPopup = tag.replace("#", "");
        tagName.setText(tag);

        // count
        count = (TextView) layout.findViewById(R.id.tagPopularityLayoutCount);
        count.setTypeface(roboto);

        // search button
        searchButton = (ImageView) layout.findViewById(R.id.tagPopularitySearchButton);
        searchButton.setSoundEffectsEnabled(false);
        // The button collapses the footer, closes this popup and searches the stored tag, with its
        // own click sound and vibration.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Google Analytic
                AppController.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Popup")
                        .setAction("Click")
                        .setLabel("Popup Tag Search")
                        .setValue(1)
                        .build());
                playClickSoundEffect();
                vibrate();
                // close pickedTagsLayout if it's expanded
                hideFooterLayout(false);
                // close the popup window
                tagCountPopupWindow.dismiss();
                // search for tag query
                searchSimilarTags(tagInPopup.toString());
            }
        });

        tagCountPopupWindow.setOutsideTouchable(true);
        tagCountPopupWindow.setTouchable(true);
        tagCountPopupWindow.setContentView(layout);
        tagCountPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tagCountPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tagCountPopupWindow.setAnimationStyle(R.style.PopupAnimation);
        tagCountPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Shown before the request is sent, so the count fills in while the popup is visible.
        tagCountPopupWindow.showAtLocation(layout, Gravity.CENTER_VERTICAL, 0, 0);

        // build the tag count url
        String tagCountUrl = AppController.getInstance().getInstagramTagCountUrl(
            tag.replace("#", "")
        );

        JsonObjectRequest countRequest = new JsonObjectRequest(
            Request.Method.GET,
            tagCountUrl,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The count sits at data.media_count; on a JSON error it is skipped silently,
                    // and the text view is looked up again in case the layout lacks it.
                    Integer count = 0;
                    try {
                        count = response.getJSONObject("data").getInt("media_count");
                        TextView tv = (TextView) tagCountPopupWindow.getContentView().findViewById(R.id.tagPopularityLayoutCount);
                        if ( tv != null ) {
                            tv.setText(Utils.splitDecimal(count.toString()));
                        }
                    } catch (JSONException e) {
                    }
                }
            }, new InstagramTagCountErrorListener());
        countRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under TAG so the timer below can cancel it along with any other request carrying
        // that tag.
        AppController.getInstance().addToRequestQueue(countRequest, TAG);

        Handler handler = new Handler();
        // After 2200 ms the pending count request is cancelled and the popup dismissed, so a late
        // reply has nothing to update.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppController.getInstance().cancelPendingRequests(TAG);
                tagCountPopupWindow.dismiss();
            }
        }, 2200);
    }

    /**
     * Shows a one line message popup at the bottom, lifted 114 dp, and dismisses it after 1200 ms.
     */
    public void showOneLinePopup(CharSequence message) {
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.custom_toast_1_line,
                (ViewGroup) findViewById(R.id.custom_popup_1_layout));

        TextView messageView = (TextView) layout.findViewById(R.id.custom_popup_1_message);
        messageView.setText(message);
        Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        messageView.setTypeface(roboto);

        oneLinePopupWindow = new PopupWindow(this);
        oneLinePopupWindow.setOutsideTouchable(true);
        oneLinePopupWindow.setTouchable(true);
        oneLinePopupWindow.setContentView(layout);
        oneLinePopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        oneLinePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        oneLinePopupWindow.setAnimationStyle(R.style.PopupAnimation);
        oneLinePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        oneLinePopupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, dpToPixels(114));

        // The runnable keeps this exact window, so a later call that replaces the field cannot
        // make an older timer close the newer popup.
        final PopupWindow popupWindow = oneLinePopupWindow;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        }, 1200);
    }

    /**
     * Asks for the banner on every start; the request is skipped while the banner is already
     * shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        requestBannerAd();
        // An intent carrying "recreate" makes the activity save its state and restart; the extra
        // is removed first so it no longer reads true.
        boolean recreate = getIntent().getBooleanExtra("recreate", false);
        if ( recreate ) {
            savePreferences();
            getIntent().removeExtra("recreate");
            recreate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is written to preferences as well, so it survives beyond this instance's bundle
        // for the length of a session.
        savePreferences();
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores query, picked tags, status bar, result and footer only when saved within
     * SESSION_DURATION; otherwise nothing is touched.
     */
    private void loadPreferences() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        Long timestamp = sharedPreferences.getLong("timestamp", 0l);
        // A missing timestamp reads as 0, which is always far outside the session window.
        if ( isActiveSession(timestamp) ) {
            // search view
            String lastQuery = sharedPreferences.getString("last_query", "");
            searchView.setQuery(lastQuery, false);
            // picked tags
            Set<String> savedPickedTags = sharedPreferences.getStringSet(
                    "picked_tags_v2", new HashSet<String>());
            Map<String, Integer> pickedTagsMap = new HashMap<>();
            // Each entry is "tag" tab "order", e.g. "#sun\t2"; the stored set has no order, so the
            // number restores it.
            for (String tagOrderPair : savedPickedTags) {
                String[] tuple = tagOrderPair.split("\\t");
                String tag = tuple[0];
                Integer order = Integer.valueOf(tuple[1]);
                pickedTagsMap.put(tag, order);
            }
            // sortMapByOrder also drops tags the fragment already holds as picked.
            getPickedTagsFragment().setPickedTags(sortMapByOrder(pickedTagsMap));
            // status bar
            if ( getPickedTags().size() > 0 ) {
                String lastAdded = getPickedTags().get(getPickedTags().size() - 1);
                updateAndDisplayStatusBar(StatusBarTagAction.ADD, lastAdded);
            }
            // search results
            String savedStatus = sharedPreferences.getString("search_status", "empty");
            SearchStatus searchStatus = SearchStatus.fromString(savedStatus);
            if ( searchStatus == SearchStatus.SUCCESS ) {
                Set<String> savedSearchResultTags = sharedPreferences.getStringSet(
                        "search_result_tags_v2", new HashSet<String>());

                Map<String, Integer> searchResultTags = new HashMap<>();
                for (String tagOrderPair : savedSearchResultTags) {
                    String[] tuple = tagOrderPair.split("\\t");
                    String tag = tuple[0];
                    Integer order = Integer.valueOf(tuple[1]);
                    searchResultTags.put(tag, order);
                }
                getSearchResultFragment().setSearchResult(
                        new SearchResult(lastQuery, SearchStatus.SUCCESS, searchResultTags));
            } else {
                getSearchResultFragment().setSearchResult(
                        new SearchResult(lastQuery, SearchStatus.EMPTY, new HashMap<String, Integer>()));
            }
            // picked tags layout
            if ( sharedPreferences.getBoolean("footer_layout_visible", false) ) {
                displayFooterLayout();
            }
            // app wide variables
            AppController.getInstance().setLastTagSearchQuery(lastQuery);
        }
    }

    /**
     * True when less than 900000 ms have passed since the saved time, e.g. ten minutes later is
     * active and twenty minutes later is not.
     */
    private boolean isActiveSession(long oldTimestamp) {
        long now = System.currentTimeMillis();
        return now - oldTimestamp < SESSION_DURATION;
    }

    /**
     * Orders keys by their Integer value, smallest first, and leaves out any key already in the
     * picked tags.
     */
    private <T> List<T> sortMapByOrder(Map<T, Integer> map) {
        SortedSet<Map.Entry<T, Integer>> sortedSet = new TreeSet<>(
                new Comparator<Map.Entry<T, Integer>>() {
                    @Override
                    public int compare(Map.Entry<T, Integer> lhs, Map.Entry<T, Integer> rhs) {
                    // Equal orders compare as 1 and never 0, so the TreeSet keeps both entries
                    // instead of merging them as duplicates.
                    int res = lhs.getValue().compareTo(rhs.getValue());
                    return res != 0 ? res : 1;
                    }
                });
        sortedSet.addAll(map.entrySet());
        List<T> result = new LinkedList<>();
        for (Map.Entry<T, Integer> entry : sortedSet ) {
            // getPickedTags is read on every entry, so the filter uses the fragment's current
            // list.
            if ( ! getPickedTags().contains(entry.getKey())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }


    /**
     * Saves the time, current query, picked tags, footer state and, for a successful result, its
     * tags, for loadPreferences to restore within the session window.
     */
    private void savePreferences() {

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // get params
        long timestamp = System.currentTimeMillis();

        // save params
        editor.putLong("timestamp", timestamp);
        editor.putString("last_query", getSearchResult().getQuery());
        // save picked tags
        HashSet<String> savedPickedTags = new HashSet<>();
        for (int i=0; i< getPickedTags().size(); i++){
            String tag = getPickedTags().get(i);
            // Each picked tag is stored with its list position, e.g. the third tag "#sun" as
            // "#sun\t2".
            String tuple = String.format("%s\t%d", tag, i);
            savedPickedTags.add(tuple);
        }

        // Result tags are written only for SUCCESS with their rank values; any other status is
        // saved as EMPTY, and loadPreferences then ignores the stored result tags.
        if ( getSearchResult().getSearchStatus() == SearchStatus.SUCCESS ) {

            // save search results
            HashSet<String> searchResultTags = new HashSet<>();
            for ( Map.Entry<String, Integer> entry : getSearchResult().getResultTags().entrySet() ) {
                searchResultTags.add(String.format(
                        "%s\t%d", entry.getKey(), entry.getValue()));
            }
            editor.putStringSet("search_result_tags_v2", searchResultTags);
            editor.putString("search_status", getSearchResult().getSearchStatus().getStatus());
        } else {
            editor.putString("search_status", SearchStatus.EMPTY.getStatus());
        }

        editor.putStringSet("picked_tags_v2", savedPickedTags);
        // Footer state is read from the fragment at save time.
        editor.putBoolean("footer_layout_visible", getPickedTagsFragment().isFooterLayoutVisible());
       // commit changes
        editor.apply();
    }

    /**
     * Collapses the footer and hides the keyboard on any touch of the view it is set on.
     */
    public class OutsideFooterLayoutTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Taking focus can move it off the search field, whose focus listener then shows the
            // status bar again.
            v.requestFocus();
            hideFooterLayout(false);
            hideKeyboard();
            // Returning false leaves the touch unconsumed, so the view still handles it normally.
            return false;
        }
    }

    /**
     * Each warning method hides the result fragment, shows the warning fragment and then sets its
     * message.
     */
    public void showNetworkNotAvailableWarning() {
        getSearchResultFragment().setLayoutVisibility(View.GONE);
        getWarningFragment().setLayoutVisibility(View.VISIBLE);
        getWarningFragment().showNetworkNotAvailableWarning();
    }

    public void showServiceNotAvailableWarning() {
        getSearchResultFragment().setLayoutVisibility(View.GONE);
        getWarningFragment().setLayoutVisibility(View.VISIBLE);
        getWarningFragment().showServiceNotAvailableWarning();
    }

    public void showWarning(String warning) {
        getSearchResultFragment().setLayoutVisibility(View.GONE);
        getWarningFragment().setLayoutVisibility(View.VISIBLE);
        getWarningFragment().showWarning(warning);
    }

    /**
     * The rate library tracks launches on monitor, using 7 install days, 7 launches and a remind
     * interval of 1, with a later button; clicks are only logged.
     */
    private void checkRateDialogCriteria() {
        AppRate.with(this)
                .setInstallDays(7)
                .setLaunchTimes(7)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();
        // An analytics event is sent only when the dialog actually appears.
        boolean meetsConditions = AppRate.showRateDialogIfMeetsConditions(this);
        if ( meetsConditions ) {
            AppController.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Rating")
                    .setAction("Display")
                    .setLabel("Show Rate Dialog")
                    .setValue(1)
                    .build());
        }
    }


    /**
     * Opens the store app by its market scheme and falls back to the store's web page when no app
     * handles that scheme.
     */
    private void launchMarket() {
        String appPackageName = "com.letstag";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Builds the report dialog with autoDismiss off, so it stays open until a callback closes it,
     * e.g. after an empty message.
     */
    private void reportProblem() {

        new MaterialDialog.Builder(this)
                .customView(R.layout.report_dialog, true)
                .positiveText(getResources().getString(R.string.send_btn_text).toUpperCase())
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        View customView = materialDialog.getCustomView();
                        if(customView != null) {
                            EditText editText = (EditText) customView.findViewById(R.id.report_dialog_edit_text);

                            String message = editText.getText().toString();
                            AppController.getInstance().playClickSoundEffect();
                            // Only spaces are removed before the check, so a message of only
                            // spaces is rejected while one with a tab or newline passes.
                            if (message.replace(" ", "").isEmpty()) {
                                showOneLinePopup("Message cannot be empty");
                            }
                            else {
                                sendReport(message);
                                materialDialog.dismiss();
                            }
                        }
                    }
                })
                .negativeText(R.string.cancel_button_text)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        AppController.getInstance().playClickSoundEffect();
                        materialDialog.dismiss();
                    }
                })
                .contentGravity(GravityEnum.CENTER)
                .backgroundColor(ContextCompat.getColor(MainActivity.this, R.color.white_background))
                .autoDismiss(false)
                .build().show();
    }

    /**
     * Hands the report to an email app through a chooser; when no app can take it, a toast shows
     * the stored warning.
     */
    private void sendReport(String message) {
        String warning = getResources().getString(R.string.email_client_warning);

        // The text gets two newlines, then the Android release and device name appended after the
        // message.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Letstag problem report");
        i.putExtra(Intent.EXTRA_TEXT, message +
                "\n\nandroid "+Build.VERSION.RELEASE+", "+
                getDeviceName());
        try {
            startActivity(Intent.createChooser(i, getResources().getString(R.string.send_email_title)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this, warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns "" for null or empty input; otherwise uppercases only the first char, e.g. "acme"
     * becomes "Acme".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it, e.g. maker "acme" with
     * model "X1" gives "Acme X1", and model "acme X1" gives "Acme X1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Missing key reads as true, so the rate item is shown only once the rate library's stored
     * flag is false.
     */
    private boolean isRateButtonAvailable(){
        SharedPreferences mPreference = getSharedPreferences(RATE_PREF_FILE_NAME, Context.MODE_PRIVATE);
        return !mPreference.getBoolean(RATE_PREF_KEY_IS_AGREE_SHOW_DIALOG,true);
    }


    /**
     * Builds the drawer and its click handler keyed by identifier: 2 help, 3 rate, 4 report, 5 the
     * settings item, and 5000 and 5001 the two feedback switches.
     */
    private void initDrawer(){

        PrimaryDrawerItem helpItem = new PrimaryDrawerItem().withIdentifier(2).withName(getResources().getString(R.string.help_button_text))
                .withIcon(ContextCompat.getDrawable(this, R.drawable.info_item_icon)).withTextColor(ContextCompat.getColor(this,R.color.coolGrayColor))
                .withSelectedTextColor(ContextCompat.getColor(this, R.color.coolGrayColor));

        PrimaryDrawerItem reportItem = new PrimaryDrawerItem().withIdentifier(4).withName(getResources().getString(R.string.report_button_text))
                .withIcon(ContextCompat.getDrawable(this, R.drawable.alert_message_icon)).withTextColor(ContextCompat.getColor(this,R.color.coolGrayColor))
                .withSelectedTextColor(ContextCompat.getColor(this, R.color.coolGrayColor));

        helpItem.withSelectedColor(ContextCompat.getColor(this, R.color.light_gray));
        reportItem.withSelectedColor(ContextCompat.getColor(this, R.color.light_gray));

        SecondaryDrawerItem clickSettingItem = new SecondaryDrawerItem()
                .withName(getResources().getString(R.string.selection_feedback_button_text)).withTextColor(ContextCompat.getColor(this,R.color.coolGrayColor))
                .withIcon(ContextCompat.getDrawable(this, R.drawable.click_icon_gray)).withIdentifier(5).withSelectable(false);


        // The switches are not added at build time; clicking the settings item inserts or removes
        // them.
        SecondarySwitchDrawerItem clickSwitcher = new SecondarySwitchDrawerItem()
                .withName(getResources().getString(R.string.click_button_text)).withLevel(2)
                .withChecked(AppController.getInstance().isClickOnTagSelected())
                .withLevel(2).withIdentifier(5000)
                .withIcon(ContextCompat.getDrawable(this, R.drawable.low_volume_icon))
                .withSelectable(false)
                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(IDrawerItem iDrawerItem, CompoundButton compoundButton, boolean checked) {
                        AppController.getInstance().setClickOnTagSelected(checked);
                    }
                });

        SecondarySwitchDrawerItem vibrateSwitcher = new SecondarySwitchDrawerItem()
                .withName(getResources().getString(R.string.vibrate_button_click)).withLevel(2)
                .withChecked(AppController.getInstance().isVibrateOnTagSelected())
                .withLevel(2).withIdentifier(5001)
                .withIcon(ContextCompat.getDrawable(this, R.drawable.vibration_mode_icon))
                .withSelectable(false)
                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(IDrawerItem iDrawerItem, CompoundButton compoundButton, boolean checked) {
                        AppController.getInstance().setVibrateOnTagSelected(checked);
                    }
                });



        // Closing on click is off, so each case decides whether the drawer closes; the settings
        // item and its switches keep it open.
        mainDrawer = new DrawerBuilder().withActivity(this).withToolbar(toolbar)
                .withHeader(R.layout.drawer_header)
                .withTranslucentStatusBarShadow(true)
                .withCloseOnClick(false)
                .withSliderBackgroundColor(ContextCompat.getColor(this,R.color.white_background))
                .withSelectedItem(-1) // disable selected item
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener(){
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        // Clearing the selection keeps items from staying highlighted after a
                        // click.
                        if (drawerItem != null) {
                            drawerItem.withSetSelected(false);
                            switch ((int) drawerItem.getIdentifier()){
                                case 2:
                                        AppController.getInstance().playClickSoundEffect();
                                        Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                        mainDrawer.closeDrawer();
                                    break;
                                case 3:
                                        AppController.getInstance().playClickSoundEffect();
                                        launchMarket();
                                        mainDrawer.closeDrawer();
                                    break;
                                case 4:
                                        AppController.getInstance().playClickSoundEffect();
                                        reportProblem();
                                        mainDrawer.closeDrawer();
                                    break;
                                // Works only while clickItemOpened matches what is in the drawer;
                                // the switches are inserted at the settings item's current
                                // position.
                                case 5: {
                                    // toggle the feedback switches below the settings item
                                    if (clickItemOpened)
                                        mainDrawer.removeItems(5000, 5001);
                                    else {
                                        int curPos = mainDrawer.getPosition(drawerItem);
                                        mainDrawer.addItemsAtPosition(curPos, clickSwitcher, vibrateSwitcher);
                                    }
                                    clickItemOpened = !clickItemOpened;
                                    break;
                                }
                                // Switch rows handle their change in their own listeners, so a
                                // click on them does nothing here and keeps the drawer open.
                                case 5000:
                                    break;
                                case 5001:
                                    break;
                                // Any other identifier, such as one the shown items do not set,
                                // just closes the drawer.
                                default:
                                    mainDrawer.closeDrawer();
                            }

                        }
                        // Returning true consumes every click, so the drawer library takes no
                        // further action of its own.
                        return true;
                    }
                })

                .build();
        // Items are added in order: help, rate when allowed, report, then the settings section and
        // its item.
        mainDrawer.addItem(helpItem);
        if(isRateButtonAvailable()) {
            PrimaryDrawerItem rateItem = new PrimaryDrawerItem().withIdentifier(3).withName(getResources().getString(R.string.rate_button_text))
                    .withIcon(ContextCompat.getDrawable(this, R.drawable.rate_star_icon)).withTextColor(ContextCompat.getColor(this,R.color.coolGrayColor))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.coolGrayColor));
            rateItem.withSelectedColor(ContextCompat.getColor(this, R.color.light_gray));
            mainDrawer.addItem(rateItem);
        }
        mainDrawer.addItems(
                reportItem,
                new SectionDrawerItem().withName(getResources().getString(R.string.settings_button_text)),
                clickSettingItem

        );
    }

    /**
     * Shown once from onCreate when the stored session is active; only an OK button closes it.
     */
    private void showGalleryRemovedDialog(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.gallery_removed_dialog_title))
                .titleColor(ContextCompat.getColor(this,R.color.steelBlueColor))
                .content(getResources().getString(R.string.gallery_removed_dialog_content))
                .contentColor(ContextCompat.getColor(this,R.color.coolGrayColor))
                .positiveText("OK")
                .contentGravity(GravityEnum.CENTER)
                .backgroundColor(ContextCompat.getColor(this, R.color.white_background))
                .build().show();
    }

    /**
     * Holds the activity that created it and forwards warning calls to it, so outside code can
     * show or hide warnings.
     */
    public static class MainActivityWrapper{

        MainActivity mainActivity;

        public MainActivityWrapper(MainActivity mainActivity){
            this.mainActivity = mainActivity;
        }

        public void showNetworkNotAvailableWarning(){
            mainActivity.showNetworkNotAvailableWarning();
        }

        /**
         * Reports the warning fragment's visibility, so callers can decide whether to call
         * hideWarningLayout.
         */
        public boolean isWarningVisible(){
            return mainActivity.getWarningFragment().isVisible();
        }

        public void hideWarningLayout(){
            mainActivity.getWarningFragment().setLayoutVisibility(View.GONE);
            mainActivity.getSearchResultFragment().setLayoutVisibility(View.VISIBLE);
        }

        public void showWarning(String message){
            mainActivity.showWarning(message);
        }
    }
}
