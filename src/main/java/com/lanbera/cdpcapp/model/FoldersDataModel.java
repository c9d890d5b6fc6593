package com.lanbera.cdpcapp.model;

/**
 * A folder of the Files tab: its file type (Constants.DOCUMENT and the others) and its icon.
 */
public class FoldersDataModel {
    private final String fileType;
    private final int imageResource;

    public FoldersDataModel(String fileType, int imageResource) {
        this.fileType = fileType;
        this.imageResource = imageResource;
    }

    public String getFileType() {
        return fileType;
    }

    public int getImageResource() {
        return imageResource;
    }
}
