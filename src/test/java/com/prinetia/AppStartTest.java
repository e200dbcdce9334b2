/*
 * Runs Robolectric tests of app start. They cover the main screen's initial empty-search state,
 * the dialog shown once when an Instagram token is stored, the drawer's help, rate and report
 * entries, and the help pager with its dot indicator. Each test builds its activities fresh, and
 * tearDown resets shared singletons through TestSupport so that AppController state does not carry
 * over between tests.
 */
package com.prinetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.materialdrawer.Drawer;

import github.chenupt.springindicator.viewpager.ScrollerViewPager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Without this reset, the next test would see the previous test's AppController and its
        // open data sources.
        TestSupport.resetSingletons();
    }

    private static Drawer drawer(MainActivity activity) throws Exception {
        // Reads a private field by name, so renaming mainDrawer breaks every test that uses this
        // helper.
        Field field = MainActivity.class.getDeclaredField("mainDrawer");
        field.setAccessible(true);
        Drawer drawer = (Drawer) field.get(activity);
        // Opened without animation so that items can be selected at once.
        drawer.getDrawerLayout().openDrawer(Gravity.START, false);
        return drawer;
    }

    @Test
    public void mainActivityOpensWithEmptySearchWarning() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView warning = activity.findViewById(R.id.warningMessageLayoutText);
        assertEquals(activity.getString(R.string.message_empty_tag_search_results), warning.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainActivityWarningLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.searchResultFargment).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.searchProgressSpinner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertNotNull(activity.findViewById(R.id.action_search));
        // The rate library's launch counter shows this start was counted exactly once.
        assertEquals(1, activity.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
    }

    @Test
    public void oldInstagramSessionShowsGalleryRemovedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token is stored before the activity starts, and any
        // stored token makes the session active.
        app.getSharedPreferences("instagram_session", Context.MODE_PRIVATE).edit().putString("access_token", "t").commit();
        Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.gallery_removed_dialog_title), ((MaterialDialog) dialog).getTitleView().getText().toString());
        // Showing the dialog also clears the stored session.
        assertFalse(AppController.getInstance().getInstagramSession().isActive());

        Robolectric.setupActivity(MainActivity.class);
        // A second start shows no new dialog, because the latest dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void drawerHelpAndRateOpenTheirPages() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With default rate settings, no drawer item has identifier 3.
        assertEquals(-1, drawer(activity).getPosition(3));

        // Once this flag is stored as false, the rebuilt drawer's item 3 opens the rate page.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0).edit()
                .putBoolean("android_rate_is_agree_show_dialog", false).commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        Drawer drawer = drawer(activity);
        drawer.setSelection(2, true);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        drawer.setSelection(3, true);
        // With no activity checks, the market link starts directly.
        assertEquals("market://details?id=com.letstag", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.letstag"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, only an intent that resolves can start. Only the web URL has a
        // resolver, so this selection has to fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        drawer.setSelection(3, true);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void reportProblemNeedsAMessageThenSendsIt() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        drawer(activity).setSelection(4, true);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText message = dialog.getCustomView().findViewById(R.id.report_dialog_edit_text);
        // A message of only spaces counts as empty: a popup warns and the dialog stays open.
        message.setText("  ");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TextView popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.custom_popup_1_message);
        assertEquals("Message cannot be empty", popup.getText().toString());
        assertTrue(dialog.isShowing());

        message.setText("Search is slow");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The sent text is the message, then a blank line, then device details that begin with the
        // Android release.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Search is slow\n\nandroid " + Build.VERSION.RELEASE + ", "));
    }

    @Test
    public void helpShowsTwoGuidePagesWithIndicator() {
        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        ScrollerViewPager pager = activity.findViewById(R.id.viewpager_help_activity);
        ViewGroup indicator = activity.findViewById(R.id.indicator_help_activity);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(R.drawable.help_guide_1, shadowOf(((ImageView) pager.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Before any scrolling, the first dot is the selected one.
        assertTrue(indicator.getChildAt(0).isSelected());

        // Switching pages without a smooth scroll still fires onPageSelected, which moves the dot
        // selection.
        pager.setCurrentItem(1, false);
        assertTrue(indicator.getChildAt(1).isSelected());
        assertFalse(indicator.getChildAt(0).isSelected());
        assertEquals(R.drawable.help_guide_2, shadowOf(((ImageView) pager.getChildAt(1)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.help_footer_close_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
