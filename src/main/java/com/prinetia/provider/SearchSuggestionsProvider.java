/*
 * Supplies rows for the Android search suggestion list as a MatrixCursor. query cleans the last
 * URI segment, then takes local queries from AppController (top, similar or prefix-matched ones).
 * For inputs of two or more characters it also runs a blocking remote lookup through Volley in
 * getSuggestions. Local rows come first with a clock icon, and remote or default tags then fill
 * the slots left below NUMBER_OF_SUGGESTIONS once duplicates are dropped. The inner error listener
 * unblocks the waiting future, cancels requests tagged REQUEST_TAG and shows a toast when
 * AppController reports no connectivity.
 */
package com.prinetia.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.prinetia.AppController;
import com.prinetia.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestionsProvider extends ContentProvider {
    private final static String AUTHORITY = SearchSuggestionsProvider.class.getName();
    /**
     * Built once when the class loads; used only when the no-text path finds fewer top queries
     * than NUMBER_OF_SUGGESTIONS.
     */
    private final static List<String> DEFAULT_TAGS = getDefaultTags();
    /**
     * Cap on the total row count; popular rows count toward it first, and similar rows fill
     * whatever remains.
     */
    private final static int NUMBER_OF_SUGGESTIONS = 5;
    /**
     * Volley tag attached to each suggestion request so the error listener can cancel all of them
     * together.
     */
    private final static String REQUEST_TAG = "instagram_query_suggestion";

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Both URIs point at drawables in this app's own package: the clock marks rows from
        // popular queries, and the transparent pixel marks the rest.
        Uri transparentIcon = Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/transparent_pixel");
        Uri clockIcon = Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/clock_icon60");


        List<String> popularTags = new LinkedList<>();
        List<String> similarTags = new LinkedList<>();

        // Lowercases the segment and keeps only letters in any script, digits and underscores, so
        // "#Street-Art 2" becomes "streetart2".
        String query = uri.getLastPathSegment().toLowerCase().replaceAll("[^\\p{L}0-9_]", "");

        // When nothing has been typed, the last segment is SUGGEST_URI_PATH_QUERY itself, which
        // survives the cleaning unchanged; that case shows top queries padded with defaults.
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            popularTags = AppController.getInstance().getTopQueries(NUMBER_OF_SUGGESTIONS);
            if (popularTags.size() < NUMBER_OF_SUGGESTIONS) {
                // copy, so that removing duplicates below leaves the defaults intact
                similarTags = new LinkedList<>(DEFAULT_TAGS);
            }
        } else {
            // Repeating the last tag search reuses AppController's stored similar queries instead
            // of the network, and popular rows stay empty in this branch.
            if (query.equals(AppController.getInstance().getLastTagSearchQuery())) {
                similarTags = AppController.getInstance().getSimilarQueries();
            } else {
                popularTags = AppController.getInstance().getQueriesByPrefix(query);
                try {
                    // Single-character input skips the remote call, so only prefix matches from
                    // AppController are shown.
                    if (query.length() > 1) {
                        similarTags = getSuggestions(query);
                    } else {
                        similarTags = new LinkedList<>();
                    }

                } catch (Exception e) {
                    // similarTags is still the empty list from its declaration whenever
                    // getSuggestions throws, so a failed lookup leaves only the popular rows
                    // either way.
                    if (isNetworkAvailable()) {
                        similarTags = new LinkedList<>();
                    }
                }
            }
        }

        //return cursor
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_ICON_1,
        });

        // Every popular tag gets a row with ids 0 to n-1, the tag as both display text and intent
        // data, and the clock icon; this loop applies no cap.
        for (int i = 0; i < popularTags.size(); i++) {
            String tag = popularTags.get(i);
            Object[] row = new Object[]{Integer.toString(i), tag, tag, clockIcon.toString()};
            cursor.addRow(row);
        }

        // Removes the first equal entry of each popular tag from the similar list so that no tag
        // is shown twice; this changes the list in place.
        for (String t : popularTags) {
            similarTags.remove(t);
        }

        // Similar row ids continue after the popular ones, and a row is added only while the total
        // is below five. Example: with 3 popular rows and 4 similar tags, the first two similar
        // tags get ids 3 and 4, giving five rows in all.
        int counter = popularTags.size();
        for (int i = 0; i < similarTags.size(); i++) {
            if (counter < NUMBER_OF_SUGGESTIONS) {
                String tag = similarTags.get(i);
                Object[] row = new Object[]{Integer.toString(counter), tag, tag, transparentIcon};
                cursor.addRow(row);
                counter++;
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The provider only serves queries: type lookups and writes do nothing and return null or
        // 0.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Blocks the calling thread until Volley delivers the response or the error listener fails the
     * future, then returns the strings of the "tags" array in order. An interruption, a request
     * failure or a missing "tags" key is rethrown as a plain Exception, which query catches.
     */
    private List<String> getSuggestions(String query) throws Exception {
        List<String> tags = new LinkedList<>();
        // The future acts both as the success listener and as the value that get() waits on.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        try {
            String url = AppController.getInstance().getLetstagPrefixApiUrl(query);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, future, new LetstagTagSearchErrorListener(future));

            AppController.getInstance().addToRequestQueue(request, REQUEST_TAG);

            // get() has no timeout here, so it returns only once a response or an error arrives.
            JSONObject jsonResult = future.get();
            JSONArray jsonArray = jsonResult.getJSONArray("tags");

            for (int i = 0; i < jsonArray.length(); i++) {
                String tagValue = (String) jsonArray.get(i);
                tags.add(tagValue);
            }

        } catch (InterruptedException | ExecutionException | JSONException e) {
            throw new Exception();
        }
        return tags;
    }

    /**
     * Returns a fresh LinkedList because the list from Arrays.asList is fixed-size and would
     * reject remove.
     */
    private static List<String> getDefaultTags() {
        String[] defaultTags = new String[]{"love", "cute", "travel", "art", "style"};
        return new LinkedList<>(Arrays.asList(defaultTags));
    }

    /**
     * True only when there is an active network and it reports itself connected; with no active
     * network the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Non-static so that it can reach the provider's getContext for the toast.
     */
    private class LetstagTagSearchErrorListener implements Response.ErrorListener {

        private final RequestFuture<JSONObject> future;

        LetstagTagSearchErrorListener(RequestFuture<JSONObject> future) {
            this.future = future;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Ends the wait in getSuggestions, whose caller then shows the local rows alone.
            future.onErrorResponse(volleyError);

            // Cancels the pending suggestion requests, those tagged REQUEST_TAG, and no others.
            AppController.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return REQUEST_TAG.equals(request.getTag());
                }
            });

            // The toast appears only when AppController reports no connectivity, so server errors
            // while online fail without a message.
            if (!AppController.getInstance().isNetworkAvailable()) {
                Toast toast = Toast.makeText(getContext(), R.string.warning_network_not_available,
                        Toast.LENGTH_SHORT);
                toast.show();
            }

        }

    }
}
