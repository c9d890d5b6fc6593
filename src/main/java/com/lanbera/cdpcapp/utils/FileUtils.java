/*
 * Tells whether a file or directory exists at the given path, using java.io.File.exists.
 */
package com.lanbera.cdpcapp.utils;

import java.io.File;

public class FileUtils {
    public static boolean isExist( String filePath) {
        File file = new File(filePath);
        if (file.exists()){
            return true;
        }else {
            return false;
        }
    }
}
