package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class Storage {

    public static Boolean download(Context context, String path, String fileName){
        return download(context, fileName, path, fileName);
    }

    public static Boolean download(Context context, String firebaseFilePath, String downloadPath, String saveAsFileName) {
        try {
            System.out.println("===> 1. Download started.");
            // Local file path
            if(downloadPath == null)
                downloadPath = context.getExternalFilesDir(null).getAbsolutePath();

            if (saveAsFileName == null)
                saveAsFileName = firebaseFilePath;

            String tempFilePath = downloadPath+"/"+"temp_" + saveAsFileName;
            System.out.println("===> 2. Temp path : "+tempFilePath);
            String localFilePath = downloadPath+ "/"+saveAsFileName;
            System.out.println("===> 3. Local path : "+localFilePath);

            Log.i("Storage", "Temporary path for download a file : " + tempFilePath);

            // Get a reference to the Firebase Storage path of the file
            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(firebaseFilePath);

            // Download the file to a temporary local path
            File tempFile = new File(tempFilePath);

            Tasks.await(storageRef.getFile(tempFile));
            System.out.println("===> 4. Download temp file sucessfully : "+tempFilePath);

            // Now rename the temporary file to the desired local file path
            if (tempFile.exists()) {
                File localFile = new File(localFilePath);
                tempFile.renameTo(localFile);
                System.out.println("===> 5. Download sucessfully and file name is : "+localFile);
                Log.i("Storage", "Successfully downloaded to: " + localFile.getAbsolutePath());

                Log.i("Storage", "Permissions set");
                return true;
            } else {
                Log.e("Storage", "Downloaded file not found in the temporary path");
                return false;
            }
        } catch(ExecutionException e) {
            Log.e("Storage", "File is not existed in Firestore: "+e.getMessage());
            return null;
        }
        catch (Exception e) {
            Log.e("Storage", "Failed to download:"+e.getMessage());
            return false;
        }
    }

    public static int setPermissions(String path, int mode, int uid, int gid) {
         Log.i("Storage", "=========> setPermissiond started");
         try {
             Os.chmod(path, mode);
             Log.i("Storage", "==============> inside os chmod Os.chmod(path,mode)");
         } catch(Exception e){
             Log.e("Storage", "Exception in setPermission : "+e.getMessage());
         }
        if (uid >= 0 || gid >= 0) {
            try {
                Os.chown(path, uid, gid);
                Log.i("Storage", "==============> inside os chmod Os.chown(path, uid, gid)");
            } catch(ErrnoException e) {
                Log.e("Storage", "==============> Failed to chown(" + path + "): " + e.getMessage());
                return e.errno;
            }
        }
        Log.i("Storage", "setPermissiond end");
        return 0;
    }


}
