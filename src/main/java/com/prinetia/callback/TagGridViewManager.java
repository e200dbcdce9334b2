/*
 * Callback for a host that redraws tag search results for selected tags, focuses them, and holds
 * the current SearchResult.
 */
package com.prinetia.callback;

import com.prinetia.model.result.SearchResult;

import java.util.List;

public interface TagGridViewManager {
    public void updateTagSearchResultView(List<String> selectedTags);
    public void grantFocusToSearchResults();
    public SearchResult getSearchResult();
    public void setSearchResult(SearchResult searchResult);
}
