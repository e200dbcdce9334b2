/*
 * Search outcome codes, each tied to a lowercase string that toString returns and fromString
 * parses back.
 */
package com.prinetia.model.result;

public enum SearchStatus {

    EMPTY("empty"),
    SUCCESS("success"),
    NOT_FOUND("not_found"),
    BANNED("banned"),
    ERROR("error");

    private String status;

    private SearchStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public static SearchStatus fromString(String text) {
        // Null or unknown text maps to EMPTY, and matching ignores case, so "Banned" gives BANNED
        // while "timeout" gives EMPTY.
        SearchStatus result = EMPTY;
        if (text != null) {
            for (SearchStatus st : SearchStatus.values()) {
                if (text.equalsIgnoreCase(st.status)) {
                    result = st;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return status;
    }
}
