/*
 * Keeps the user's ordered list of picked tags and drives the status bar, the expandable footer of
 * tag chips, and the copy, clear and undo actions on that list. Tapping the status bar toggles the
 * footer, and opening it rebuilds one chip per picked tag. Tapping a chip removes that tag and
 * refreshes the status bar, the chips and the host's tag grid. Copy joins the tags into one
 * clipboard string and sends an analytics event. Clear moves the tags into backupTags and shows a
 * two-second popup whose undo button puts them back, and dismissing that popup discards the
 * backup. The host must be a MainActivity that also implements TagGridViewManager, because both
 * casts are made without a check.
 */
package com.prinetia.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinetia.AppController;
import com.prinetia.MainActivity;
import com.prinetia.R;
import com.prinetia.callback.TagGridViewManager;
import com.prinetia.model.StatusBarTagAction;

import java.util.LinkedList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class PickedTagsFragment extends Fragment {

    /**
     * Live list in pick order. Chip removal drops only the first equal entry, and setPickedTags
     * swaps the reference, so nothing here copies or deduplicates it.
     */
    private List<String> pickedTags = new LinkedList<>();
    /**
     * Holds the tags removed by the clear button until the undo popup closes; the popup's dismiss
     * listener empties it, so undo only works while the popup is showing.
     */
    private List<String> backupTags = new LinkedList<>();

    private RelativeLayout statusBarLayout;
    private TextView statusBarNumberLabel;
    private TextView statusBarActionLabel;
    private ImageView statusBarArrow;

    private LinearLayout footerLayout;
    private FlowLayout flowLayout;
    private LinearLayout submitBtnLayout;
    private LinearLayout clearBtnLayout;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PickedTagsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewHierarchy = inflater.inflate(R.layout.fragment_picked_tags, container, false);

        // init status bar components
        statusBarLayout = (RelativeLayout) viewHierarchy.findViewById(R.id.statusBarLayout);
        statusBarNumberLabel = (TextView) viewHierarchy.findViewById(R.id.statusBarNumber);
        statusBarActionLabel = (TextView) viewHierarchy.findViewById(R.id.statusBarAction);
        statusBarArrow = (ImageView) viewHierarchy.findViewById(R.id.statusBarArrow);
        statusBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only VISIBLE and GONE are handled; if the footer were INVISIBLE, a tap would do
                // nothing.
                switch (footerLayout.getVisibility()) {
                    case View.VISIBLE:
                        hideFooterLayout();
                        break;
                    case View.GONE:
                        displayFooterLayout();
                        break;
                }
            }
        });

        //init footer
        footerLayout = (LinearLayout) viewHierarchy.findViewById(R.id.footerLayout);
        flowLayout = (FlowLayout) viewHierarchy.findViewById(R.id.flowLayout);

        submitBtnLayout = (LinearLayout) viewHierarchy.findViewById(R.id.submitBtnLayout);
        submitBtnLayout.setSoundEffectsEnabled(false); // soundEffect set in onClick()
        submitBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().playClickSoundEffect();
                blinkButton(submitBtnLayout); // blinking

                // Joins the fixed @-prefixed handle and every picked tag with single spaces, and
                // trim drops the trailing space, so tags a and b give the handle followed by " a
                // b" with nothing after the last tag.
                StringBuilder builder = new StringBuilder();
                builder.append("@").append("ExampleHandle").append(" ");
                for (String tag : pickedTags) {
                    builder.append(tag).append(" ");
                }
                String textToCopy = builder.toString().trim();
                ClipboardManager clipboard = (ClipboardManager) getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied tags", textToCopy);
                clipboard.setPrimaryClip(clip);

                String toastMessage;
                // The plural string is used only for two or more tags; one tag and zero tags both
                // get the singular text.
                if (pickedTags.size() > 1) {
                    toastMessage = getResources().getString(R.string.tags_copied_toast);
                } else {
                    toastMessage = getResources().getString(R.string.tag_copied_toast);
                }

                //ANALYTICS
                // Get tracker
                Tracker t = AppController.getInstance().getTracker();
                // Build and send copy event
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Tags")
                        .setAction("Copy")
                        .setLabel(Integer.toString(pickedTags.size()))
                        .setValue(1)
                        .build());

                // The count fills the format specifier in whichever string was chosen above.
                getMainActivity().showOneLinePopup(String.format(toastMessage, pickedTags.size()));
            }
        });

        clearBtnLayout = (LinearLayout) viewHierarchy.findViewById(R.id.clearBtnLayout);
        clearBtnLayout.setSoundEffectsEnabled(false); // soundEffect set in onClick()
        clearBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().playClickSoundEffect();
                blinkButton(clearBtnLayout); // blinking

                // clear the tags once the button blink has started
                Handler handler = new Handler(getMainActivity().getApplicationContext().getMainLooper());
                // The 200 ms delay equals the blink transition length in blinkButton, and the
                // runnable runs on the main looper, so the view changes below happen on the UI
                // thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // backup tags
                        for (String tag : pickedTags) {
                            // Tags are appended rather than copied over, so any tags still in
                            // backupTags from an earlier clear stay in front of these.
                            backupTags.add(tag);
                        }
                        // clear tag list
                        pickedTags.clear();
                        // Passing true hides the status bar as well, since there is nothing left
                        // to count; the host then gets the now-empty list for its grid.
                        hideFooterLayout(true);
                        updateAndDisplayTagGridView();
                        // The popup comes last because it picks its singular or plural message
                        // from the size of backupTags filled above.
                        showClearButtonPopup();
                    }
                }, 200);
            }
        });

        return viewHierarchy;
    }

    /**
     * While tags remain, sets the count and the added or removed message for tag. When the list is
     * empty, only a REMOVE hides the bar and the footer; an ADD with an empty list changes
     * nothing. On that last removal the message label is still set even though the bar is hidden
     * right after.
     */
    public void updateAndDisplayStatusBar(StatusBarTagAction action, CharSequence tag) {
        if (pickedTags.size() > 0) {
            statusBarLayout.setVisibility(View.VISIBLE);
            // The count shown is the list size after the change the caller has already made.
            statusBarNumberLabel.setText(String.valueOf(pickedTags.size()));
            switch (action) {
                case ADD:
                    statusBarActionLabel.setText(String.format(getString(R.string.tag_added_bar_message), tag));
                    break;
                case REMOVE:
                    statusBarActionLabel.setText(String.format(getString(R.string.tag_removed_bar_message), tag));
                    break;
            }
        } else {
            if (action == StatusBarTagAction.REMOVE) {
                statusBarActionLabel.setText(String.format(getString(R.string.tag_removed_bar_message), tag));
                statusBarLayout.setVisibility(View.GONE);
                hideFooterLayout();
            }
        }
    }

    /**
     * Hides only the footer and leaves the status bar as it is.
     */
    public void hideFooterLayout() {
        hideFooterLayout(false);
    }

    /**
     * Removes the chips as well as hiding the footer, so displayFooterLayout always rebuilds them
     * from the current list. The arrow flips back to point up.
     */
    public void hideFooterLayout(boolean alsoStatusBar) {
        statusBarArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.arrow_up));
        flowLayout.removeAllViews();
        footerLayout.setVisibility(View.GONE);
        if (alsoStatusBar) {
            statusBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resyncs the bar's visibility with the list size. When tags remain, the message is left
     * unchanged. With zero tags, the number is reset to 0 and the message is blanked before the
     * bar is hidden.
     */
    public void checkStatusBar() {
        if (pickedTags.size() == 0) {
            statusBarNumberLabel.setText("0");
            statusBarActionLabel.setText("");
            if (statusBarLayout.getVisibility() == View.VISIBLE) {
                statusBarLayout.setVisibility(View.GONE);
            }
        } else {
            if (statusBarLayout.getVisibility() == View.GONE) {
                statusBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the footer with the arrow pointing down, then rebuilds the chips so the footer never
     * shows a stale set.
     */
    public void displayFooterLayout() {
        statusBarArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.arrow_down));
        footerLayout.setVisibility(View.VISIBLE);
        updateAndDisplayFlowLayout();
    }

    /**
     * Rebuilds every chip from scratch; removing all views first keeps chips from doubling up on
     * repeated calls.
     */
    public void updateAndDisplayFlowLayout() {
        flowLayout.removeAllViews();

        for (String tag : pickedTags) {
            // A new TextView is created for each tag on every rebuild, styled in code with dp
            // sizes converted to pixels by the activity.
            final TextView textView = new TextView(getActivity());
            textView.setText(tag);
            textView.setTextSize(16);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setBackgroundResource(R.drawable.tag_round_corner);
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
            int horizontalPadding = getMainActivity().dpToPixels(4);
            int verticalPadding = getMainActivity().dpToPixels(2);
            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            int chipMargin = getMainActivity().dpToPixels(3);
            params.setMargins(chipMargin, chipMargin, chipMargin, chipMargin);
            textView.setLayoutParams(params);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check if vibration allowed
                    if (AppController.getInstance().isVibrateOnTagSelected()) {
                        AppController.getInstance().vibrate();
                    }
                    // Check if click allowed
                    if (AppController.getInstance().isClickOnTagSelected()) {
                        AppController.getInstance().playClickSoundEffect();
                    }

                    final CharSequence tagName = ((TextView) v).getText();
                    // List.remove(Object) drops only the first entry equal to the chip text, so if
                    // the same tag was picked twice, one copy stays.
                    pickedTags.remove(tagName.toString());

                    // When this was the last tag, the status bar call hides the footer and clears
                    // its chips, and the rebuild that follows produces no chips.
                    updateAndDisplayStatusBar(StatusBarTagAction.REMOVE, tagName);
                    updateAndDisplayFlowLayout();
                    updateAndDisplayTagGridView();
                }
            });
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String tagInfo = ((TextView) view).getText().toString();
                    // get number of tag searches
                    getMainActivity().showTagCountPopup(tagInfo);
                    // Returning true consumes the long press, so the chip's click listener does
                    // not also remove the tag.
                    return true;
                }
            });
            textView.setHapticFeedbackEnabled(false);
            flowLayout.addView(textView);
        }
    }

    /**
     * The host is cast to TagGridViewManager without a check, so a host that does not implement it
     * throws ClassCastException here.
     */
    private void updateAndDisplayTagGridView() {
        TagGridViewManager activityCallback = (TagGridViewManager) getActivity();
        activityCallback.updateTagSearchResultView(pickedTags);
    }

    /**
     * Returns the live list, not a copy; a caller that changes it must call the update methods
     * itself to refresh the views.
     */
    public List<String> getPickedTags() {
        return pickedTags;
    }

    /**
     * Replaces the list reference only; no view is redrawn until one of the update methods runs.
     */
    public void setPickedTags(List<String> pickedTags) {
        this.pickedTags = pickedTags;
    }

    public boolean isFooterLayoutVisible() {
        return footerLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Unlike checkStatusBar, this never hides the bar; with no tags it does nothing.
     */
    public void displayStatusBar() {
        if (pickedTags.size() > 0) {
            statusBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Posts to the main looper, so the blink runs after the current click handling returns. The
     * button background must be a TransitionDrawable or the cast fails. The transition is started
     * and then reversed, each over 200 ms.
     */
    private void blinkButton(final LinearLayout btn) {
        Handler handler = new Handler(getMainActivity().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TransitionDrawable td = (TransitionDrawable) btn.getBackground();
                td.startTransition(200);
                td.reverseTransition(200);
            }
        });
    }

    private void showClearButtonPopup() {
        // Inflate the clear button popup layout
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.clear_btn_popup, (ViewGroup) getActivity().findViewById(R.id.clearButtonPopupLayoutRoot));
        TextView txtMessage = (TextView) layout.findViewById(R.id.clearButtonPopupMessage);
        // Exactly one backed-up tag gets the singular message; zero or several get the plural one.
        if (backupTags.size() == 1) {
            txtMessage.setText(R.string.tag_cleared_toast);
        } else {
            txtMessage.setText(R.string.tags_cleared_toast);
        }
        // font roboto light
        Typeface tfRobotoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        txtMessage.setTypeface(tfRobotoLight);


        ImageView imgUndo = (ImageView) layout.findViewById(R.id.clearButtonPopupImage);
        // Creating the PopupWindow
        final PopupWindow clearButtonPopupWindow = new PopupWindow(getContext());


        // The system click sound is turned off because the listener plays the app's own click
        // sound.
        imgUndo.setSoundEffectsEnabled(false);
        imgUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //ANALYTICS
                // Get tracker
                Tracker t = AppController.getInstance().getTracker();
                // Build and send undo event
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Tags")
                        .setAction("Undo")
                        .setLabel("Undo Tag count")
                        .setValue(1)
                        .build());

                AppController.getInstance().playClickSoundEffect();
                AppController.getInstance().vibrate();
                // restore backup tags
                for (String tag : backupTags) {
                    // Restored tags go after any tags picked since the clear, in their original
                    // order.
                    pickedTags.add(tag);
                }
                backupTags.clear(); // don't forget clear the list

                // The restore above must come before dismiss, because the dismiss listener also
                // empties backupTags.
                clearButtonPopupWindow.dismiss();
                // Reopening the footer rebuilds the chips from the restored list.
                displayFooterLayout();
                // The newest entry in the list, the last restored tag, is reported to the status
                // bar as the added tag.
                updateAndDisplayStatusBar(StatusBarTagAction.ADD, pickedTags.get(pickedTags.size() - 1));
                updateAndDisplayTagGridView();
            }
        });


        // With a background drawable set, a touch outside closes the popup, which runs the dismiss
        // listener and so drops the undo backup.
        clearButtonPopupWindow.setOutsideTouchable(true);
        clearButtonPopupWindow.setTouchable(true);
        // Setting the layout on the PopupWindow
        clearButtonPopupWindow.setContentView(layout);
        clearButtonPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        clearButtonPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        clearButtonPopupWindow.setAnimationStyle(R.style.PopupAnimation);
        // transparent background
        clearButtonPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // drop the backup tags once the popup is gone
        clearButtonPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal: an undo tap, an outside touch or the timeout below.
                backupTags.clear();
            }
        });
        // Displaying the popup
        clearButtonPopupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, getMainActivity().dpToPixels(114));

        // A Handler with no looper argument binds to the calling thread's looper, here the UI
        // thread running this method. After 2000 ms it closes the popup, which ends the undo
        // window.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearButtonPopupWindow.dismiss();
            }
        }, 2000);
    }

    /**
     * autoDismiss(false) means tapping OK does not close the dialog on its own.
     */
    private void showNewGroupDialog(List<String> tags) {

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.save_group_dialog, true)
                .positiveText("OK")
                .autoDismiss(false)
                .build();
        dialog.show();
    }

}
