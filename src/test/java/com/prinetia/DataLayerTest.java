/*
 * Exercises the SQLite data sources, two adapters and two small view helpers under Robolectric,
 * with no server involved. Each test builds its own data source from the application context and
 * calls open() before any read or write. After every test, tearDown calls
 * TestSupport.resetSingletons. The query test checks the stored count by reading the tag_frequency
 * table directly through DatabaseHelper, then compares the ranked and prefix lists. The UI tests
 * inflate adapter rows into a bare FrameLayout parent and feed hand-built MotionEvents to a swipe
 * listener.
 */
package com.prinetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prinetia.adapter.CustomGroupAdapter;
import com.prinetia.adapter.TabsPageAdapter;
import com.prinetia.db.AppConfigsDataSource;
import com.prinetia.db.CustomGroupDataSource;
import com.prinetia.db.DatabaseHelper;
import com.prinetia.db.QueryDataSource;
import com.prinetia.model.CustomGroup;
import com.prinetia.model.TagSpan;
import com.prinetia.view.SwipeTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Every data source in these tests is built from this same context, so they all reach the same
     * DatabaseHelper.getInstance result.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the next test builds its data sources afresh instead of
        // continuing from the last one's singletons.
        TestSupport.resetSingletons();
    }

    @Test
    public void queriesAreCountedAndRanked() {
        QueryDataSource queries = new QueryDataSource(context);
        queries.open();
        // Eight updates over five distinct tags give sun 3, sea 2, and summer, surf and sky 1
        // each; the three ties at 1 are why later checks never assert their order.
        for (String tag : new String[] {"sun", "sun", "sun", "sea", "sea", "summer", "surf", "sky"}) {
            queries.updateTag(tag);
        }
        // Reads the raw frequency column, bypassing the data source, so the stored count is
        // checked and not only the ranking built from it.
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("select frequency from tag_frequency where tag = ?", new String[] {"sun"});
        // moveToFirst must come before getInt; the row only exists if the first updateTag for
        // "sun" inserted it and the next two added to it.
        cursor.moveToFirst();
        assertEquals(3, cursor.getInt(0));
        cursor.close();
        // With 3 and 2 leading, a limit of 2 returns exactly sun then sea.
        assertEquals("[sun, sea]", queries.getTopQueries(2).toString());
        List<String> prefixed = queries.getQueriesByPrefix("s");
        // Prefix "s" matches all five tags, yet three come back, so the prefix lookup is expected
        // to cap its result at three, highest frequency first.
        assertEquals(3, prefixed.size());
        assertEquals("[sun, sea]", prefixed.subList(0, 2).toString());
        // Only the first element is asserted for "su" because summer and surf tie at 1 behind sun.
        assertEquals("[sun]", queries.getQueriesByPrefix("su").subList(0, 1).toString());
    }

    @Test
    public void customGroupsAreStoredWithTheirTags() {
        CustomGroupDataSource groups = new CustomGroupDataSource(context);
        groups.open();
        DateTime created = DateTime.now();
        groups.addCustomGroup(new CustomGroup("u1", "Beach", created, 0, "#607D8B", Arrays.asList("#sun", "#sea")));
        // This group passes null tags; the check below expects it to read back as an empty list,
        // not null.
        groups.addCustomGroup(new CustomGroup("u2", "Empty", created, 0, "#000000", null));

        CustomGroup beach = groups.getCustomGroup("u1");
        assertEquals("Beach", beach.getTitle());
        assertEquals("[#sun, #sea]", beach.getTags().toString());
        // isEqual compares instants, so a round-tripped DateTime passes even if its zone or
        // chronology object differs.
        assertTrue(created.isEqual(beach.getCreated()));
        assertEquals("#607D8B", beach.getHexColor());
        assertEquals(Integer.valueOf(0), beach.getFrequency());
        assertTrue(groups.getCustomGroup("u2").getTags().isEmpty());
        // An unknown id is expected to give null rather than throw.
        assertNull(groups.getCustomGroup("nope"));
        assertEquals(2, groups.getAllCustomGroups().size());
        assertTrue(groups.isTitleExists("Beach"));
        // Title lookup is expected to be case-sensitive: "Beach" exists, "beach" does not.
        assertFalse(groups.isTitleExists("beach"));
    }

    @Test
    public void appConfigsAreStoredByName() {
        AppConfigsDataSource configs = new AppConfigsDataSource(context);
        configs.open();
        configs.addAppConfig("theme", "dark");
        assertEquals("dark", configs.getAppConfig("theme"));
        // A missing name is expected to read back as an empty string, not null.
        assertEquals("", configs.getAppConfig("missing"));
    }

    @Test
    public void groupRowShowsTitleCountAndPreview() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<CustomGroup> list = new ArrayList<>();
        list.add(new CustomGroup("u1", "Beach", DateTime.now(), 0, "#607D8B", Arrays.asList("#sun", "#sea", "#sky")));
        // An empty list, not null, so the empty-group text is what gets checked.
        list.add(new CustomGroup("u2", "Empty", DateTime.now(), 0, "#000000", Collections.<String>emptyList()));
        CustomGroupAdapter adapter = new CustomGroupAdapter(activity, R.layout.custom_group_row, list);
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(0, null, parent);
        assertEquals("Beach", ((TextView) row.findViewById(R.id.groupThumbnailTitle)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.groupThumbnailNumTags)).getText().toString());
        // The preview joins tags with single spaces and ends with "..." even when every tag fits.
        assertEquals("#sun #sea #sky...", ((TextView) row.findViewById(R.id.groupThumbnailTags)).getText().toString());
        // The first row is passed back as convertView, so the adapter must overwrite every field
        // of a reused view, including the count and preview.
        View empty = adapter.getView(1, row, parent);
        assertEquals("Group is empty...", ((TextView) empty.findViewById(R.id.groupThumbnailTags)).getText().toString());
        assertEquals("0", ((TextView) empty.findViewById(R.id.groupThumbnailNumTags)).getText().toString());
    }

    @Test
    public void everyTabHasAFragment() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        TabsPageAdapter adapter = new TabsPageAdapter(activity.getSupportFragmentManager(), activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            // The page title is the assertion message, so a missing fragment names its tab.
            assertNotNull(adapter.getPageTitle(i).toString(), adapter.getItem(i));
        }
    }

    /**
     * Sends a down at one point and an up at another with identical timestamps, so only distance
     * matters; returns what the listener reports for the up event. The view argument is null, so
     * the listener must not use it.
     */
    private static boolean swipe(SwipeTouchListener listener, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        listener.onTouch(null, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        return listener.onTouch(null, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void swipesNeedMoreThanOneHundredPixels() {
        List<String> seen = new ArrayList<>();
        // The overridden callbacks record each direction in order, so the final check covers both
        // which callbacks fired and how many.
        SwipeTouchListener listener = new SwipeTouchListener(null) {
            @Override
            public void onRightToLeftSwipe() {
                seen.add("left");
            }

            @Override
            public void onLeftToRightSwipe() {
                seen.add("right");
            }

            @Override
            public void onTopToBottomSwipe() {
                seen.add("down");
            }

            @Override
            public void onBottomToTopSwipe() {
                seen.add("up");
            }
        };
        // A 150 px horizontal move counts as right-to-left.
        assertTrue(swipe(listener, 300, 0, 150, 0));
        assertTrue(swipe(listener, 150, 0, 300, 0));
        // 201 minus 100 is 101 px, just over the threshold, so a move of exactly 100 would not
        // count.
        assertTrue(swipe(listener, 0, 100, 0, 201));
        assertTrue(swipe(listener, 0, 201, 0, 100));
        // A diagonal of exactly 100 px on each axis exceeds neither, so no callback fires and
        // onTouch returns false.
        assertFalse(swipe(listener, 200, 200, 100, 100));
        assertEquals("[left, right, down, up]", seen.toString());
    }

    @Test
    public void tagSpanStripsOneLeadingHash() {
        // Only one leading hash is removed: "##a" keeps its second hash, and a tag without one is
        // unchanged.
        String[][] cases = {{"#travel", "travel"}, {"##a", "#a"}, {"art", "art"}};
        for (String[] c : cases) {
            // An anonymous subclass with an empty onClick is enough to reach getTag.
            TagSpan span = new TagSpan(c[0], 0) {
                @Override
                public void onClick(View widget) {
                }
            };
            assertEquals(c[1], span.getTag());
        }
    }
}
