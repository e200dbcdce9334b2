/*
 * Holds the outcome of one tag search: the query text, its SearchStatus and a map from tag strings
 * to Integer values. Equality and hashing use only the query.
 */
package com.prinetia.model.result;

import java.util.Map;

public class SearchResult {
    private String query;
    private SearchStatus searchStatus;
    private Map<String, Integer> resultTags;

    public SearchResult(String query, SearchStatus searchStatus, Map<String, Integer> resultTags) {
        this.query = query;
        this.searchStatus = searchStatus;
        this.resultTags = resultTags;
    }

    public String getQuery() {
        return query;
    }

    public SearchStatus getSearchStatus() {
        return searchStatus;
    }

    public Map<String, Integer> getResultTags() {
        return resultTags;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "query='" + query + '\'' +
                ", searchStatus=" + searchStatus +
                ", resultTags=" + resultTags +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchResult)) return false;

        SearchResult that = (SearchResult) o;

        // Null-safe comparison of the query only, so two results for the same query are equal
        // whatever their status or tags, and two results with null queries are equal too.
        if (query != null ? !query.equals(that.query) : that.query != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null query hashes to 0, which matches the null-safe equals.
        return query != null ? query.hashCode() : 0;
    }
}
