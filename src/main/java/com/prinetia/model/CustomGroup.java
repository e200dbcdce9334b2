/*
 * Holds a user-defined group with its identifier, title, creation time, frequency, color string
 * and tag list. All of these are set once in the constructor and read back through getters, with
 * no setters. Equality and hashing depend on the uuid alone.
 */
package com.prinetia.model;

import java.util.List;

import org.joda.time.DateTime;

public class CustomGroup {
    private String uuid;
    private String title;
    private DateTime created;
    private Integer frequency;
    private String hexColor;
    private List<String> tags;

    public CustomGroup(String uuid, String title, DateTime created, Integer frequency, String hexColor, List<String> tags) {
        this.uuid = uuid;
        this.title = title;
        this.created = created;
        this.frequency = frequency;
        this.hexColor = hexColor;
        this.tags = tags;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public DateTime getCreated() {
        return created;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public String getHexColor() {
        return hexColor;
    }

    public List<String> getTags() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomGroup)) return false;

        CustomGroup that = (CustomGroup) o;

        // Only uuid is compared, so two groups with the same uuid are equal even if their titles
        // or tags differ; uuid must be non-null here and in hashCode.
        if (!uuid.equals(that.uuid)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes uuid alone so it stays consistent with equals.
        return uuid.hashCode();
    }
}
