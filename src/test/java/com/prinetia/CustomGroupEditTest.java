/*
 * Runs Robolectric tests of CustomGroupEditActivity. They cover saving a group to the database,
 * refusing blank or duplicate titles, how typed text becomes tag tokens, selecting and removing
 * tokens by tap, the colour dialog and suggestions from a local tag server. setUp starts a fresh
 * activity for every test, and tearDown resets the shared singletons.
 */
package com.prinetia;

import static com.prinetia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.CircularProgressButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.prinetia.db.CustomGroupDataSource;
import com.prinetia.model.CustomGroup;
import com.prinetia.view.CustomTagCompletionView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomGroupEditTest {

    private CustomGroupEditActivity activity;
    private CustomTagCompletionView tags;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CustomGroupEditActivity.class);
        tags = activity.findViewById(R.id.customTagCompletionView);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private void type(String text) {
        for (char c : text.toCharArray()) {
            // Inserts one character at a time at the cursor, so the field's text watchers see each
            // keystroke as they would during real typing.
            tags.getText().insert(tags.getSelectionEnd(), String.valueOf(c));
        }
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.customGroupEditNumTagsAddedLabel)).getText().toString();
    }

    private CircularProgressButton saveButton() {
        return activity.findViewById(R.id.customGroupEditSaveBtn);
    }

    private String saveError() {
        saveButton().performClick();
        // Progress -1 is the button's error state. The error dialog is read only after the main
        // looper is advanced by 400 ms, so it must be posted within that delay.
        assertEquals(-1, saveButton().getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void groupIsSavedWithTitleColourAndTags() {
        ((EditText) activity.findViewById(R.id.customGroupEditTitle)).setText(" Beach day ");
        // The trailing space ends the second tag so that it becomes a token.
        type("sun beach ");
        assertEquals("2 hashtags added", label());
        saveButton().performClick();
        // Progress 100 marks a successful save.
        assertEquals(100, saveButton().getProgress());

        CustomGroupDataSource groups = new CustomGroupDataSource(activity);
        groups.open();
        List<CustomGroup> all = groups.getAllCustomGroups();
        assertEquals(1, all.size());
        CustomGroup group = groups.getCustomGroup(all.get(0).getUuid());
        // The title is stored trimmed.
        assertEquals("Beach day", group.getTitle());
        // The default colour is saved when the picker was never used.
        assertEquals("#607D8B", group.getHexColor());
        // Tags are stored with a '#' prefix, in the order they were typed.
        assertEquals("[#sun, #beach]", group.getTags().toString());
        // The creation time must fall within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - group.getCreated().getMillis()) < 60000);
    }

    @Test
    public void blankOrExistingTitlesAreRefused() {
        assertEquals(activity.getString(R.string.edit_group_empty_title_warning), saveError());

        // Added directly with null tags, so only the title clash is under test.
        AppController.getInstance().addCustomGroup("Beach", "#000000", null);
        ((EditText) activity.findViewById(R.id.customGroupEditTitle)).setText("Beach");
        assertEquals("A group titled \"Beach\" already exists", saveError());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        // The neutral button puts the save button back in its idle state, 0.
        assertEquals(0, saveButton().getProgress());
    }

    @Test
    public void typedTextBecomesFilteredUniqueTokens() {
        // Non-letter characters are dropped and '#' is added, so "su!n" becomes "#sun".
        type("su!n ");
        assertEquals("[#sun]", tags.getObjects().toString());
        // "#sun" matches the existing token and is refused as a duplicate.
        type("#sun ");
        assertEquals("[#sun]", tags.getObjects().toString());
        type("a-b ");
        assertEquals("[#sun, #ab]", tags.getObjects().toString());
        // A tab separates input just as a space does.
        type("\tsky ");
        assertEquals("[#sun, #ab, #sky]", tags.getObjects().toString());
        assertEquals("3 hashtags added", label());
        for (int i = 0; i < 30; i++) {
            type("t" + i + " ");
        }
        // Three tokens plus thirty more typed make 33 candidates, but only 30 are kept, so the
        // field caps tokens at 30.
        assertEquals(30, tags.getObjects().size());
    }

    private void tapToken(int token) {
        // Runs pending layout first, so getLayout reflects every token.
        shadowOf(Looper.getMainLooper()).idle();
        Layout layout = tags.getLayout();
        // Each token covers two characters, so token 1 starts at offset 2. The taps select "#sea",
        // select "#sky" and then deselect "#sky".
        int index = 2 * token;
        // The extra 2 px keep the tap inside the token's first character.
        float x = layout.getPrimaryHorizontal(index) + tags.getTotalPaddingLeft() + 2;
        float y = layout.getLineTop(layout.getLineForOffset(index)) + tags.getTotalPaddingTop() + 2;
        long now = SystemClock.uptimeMillis();
        tags.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void selectedTokensAreRemoved() {
        type("sun sea sky ");
        activity.findViewById(R.id.customGroupEditRemoveTagsBtn).performClick();
        // With nothing selected, a toast appears and no token is removed.
        assertEquals(activity.getString(R.string.edit_group_empty_deletion_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(3, tags.getObjects().size());

        tapToken(1);
        tapToken(2);
        tapToken(2);
        assertEquals("[#sea]", tags.getSelectedTokens().toString());
        activity.findViewById(R.id.customGroupEditRemoveTagsBtn).performClick();
        assertEquals("[#sun, #sky]", tags.getObjects().toString());
        assertEquals("2 hashtags added", label());
    }

    @Test
    public void colourIsTakenOnAcceptOnly() {
        FloatingActionButton button = activity.findViewById(R.id.editGroupColorPickerBtn);
        button.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        LobsterPicker picker = dialog.getCustomView().findViewById(R.id.shadeslider);
        picker.setColor(0xFF2196F3);
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Cancelling leaves the button at the default colour.
        assertEquals(0xFF607D8B, button.getColorNormal());

        button.performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        picker = dialog.getCustomView().findViewById(R.id.shadeslider);
        picker.setColor(0xFF2196F3);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(picker.getColor(), button.getColorNormal());
        // The check compares against picker.getColor rather than the literal value, and this line
        // makes sure the accepted colour really differs from the default.
        assertFalse(picker.getColor() == 0xFF607D8B);

        ((EditText) activity.findViewById(R.id.customGroupEditTitle)).setText("Blue");
        saveButton().performClick();
        CustomGroupDataSource groups = new CustomGroupDataSource(activity);
        groups.open();
        // The saved colour is the low 24 bits as six uppercase hex digits, so 0xFF2196F3 is stored
        // as "#2196F3".
        assertEquals(String.format("#%06X", 0xFFFFFF & picker.getColor()), groups.getAllCustomGroups().get(0).getHexColor());
    }

    @Test
    public void suggestionsComeFromTheTagSearch() throws Exception {
        type("sun ");
        // The searches for "su" and "sun" may still wait in the queue; none may answer once the server is up.
        AppController.getInstance().cancelPendingRequests("IG_SEARCH_TAG");
        // Started only after the pending searches are cancelled.
        tagserver.TagServer server = TestSupport.startServer();
        try {
            type("su");
            // Polls until the server's reply has set the suggestion adapter.
            waitFor(() -> tags.getAdapter() != null);
            ListAdapter suggestions = tags.getAdapter();
            assertEquals(4, suggestions.getCount());
            assertEquals("#summer", suggestions.getItem(0));
            tags.showDropDown();
            shadowOf(Looper.getMainLooper()).idle();
            // Clicking the first suggestion adds it after the existing token.
            shadowOf(activity.getApplication()).getLatestListPopupWindow().performItemClick(0);
            assertEquals("[#sun, #summer]", tags.getObjects().toString());
        } finally {
            // Stopped even when an assertion fails, so later tests do not inherit a running
            // server.
            server.stop();
        }
    }
}
