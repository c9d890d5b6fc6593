package com.lanbera.cdpcapp.model;

/**
 * A folder of the Files tab: its file type (Constants.DOCUMENT and the others) and its icon.
 */
public class FoldersDataModel {
    private final String text1;
    private final int imageResource;

    public FoldersDataModel(String text1, int imageResource) {
        this.text1 = text1;
        this.imageResource = imageResource;
    }

    public String getText1() {
        return text1;
    }

    public int getImageResource() {
        return imageResource;
    }
}
