/*
 * Shows the current search result as a grid of tag names and turns taps into picks. A tap adds the
 * tag to the host's picked list, up to 30 tags, updates the status bar through the host and
 * redraws the grid without the picked tags. A long press asks the host for the tag's count popup.
 * Only a SUCCESS result draws the grid; EMPTY, NOT_FOUND and BANNED hide it and show a warning
 * instead. The result starts as EMPTY, so the first draw shows the empty-search warning.
 */
package com.prinetia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.prinetia.AppController;
import com.prinetia.MainActivity;
import com.prinetia.R;
import com.prinetia.ShowcaseSearchActivity;
import com.prinetia.callback.PickedTagsLayoutManager;
import com.prinetia.model.StatusBarTagAction;
import com.prinetia.model.result.SearchResult;
import com.prinetia.model.result.SearchStatus;
import com.prinetia.util.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResultFragment extends Fragment {

    private GridView tagGridView;
    private SearchResult searchResult;
    private FrameLayout tagSearchResultLayout;
    private static final String CONTEXT_MENU_SHOWCASE = "context_menu_showcase";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewHierarchy = inflater.inflate(R.layout.fragment_search_main, container, false);

        //Init search result layout - keep ref to request focus
        tagSearchResultLayout = (FrameLayout) viewHierarchy.findViewById(R.id.tagSearchResultFragment);

        //init gridView
        tagGridView = (GridView) viewHierarchy.findViewById(R.id.searchResultTagGridView);
        tagGridView.setHapticFeedbackEnabled(false);
        tagGridView.setSoundEffectsEnabled(false);
        tagGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                MainActivity activity = (MainActivity) getActivity();

                // hack to request focus on tagGrid view
                tagGridView.requestFocus();

                // Check if vibration allowed
                if (AppController.getInstance().isVibrateOnTagSelected()) {
                    AppController.getInstance().vibrate();
                }
                // Check if click allowed
                if (AppController.getInstance().isClickOnTagSelected()) {
                    AppController.getInstance().playClickSoundEffect();
                }
                // save the position of first item
                int pos = tagGridView.getFirstVisiblePosition();
                CharSequence pickedTag = ((TextView) v).getText();
                // The tag is added directly to the list the host returns, so the change is seen by
                // every holder of that list.
                List<String> pickedTags = activity.getPickedTags();

                // Max Tags condition
                if (pickedTags.size() < 30) {
                    // add selected tag
                    pickedTags.add(pickedTag.toString());
                    updateAndDisplayStatusBar(StatusBarTagAction.ADD, pickedTag.toString());
                    // Redrawing replaces the grid's adapter, which is why the first visible
                    // position saved above is restored after this branch.
                    updateAndDisplayTagGridView(pickedTags, true);
                } else {
                    // At 30 picked tags the tap only shows the limit popup; with 29 the tag is
                    // added and the list reaches 30.
                    getMainActivity().showOneLinePopup(getResources().getText(R.string.tags_toast_massage));
                }

                // restore first item
                tagGridView.setSelection(pos);
            }
        });
        tagGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                String tagInfo = ((TextView) view).getText().toString();
                getMainActivity().showTagCountPopup(tagInfo);
                return true;
            }
        });
        // The listener is an inner class of MainActivity, so it must be created through the host
        // instance.
        tagGridView.setOnTouchListener(((MainActivity) getActivity()).new OutsideFooterLayoutTouchListener());
        // default search :  EMPTY
        searchResult = new SearchResult("", SearchStatus.EMPTY, new HashMap<String, Integer>());

        // request focus on tag grid view
        requestFocus();

        return viewHierarchy;
    }

    /**
     * Draws the grid once the activity exists; with the default EMPTY result this shows the
     * empty-search warning.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set default display empty grid
        updateAndDisplayTagGridView(new LinkedList<String>(), false);
    }

    /**
     * Redraws the view for the current searchResult. pickedTags is read only for SUCCESS, where it
     * filters the grid. Focus is requested again at the end whatever the status.
     */
    public void updateAndDisplayTagGridView(List<String> pickedTags, boolean inFocus) {
        switch (searchResult.getSearchStatus()) {
            case EMPTY:
                tagGridView.setVisibility(View.GONE);

                // display warning
                MainActivity.activityWrapper.showWarning(getResources().getString(R.string.message_empty_tag_search_results));
                break;
            case SUCCESS:
                tagGridView.setVisibility(View.VISIBLE);

                // sort tags map
                Set<Map.Entry<String, Integer>> sortedTags = Utils.sortMapByOrder(searchResult.getResultTags());

                // populate tags to display
                List<CharSequence> tagsToDisplay = new LinkedList<>();
                // Keeps the order returned by Utils.sortMapByOrder and skips tags already picked;
                // each check is a linear search of the picked list.
                for (Map.Entry<String, Integer> entry : sortedTags) {
                    if (!pickedTags.contains(entry.getKey())) {
                        tagsToDisplay.add(entry.getKey());
                    }
                }

                // init tag grid adapter
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), R.layout.tag_grid_item, tagsToDisplay);
                // init grid with adapter
                tagGridView.setAdapter(adapter);

                // First time using -> show search showcase
                if (!getMainActivity().showcaseShown) {
                    // The showcase activity starts on every SUCCESS redraw while showcaseShown is
                    // false, including the redraw after a tap.
                    Intent intent = new Intent(getMainActivity(), ShowcaseSearchActivity.class);
                    getMainActivity().startActivity(intent);
                }
                break;
            case NOT_FOUND:
                tagGridView.setVisibility(View.GONE);

                // display warning
                MainActivity.activityWrapper.showWarning(getResources().getString(R.string.tag_grid_message_not_found));
                break;
            case BANNED:
                tagGridView.setVisibility(View.GONE);

                // display warning
                MainActivity.activityWrapper.showWarning(getResources().getString(R.string.tag_grid_message_banned));
                break;
        }

        requestFocus();
    }

    private void updateAndDisplayStatusBar(StatusBarTagAction action, String tag) {
        // The host is cast without a check, so it must implement PickedTagsLayoutManager.
        PickedTagsLayoutManager activityCallback = (PickedTagsLayoutManager) getActivity();
        activityCallback.updateAndDisplayStatusBar(action, tag);
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    /**
     * Focuses the grid only when the result is SUCCESS; in every other case, including a null
     * result, focus goes to the outer result layout.
     */
    public void requestFocus() {
        boolean currentGridViewResult = false;
        if (searchResult != null) {
            if (searchResult.getSearchStatus().equals(SearchStatus.SUCCESS)) {
                currentGridViewResult = true;
            }
            if (currentGridViewResult) {
                tagGridView.requestFocus();
            } else {
                tagSearchResultLayout.requestFocus();
            }
        } else {
            tagSearchResultLayout.requestFocus();
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Applies to the outer result layout, not only the grid inside it.
     */
    public void setLayoutVisibility(int visibility) {
        tagSearchResultLayout.setVisibility(visibility);
    }
}
