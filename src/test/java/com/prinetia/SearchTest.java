/*
 * Covers how MainActivity turns intents into searches against a local TagServer and what it shows
 * for each outcome: the result grid, the not-found, banned, server and network warnings, and the
 * retry button. It also checks the history that onBackPressed walks, the suggestions content
 * provider, and the long-press popularity popup. Most tests deliver an intent through the stored
 * controller and then poll until the result object, status or warning text changes. tearDown stops
 * the server and resets singletons after every test.
 */
package com.prinetia;

import static com.prinetia.TestSupport.search;
import static com.prinetia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prinetia.model.result.SearchStatus;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tagserver.TagServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private TagServer server;
    /**
     * Kept so later intents reach the same activity through newIntent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.resetSingletons();
    }

    /**
     * Waits until a different result object replaces the current one, so it ends on any outcome,
     * not only SUCCESS; references are compared, so a new result with the same status still
     * counts.
     */
    private void searchAndWait(Intent intent) throws Exception {
        Object before = activity.getSearchResult();
        controller.newIntent(intent);
        waitFor(() -> activity.getSearchResult() != before);
    }

    private String warningText() {
        return ((TextView) activity.findViewById(R.id.warningMessageLayoutText)).getText().toString();
    }

    private GridView grid() {
        return activity.findViewById(R.id.searchResultTagGridView);
    }

    @Test
    public void searchShowsSimilarTagsAndCountsTheQuery() throws Exception {
        // The raw "#Summer!" is expected to become "summer", with the hash and punctuation dropped
        // and the case lowered.
        searchAndWait(search("#Summer!"));
        assertEquals(SearchStatus.SUCCESS, activity.getSearchResult().getSearchStatus());
        assertEquals("summer", activity.getSearchResult().getQuery());
        assertEquals(View.VISIBLE, grid().getVisibility());
        assertEquals("#summer", grid().getAdapter().getItem(0).toString());
        assertEquals("#beach", grid().getAdapter().getItem(1).toString());
        // The search is counted, so it is the only top query.
        assertEquals("[summer]", AppController.getInstance().getTopQueries(5).toString());

        // A VIEW intent whose data is a bare word searches that word.
        searchAndWait(new Intent(Intent.ACTION_VIEW, Uri.parse("sun")));
        assertEquals("sun", activity.getSearchResult().getQuery());
        assertEquals(SearchStatus.SUCCESS, activity.getSearchResult().getSearchStatus());
    }

    @Test
    public void aLinkThatStartsTheAppSearchesItsTag() throws Exception {
        // A link given at launch is searched for its tag path segment, "sun".
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/tags/sun/"))).setup();
        activity = controller.get();
        waitFor(() -> activity.getSearchResult().getSearchStatus() == SearchStatus.SUCCESS);
        assertEquals("sun", activity.getSearchResult().getQuery());

        // A later VIEW intent with no data leaves the current query as it was.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals("sun", activity.getSearchResult().getQuery());
    }

    @Test
    public void unknownAndBannedTagsShowTheirWarnings() throws Exception {
        searchAndWait(search("nosuchtag"));
        assertEquals(SearchStatus.NOT_FOUND, activity.getSearchResult().getSearchStatus());
        assertEquals(activity.getString(R.string.tag_grid_message_not_found), warningText());

        searchAndWait(search("forbidden"));
        assertEquals(SearchStatus.BANNED, activity.getSearchResult().getSearchStatus());
        assertEquals(activity.getString(R.string.tag_grid_message_banned), warningText());
    }

    @Test
    public void serverDownShowsServiceWarningAndRetryRepeatsTheSearch() throws Exception {
        // With the server stopped before the search, the failure is checked through the warning
        // text, so waitFor polls that text rather than the status.
        server.stop();
        controller.newIntent(search("summer"));
        waitFor(() -> warningText().equals(activity.getString(R.string.warning_server_error)));
        View retry = activity.findViewById(R.id.warningMessageLayoutBtn);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // A new server starts before the retry so the repeated request succeeds; then the result
        // fragment shows and the warning layout hides.
        server = TestSupport.startServer();
        retry.performClick();
        waitFor(() -> activity.getSearchResult().getSearchStatus() == SearchStatus.SUCCESS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchResultFargment).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainActivityWarningLayout).getVisibility());
    }

    @Test
    public void noNetworkShowsNetworkWarning() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the network warning is expected even though the server is also
        // down.
        shadowOf(manager).setActiveNetworkInfo(null);
        server.stop();
        controller.newIntent(search("summer"));
        waitFor(() -> warningText().equals(activity.getString(R.string.warning_network_not_available)));
    }

    @Test
    public void historyStepsBackWithoutCalls() throws Exception {
        // Three successful searches build the history; stopping the server then shows the
        // following steps need no request.
        searchAndWait(search("summer"));
        searchAndWait(search("sun"));
        searchAndWait(search("beach"));
        server.stop();

        // Searching "summer" again with the server down still succeeds at once, with no wait, so
        // the stored result is reused.
        controller.newIntent(search("summer"));
        assertEquals("summer", activity.getSearchResult().getQuery());
        assertEquals(SearchStatus.SUCCESS, activity.getSearchResult().getSearchStatus());

        // Back presses step to sun, then to the EMPTY start state; the third finishes the activity
        // and leaves a session timestamp in preferences.
        activity.onBackPressed();
        assertEquals("sun", activity.getSearchResult().getQuery());
        activity.onBackPressed();
        assertEquals(SearchStatus.EMPTY, activity.getSearchResult().getSearchStatus());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("timestamp"));
    }

    /**
     * Runs the provider query on a single-thread executor and waits for it with waitFor, then
     * collects the first text column of every row. Empty text queries the bare suggestion path.
     */
    private List<String> suggestions(String text) throws Exception {
        String path = "content://com.prinetia.provider.SearchSuggestionsProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY
                + (text.isEmpty() ? "" : "/" + text);
        Future<Cursor> query = Executors.newSingleThreadExecutor().submit(
                () -> activity.getContentResolver().query(Uri.parse(path), null, null, null, null));
        waitFor(query::isDone);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = query.get()) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return rows;
    }

    @Test
    public void suggestionsComeFromHistoryDefaultsAndTheTagApi() throws Exception {
        // With no history, the five defaults come back.
        assertEquals("[love, cute, travel, art, style]", suggestions("").toString());
        searchAndWait(search("summer"));
        // A past search goes first and pushes the last default out, keeping five rows.
        assertEquals("[summer, love, cute, travel, art]", suggestions("").toString());
        // "Su" matches without regard to case: the history entry comes first, then tags from the
        // API.
        assertEquals("[summer, sun, sunset, surf, summertime]", suggestions("Su").toString());
        assertEquals("[beach, sun, travel, sunset, love]", suggestions("summer").toString());

        // This socket is opened but nothing ever reads or answers on it, so the other request
        // stays pending in the shared queue.
        try (ServerSocket silent = new ServerSocket(0)) {
            JsonObjectRequest other = new JsonObjectRequest(Request.Method.GET,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/", response -> { }, error -> { });
            AppController.getInstance().addToRequestQueue(other, "other");
            server.stop();
            // With the server down only history matches remain, and the suggestion lookup must not
            // cancel a request that another caller queued.
            assertEquals("[summer]", suggestions("su").toString());
            assertFalse(other.isCanceled());
        }
    }

    @Test
    public void longPressShowsTagCountAndSearchesIt() throws Exception {
        searchAndWait(search("summer"));
        GridView grid = grid();
        // Position 1 is #beach in the summer result, as checked in the first search test.
        View beach = grid.getAdapter().getView(1, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, beach, 1, 1);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        TextView count = popup.getContentView().findViewById(R.id.tagPopularityLayoutCount);
        // The count arrives asynchronously, so the label is polled.
        waitFor(() -> count.getText().toString().equals("4"));
        assertEquals("#beach", ((TextView) popup.getContentView().findViewById(R.id.tagPopularityLayoutName)).getText().toString());

        // The popup's search button searches the tag without its hash and closes the popup.
        popup.getContentView().findViewById(R.id.tagPopularitySearchButton).performClick();
        waitFor(() -> "beach".equals(activity.getSearchResult().getQuery()));
        assertTrue(!popup.isShowing());
    }
}
