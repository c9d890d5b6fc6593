/*
 * Pairs a row's title with its value text for the device information list; neither can change once
 * built.
 */
package com.lanbera.cdpcapp.model;

/**
 * One row of the device information list.
 */
public class ListItem {
    private final String title;
    private final String description;

    public ListItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
