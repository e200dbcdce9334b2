/*
 * Callback for a host that updates and shows a tag status bar and shows or hides a footer.
 */
package com.prinetia.callback;

import com.prinetia.model.StatusBarTagAction;

public interface PickedTagsLayoutManager {
    public void updateAndDisplayStatusBar(StatusBarTagAction action, String tag);
    public void displayStatusBar();
    public void displayFooterLayout();
    public void hideFooterLayout(boolean hideStatusBar);
}
