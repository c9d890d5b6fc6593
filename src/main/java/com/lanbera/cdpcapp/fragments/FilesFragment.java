/*
 * Inflates the Files tab and passes its parts to FoldersAdapter: a fixed list of five folder
 * types, the RecyclerView for files, a progress bar and the title view. The adapter fills the
 * files list when a folder is chosen. This fragment only builds the folder list and connects it to
 * those views.
 */
package com.lanbera.cdpcapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.adaptor.FoldersAdapter;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.model.FoldersDataModel;

import java.util.Arrays;
import java.util.List;

/**
 * The Files tab: the folders on one side, the selected folder's files on the other.
 */
public class FilesFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_files, container, false);

        RecyclerView folders = view.findViewById(R.id.recyclerView1);
        RecyclerView files = view.findViewById(R.id.recyclerView2);
        ProgressBar progressBar = view.findViewById(R.id.idProgressBar_folder);
        TextView filesTitle = view.findViewById(R.id.files_name_id);

        // DOCUMENT comes first: FoldersAdapter loads the selected position 0 on bind only when it
        // is DOCUMENT.
        List<FoldersDataModel> folderList = Arrays.asList(
                new FoldersDataModel(Constants.DOCUMENT, R.drawable.documents_files),
                new FoldersDataModel(Constants.IMAGE, R.drawable.img_icon_files),
                new FoldersDataModel(Constants.VIDEO, R.drawable.video_files),
                new FoldersDataModel(Constants.AUDIO, R.drawable.audio_files),
                new FoldersDataModel(Constants.APPLICATION, R.drawable.android_app_logo));

        // Only the folders view gets a layout manager here; the files view is handed to the
        // adapter without one.
        folders.setLayoutManager(new LinearLayoutManager(getContext()));
        // The files view, progress bar and title are passed in so the adapter can update them when
        // a folder is selected.
        folders.setAdapter(new FoldersAdapter(getContext(), folderList, files, progressBar, filesTitle));
        return view;
    }
}
