/*
 * Drives MainActivity's tag-picking flow against a local TagServer; every test starts from an
 * activity that has already searched "summer" and shows its result grid. Tags are picked by
 * clicking grid items, and the tests then check the picked list, the status bar, the footer chips,
 * popups recorded by Robolectric, the clipboard, and the session saved in the activity's private
 * preferences. Some tests build further MainActivity instances to see what carries over through
 * preferences, which is why tearDown both stops the server and resets singletons.
 */
package com.prinetia;

import static com.prinetia.TestSupport.search;
import static com.prinetia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.prinetia.model.result.SearchStatus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tagserver.TagServer;

@RunWith(RobolectricTestRunner.class)
public class PickTest {

    private TagServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server starts before the activity, so the first search has something to reach.
        server = TestSupport.startServer();
        activity = searched(Robolectric.buildActivity(MainActivity.class).setup());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.resetSingletons();
    }

    /**
     * setup() has already run the lifecycle; the query arrives as a new intent, and the call
     * blocks until the status becomes SUCCESS. Activities built later in a test reuse it.
     */
    private static MainActivity searched(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.get();
        controller.newIntent(search("summer"));
        waitFor(() -> activity.getSearchResult().getSearchStatus() == SearchStatus.SUCCESS);
        return activity;
    }

    private GridView grid() {
        return activity.findViewById(R.id.searchResultTagGridView);
    }

    /**
     * The adapter is read again on every call because picking a tag removes it from the grid and
     * unpicking puts it back.
     */
    private List<String> gridTags() {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            tags.add(grid().getAdapter().getItem(i).toString());
        }
        return tags;
    }

    /**
     * indexOf gives -1 for a tag not in the grid, so callers only tap tags the summer result holds
     * and that are not picked yet. The view is built from the adapter because the grid is never
     * laid out.
     */
    private void tapGridTag(String tag) {
        int position = gridTags().indexOf(tag);
        grid().performItemClick(grid().getAdapter().getView(position, null, grid()), position, position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the newest popup the application showed, so call it right after the action that should
     * produce one.
     */
    private String popupText() {
        return ((TextView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.custom_popup_1_message)).getText().toString();
    }

    private ViewGroup chips() {
        return activity.findViewById(R.id.flowLayout);
    }

    @Test
    public void pickedTagsGoToTheStatusBarAndFooter() {
        tapGridTag("#beach");
        tapGridTag("#sun");
        // The picked list keeps tap order, and the first tag has left the grid.
        assertEquals("[#beach, #sun]", activity.getPickedTags().toString());
        assertFalse(gridTags().contains("#beach"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statusBarLayout).getVisibility());
        assertEquals("2", text(R.id.statusBarNumber));
        // The status bar reports only the last action, here the second pick.
        assertEquals("#sun added", text(R.id.statusBarAction));

        // Tapping the status bar opens the footer with one chip per picked tag.
        activity.findViewById(R.id.statusBarLayout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footerLayout).getVisibility());
        assertEquals(2, chips().getChildCount());

        // Chips follow picked order, so child 0 is #beach and removing it returns it to the grid;
        // the next click on child 0 then removes #sun.
        chips().getChildAt(0).performClick();
        assertEquals("[#sun]", activity.getPickedTags().toString());
        assertEquals("#beach removed", text(R.id.statusBarAction));
        assertTrue(gridTags().contains("#beach"));
        chips().getChildAt(0).performClick();
        // With nothing picked, both the status bar and the footer hide.
        assertEquals(View.GONE, activity.findViewById(R.id.statusBarLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.footerLayout).getVisibility());
    }

    @Test
    public void thirtyTagsAtMost() {
        // Fills the list straight to 30 without going through the grid.
        for (int i = 0; i < 30; i++) {
            activity.getPickedTags().add("#t" + i);
        }
        tapGridTag("#beach");
        // The 31st tap is refused: the size stays 30 and the limit message pops up instead.
        assertEquals(30, activity.getPickedTags().size());
        assertEquals(activity.getString(R.string.tags_toast_massage), popupText());
    }

    @Test
    public void submitCopiesHandleAndTags() {
        tapGridTag("#beach");
        activity.findViewById(R.id.submitBtnLayout).performClick();
        // One tag gives the singular message; two tags give a counted one.
        assertEquals("Hashtag copied", popupText());
        tapGridTag("#sun");
        activity.findViewById(R.id.submitBtnLayout).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard receives the handle followed by the picked tags in order, joined by single
        // spaces.
        assertEquals("@ExampleHandle #beach #sun", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("2 hashtags copied", popupText());
    }

    @Test
    public void clearCanBeUndoneForTwoSeconds() {
        tapGridTag("#beach");
        tapGridTag("#sun");
        activity.findViewById(R.id.clearBtnLayout).performClick();
        // Advancing the main looper 200 ms lets the posted updates run while staying inside the
        // undo window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.getPickedTags().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.statusBarLayout).getVisibility());
        assertTrue(gridTags().contains("#beach"));
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(activity.getString(R.string.tags_cleared_toast),
                ((TextView) popup.findViewById(R.id.clearButtonPopupMessage)).getText().toString());
        // Tapping the popup image inside the window restores both tags in their old order and
        // reopens the footer.
        popup.findViewById(R.id.clearButtonPopupImage).performClick();
        assertEquals("[#beach, #sun]", activity.getPickedTags().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footerLayout).getVisibility());

        activity.findViewById(R.id.clearBtnLayout).performClick();
        // 2500 ms runs past the two-second window: the popup closes and the next pick starts from
        // an empty list instead of bringing back the old tags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        tapGridTag("#beach");
        assertEquals("[#beach]", activity.getPickedTags().toString());
    }

    @Test
    public void sessionComesBackWithinFifteenMinutes() throws Exception {
        tapGridTag("#sun");
        tapGridTag("#beach");
        activity.findViewById(R.id.statusBarLayout).performClick();
        // Saving state writes "timestamp" into the activity's private preferences; the test then
        // moves it back to stand for elapsed time.
        activity.onSaveInstanceState(new Bundle());
        long saved = activity.getPreferences(Context.MODE_PRIVATE).getLong("timestamp", 0);
        // Fourteen minutes back is still inside the window, so a new activity restores the picks,
        // query, result tags, open footer and last status action.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("timestamp", saved - 14 * 60 * 1000).commit();
        MainActivity restored = Robolectric.setupActivity(MainActivity.class);
        assertEquals("[#sun, #beach]", restored.getPickedTags().toString());
        assertEquals("summer", restored.getSearchResult().getQuery());
        assertEquals(SearchStatus.SUCCESS, restored.getSearchResult().getSearchStatus());
        assertEquals(activity.getSearchResult().getResultTags(), restored.getSearchResult().getResultTags());
        assertEquals(View.VISIBLE, restored.findViewById(R.id.footerLayout).getVisibility());
        assertEquals("#beach added", ((TextView) restored.findViewById(R.id.statusBarAction)).getText().toString());

        // Exactly fifteen minutes back counts as expired, so the limit is exclusive: the new
        // activity starts with no picks and an EMPTY result.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("timestamp", saved - 15 * 60 * 1000).commit();
        MainActivity expired = Robolectric.setupActivity(MainActivity.class);
        assertTrue(expired.getPickedTags().isEmpty());
        assertEquals(SearchStatus.EMPTY, expired.getSearchResult().getSearchStatus());
    }

    @Test
    public void showcaseFollowsTheFirstResultOnce() throws Exception {
        // The first successful search in setUp is expected to have started ShowcaseSearchActivity.
        Intent showcase = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowcaseSearchActivity.class.getName(), showcase.getComponent().getClassName());
        ShowcaseSearchActivity screen = Robolectric.setupActivity(ShowcaseSearchActivity.class);
        // The count label is compared exactly as rendered, grouping commas included.
        assertEquals("223,458,810", ((TextView) screen.findViewById(R.id.showcasePopupLayoutCount)).getText().toString());
        assertEquals("GOT IT", ((TextView) screen.findViewById(R.id.showcaseButton)).getText().toString());
        screen.findViewById(R.id.showcaseButton).performClick();
        assertTrue(screen.isFinishing());

        // A later activity with the same successful search starts nothing, so the showcase does
        // not return once it has been dismissed.
        MainActivity later = searched(Robolectric.buildActivity(MainActivity.class).setup());
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void feedbackSwitchesLastAndGovernTagTaps() throws Exception {
        // mainDrawer is private, so reflection fetches it to reach the drawer items.
        Field field = MainActivity.class.getDeclaredField("mainDrawer");
        field.setAccessible(true);
        Drawer drawer = (Drawer) field.get(activity);
        // Opening without animation and selecting item 5 makes the drawer list hold the row with
        // identifier 5001.
        drawer.getDrawerLayout().openDrawer(Gravity.START, false);
        drawer.setSelection(5, true);
        RecyclerView list = drawer.getRecyclerView();
        // The RecyclerView is measured and laid out by hand at 800 by 2000; without it no view
        // holders exist and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        ViewGroup vibrateRow = (ViewGroup) list.findViewHolderForAdapterPosition(drawer.getPosition(5001)).itemView;
        CompoundButton vibrateSwitch = findSwitch(vibrateRow);
        // The switch starts checked; one click turns it off, and the new setting must reach the
        // next activity.
        assertTrue(vibrateSwitch.isChecked());
        vibrateSwitch.performClick();

        // A fresh activity reads the stored setting, so tapping a tag must now leave the vibrator
        // idle.
        activity = searched(Robolectric.buildActivity(MainActivity.class).setup());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        tapGridTag("#beach");
        assertFalse(shadowOf(vibrator).isVibrating());

        // After item 5 is selected a second time, the drawer holds no row for 5001, so getPosition
        // returns -1.
        drawer.setSelection(5, true);
        assertEquals(-1, drawer.getPosition(5001));
    }

    /**
     * Depth-first search for the first CompoundButton under group, or null if there is none; a
     * matching subtree is searched twice, once to test it and once to return the hit.
     */
    private static CompoundButton findSwitch(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CompoundButton) {
                return (CompoundButton) child;
            }
            if (child instanceof ViewGroup && findSwitch((ViewGroup) child) != null) {
                return findSwitch((ViewGroup) child);
            }
        }
        return null;
    }
}
