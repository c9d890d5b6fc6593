package com.lanbera.cdpcapp.model;

import java.util.Date;

/**
 * A content document as the files list shows it; Firestore fills the fields by name.
 */
public class AllFilesModel {
    public String fileName;
    public String serverFileName;
    public String fileType;
    public Date createdTime;
    public Long fileSize;
}
