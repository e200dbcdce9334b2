/*
 * Pairs a fragment identifier with a query string; both are fixed at construction and read through
 * getters.
 */
package com.prinetia.model;

public class FragmentAction {
    private int fragmentId;
    private String query;

    public FragmentAction(int fragmentId, String query) {
        this.fragmentId = fragmentId;
        this.query = query;
    }

    public int getFragmentId() {
        return fragmentId;
    }

    public String getQuery() {
        return query;
    }
}
