/*
 * Shows one card per file entry with a type icon, name, short date and size, and keeps a local
 * copy of each file in the public Downloads directory. Binding a row and tapping its card each
 * hand downLoadFiles to a new single-thread executor. downLoadFiles skips files that are already
 * present and otherwise calls Storage.download. openView builds the same Downloads path that
 * downLoadFiles writes to and passes it to the preview activity for the file's type.
 */
package com.lanbera.cdpcapp.adaptor;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.activities.AudioPreview;
import com.lanbera.cdpcapp.activities.DocumentPreview;
import com.lanbera.cdpcapp.activities.ImagePreview;
import com.lanbera.cdpcapp.activities.VideoPreview;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.model.AllFilesModel;
import com.lanbera.cdpcapp.server.Storage;
import com.lanbera.cdpcapp.utils.StorageUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the caller's list and context. The context is used both for Storage.download and to start
 * preview activities.
 */
public class AllFilesAdapter extends RecyclerView.Adapter<AllFilesAdapter.ViewHolder> {
    private List<AllFilesModel> dataList;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView file_imageView;
        TextView badge;
        TextView imageTitle;
        TextView file_date;
        TextView file_size;
        CardView files_card_in_adapter;

        public ViewHolder(View view) {
            super(view);
            file_imageView = view.findViewById(R.id.file_imageView);
            badge = view.findViewById(R.id.badge);
            imageTitle = view.findViewById(R.id.imageTitle);
            file_date = view.findViewById(R.id.file_date);
            file_size = view.findViewById(R.id.file_size);
            files_card_in_adapter = view.findViewById(R.id.files_card_in_adapter);

        }
    }


    public AllFilesAdapter(Context context, List<AllFilesModel> dataList) {
        this.dataList = dataList;
        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.all_files_listing_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        AllFilesModel item = dataList.get(position);
        String serverFileName = item.serverFileName;
        // Every bind creates a new single-thread executor, so rebinding the same row, for example
        // after scrolling back, repeats the download check. The exists test in downLoadFiles makes
        // those repeats return early once the file is on disk.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(()->{
            downLoadFiles(context, serverFileName);

        });

        // Type strings are matched ignoring case, and a type that matches none of the five
        // constants sets no icon on this holder.
        if (item.fileType.equalsIgnoreCase(Constants.IMAGE)) {
            holder.file_imageView.setImageResource(R.drawable.img_icon_files);
        } else if (item.fileType.equalsIgnoreCase(Constants.VIDEO)) {
            holder.file_imageView.setImageResource(R.drawable.video_files);
        } else if (item.fileType.equalsIgnoreCase(Constants.AUDIO)) {
            holder.file_imageView.setImageResource(R.drawable.audio_files);
        } else if (item.fileType.equalsIgnoreCase(Constants.DOCUMENT)) {
            holder.file_imageView.setImageResource(R.drawable.documents_files);
        } else if (item.fileType.equalsIgnoreCase(Constants.APPLICATION)) {
            holder.file_imageView.setImageResource(R.drawable.android_app_logo);
        }

        holder.imageTitle.setText(item.fileName);
        String date = item.createdTime.toString();
        // Takes the third, second and sixth space-separated tokens of createdTime's string. For
        // the Date.toString layout "weekday month day time zone year" this gives "day month year".
        // A string with fewer than six tokens throws ArrayIndexOutOfBoundsException.
        String[] dateStrip = date.split(" ");
        String newDate = dateStrip[2] + " " + dateStrip[1] + " " + dateStrip[5];
        holder.file_date.setText(newDate);


        // fileSize is a boxed number, so a null value throws here.
        holder.file_size.setText(StorageUtils.convertKBToMB(item.fileSize.longValue()));

        // The listener captures this row's item, so a tap uses the type and server name bound at
        // that moment.
        holder.files_card_in_adapter.setOnClickListener(view-> openView(context,item.fileType,serverFileName));
    }


    /**
     * Runs off the main thread. The target is the public Downloads directory plus "/" plus the
     * server file name, and openView must build the same path for previews to find the file.
     */
    private void downLoadFiles(Context context, String serverFileName) {

        try {

            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String actualPath = downloadsPath + "/" + serverFileName;
            File localFile = new File(actualPath);
            // Any existing file with that name counts as downloaded, and it is not compared with
            // the server copy.
            if (localFile.exists()) {

               return;
            }


            Boolean response = Storage.download(context, downloadsPath, serverFileName);

            // Repeats the download while the call returns false. A true or null result ends the
            // loop, and each try uses the same directory and name.
            while (response != null && !response) {
                response = Storage.download(context, downloadsPath, serverFileName);

            }


        } catch (Exception e) {
            // Any exception, including one from Storage.download, ends the attempt and only prints
            // its message to standard output.
            System.out.println("Exception hfkdjh  : " + e.getMessage());
        }

    }

    private void openView(Context context, String fileType, String serverFileName) {
        // Starts another background download and then builds the path at once without waiting, so
        // the preview activity gets the path whether or not the file has arrived yet.
        Executors.newSingleThreadExecutor().submit(() -> downLoadFiles(context,serverFileName));

        String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String actualPath = downloadsPath + "/" + serverFileName;

        // Each preview gets the absolute path under an extra key named after its type. APPLICATION
        // files have no branch here, so tapping one only triggers the download.
        if (fileType.equalsIgnoreCase(Constants.IMAGE)) {
            Intent image_priview = new Intent(context, ImagePreview.class);
            image_priview.putExtra("image", actualPath);
            context.startActivity(image_priview);
        } else if (fileType.equalsIgnoreCase(Constants.VIDEO)) {
            Intent video_preview = new Intent(context, VideoPreview.class);
            video_preview.putExtra("video", actualPath);
            context.startActivity(video_preview);
        } else if (fileType.equalsIgnoreCase(Constants.AUDIO)) {

            Intent audio_preview = new Intent(context, AudioPreview.class);
            audio_preview.putExtra("audio", actualPath);
            context.startActivity(audio_preview);
        } else if (fileType.equalsIgnoreCase(Constants.DOCUMENT)) {

            Intent document_preview = new Intent(context, DocumentPreview.class);
            document_preview.putExtra("document", actualPath);
            context.startActivity(document_preview);

        }
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
