/*
 * A plain mutable holder for an id, the tag text and its search count. Nothing is validated, and
 * until the setters run the fields read 0 and null.
 */
package com.prinetia.model;

/**
 * A row of tag_frequency: a searched tag and how often it was searched.
 */
public class Query {
    private long id;
    private String tag;
    private int frequency;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
