/*
 * Lists file-type folders and, when one is chosen, fills a second RecyclerView handed in by the
 * screen with that type's contents. Image, video, audio and document folders query the Firestore
 * content collection for files shared with the device's group and tenant, newest first, and show
 * them through AllFilesAdapter. The application folder instead reads the stored app list from
 * ConfigDB and shows it through ExtensionAppsAdapter. selectedItem links these parts: a click sets
 * it and calls notifyDataSetChanged to move the highlight, and the query callback checks it to
 * drop answers for a folder that is no longer selected.
 */
package com.lanbera.cdpcapp.adaptor;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.core.Id;
import com.lanbera.cdpcapp.model.AllFilesModel;
import com.lanbera.cdpcapp.model.FoldersDataModel;
import com.lanbera.cdpcapp.server.ConfigDB;
import com.lanbera.cdpcapp.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.ViewHolder>
{
    private Context context;
    private List<FoldersDataModel> dataList;
    RecyclerView recyclerView2;
    TextView files_name_id;
    ProgressBar idProgressBar_folder;
    /**
     * Set to the last holder bound, so it points at whichever row was drawn most recently.
     */
    ViewHolder holder;
    TextView tvProgress;


    /**
     * The adapter currently on recyclerView2 for file folders, replaced each time a query answers.
     */
    AllFilesAdapter adapter2;
    /**
     * Position of the highlighted folder; it starts at 0, so the first row is selected before any
     * click.
     */
    private int selectedItem = 0;



    /**
     * recyclerView2, the progress bar and the title view belong to the screen around the list, and
     * every folder row shares them.
     */
    public FoldersAdapter(Context context, List<FoldersDataModel> dataList, RecyclerView recyclerView2
            , ProgressBar idProgressBar_folder,TextView files_name_id)
    {
        this.context = context;
        this.dataList = dataList;
        this.recyclerView2 = recyclerView2;
        this.idProgressBar_folder = idProgressBar_folder;
        this.files_name_id=files_name_id;

    }
    @NonNull
    @Override
    public FoldersAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_folders_listing_adapter, parent, false);
        return new FoldersAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FoldersAdapter.ViewHolder holder, int position) {
        this.holder = holder;
        FoldersDataModel data = dataList.get(position);
        Id.getSerial(context);
        String tenant = Id.getTenant(context);
        String group = Id.getGroup(context);
        data.getFileType();
        // Only a selected document folder loads on bind, so a document folder at position 0 fills
        // the grid on first display; other types load only when clicked.
        if (position == selectedItem && data.getFileType().equalsIgnoreCase(Constants.DOCUMENT))
        {
            loadData(context,"content",group,tenant,data.getFileType(),holder);
        }

                // Every rebind sets the background, so the highlight follows selectedItem after
                // notifyDataSetChanged.
                if(position == selectedItem){
            holder.file_cantainer.setBackgroundColor(ContextCompat.getColor(context, R.color.lite_green));
        }else{
            holder.file_cantainer.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        // Each type branch installs the same kind of handler: store the position, redraw all rows,
        // then load. A type that matches none of the five constants gets no new handler.
        if (data.getFileType().equalsIgnoreCase(Constants.IMAGE)) {
            holder.file_cantainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItem = position;
                    notifyDataSetChanged();
                    loadData(context,"content",group,tenant,data.getFileType(),holder);


                }
            });
        }
        else if(data.getFileType().equalsIgnoreCase(Constants.VIDEO))
        {
            holder.file_cantainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItem = position;
                    notifyDataSetChanged();
                    loadData(context,"content",group,tenant,data.getFileType(),holder);
                }
            });

        }
       else if(data.getFileType().equalsIgnoreCase(Constants.AUDIO))
        {
            holder.file_cantainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItem = position;
                    notifyDataSetChanged();
                    loadData(context,"content",group,tenant,data.getFileType(),holder);
                }
            });

        }
        else if(data.getFileType().equalsIgnoreCase(Constants.DOCUMENT))
        {
            holder.file_cantainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItem = position;
                    notifyDataSetChanged();
                    loadData(context,"content",group,tenant,data.getFileType(),holder);
                }
            });

        }
        else if(data.getFileType().equalsIgnoreCase(Constants.APPLICATION))
        {
            holder.file_cantainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItem = position;
                    notifyDataSetChanged();
                    // Applications come from ConfigDB rather than Firestore, so this branch passes
                    // no group or tenant.
                    loadOtherAppsData(context);
                }
            });

        }

        holder.imageView.setImageResource(data.getImageResource());
        holder.folder_name.setText(data.getFileType());
    }
    /**
     * Parses the "apps" entry in ConfigDB as a JSON array, drops the entry whose packageName
     * matches this app's own package, and shows the rest through ExtensionAppsAdapter. An empty
     * array only shows a toast and leaves the previous adapter on recyclerView2. Any parse or
     * lookup failure is logged only.
     */
    private void loadOtherAppsData(Context context) {
        try {
            files_name_id.setVisibility(View.VISIBLE);
            String knownApps = ConfigDB.get(context).get("apps");
            JSONArray apps = new JSONArray(knownApps); // json Array
            if (apps.length() == 0) {
                Toast.makeText(context, "No apps found.", Toast.LENGTH_SHORT).show();
                return;
            }else{
                // remove this app itself from the list
                for(int i=0;i<apps.length();i++){
                    JSONObject obj =  apps.getJSONObject(i);
                    String packageName = obj.get("packageName").toString();

                    // The package comparison ignores case.
                    if(packageName.equalsIgnoreCase(context.getPackageName())){
                        apps.remove(i);
                    }
                }
            }
            // Six columns, the same as the file grid in loadData.
            GridLayoutManager gridLayoutManager2 = new GridLayoutManager(context, 6);
            recyclerView2.setHasFixedSize(true);
            recyclerView2.setLayoutManager(gridLayoutManager2);
            ExtensionAppsAdapter adapter = new ExtensionAppsAdapter(context, apps);
            recyclerView2.setAdapter(adapter);

        } catch (Exception e) {
            Log.e("FolferAdapter","Exception in loadOtherAppsData : "+e.getMessage());
        }
    }


    /**
     * Asks for documents whose sharedGroups array holds the group and whose tenant and fileType
     * match, ordered by createdTime descending. Firestore serves a query that mixes these filters
     * with that ordering only from a matching composite index. The answer arrives later on the
     * main thread through the listeners below.
     */
    private void loadData(Context context, String collectionName, String group, String tenant, String fileType, @NonNull FoldersAdapter.ViewHolder holder) {
        // A new list for each call, so each answer replaces what the grid showed instead of adding
        // to it.
        List<AllFilesModel> recyclerDataArrayList = new ArrayList<>();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 6);
        recyclerView2.setLayoutManager(gridLayoutManager);
        files_name_id.setVisibility(View.VISIBLE);
        idProgressBar_folder.setVisibility(View.VISIBLE);
        FirebaseFirestore.getInstance().collection(collectionName)
                .whereArrayContains("sharedGroups", group)
                .whereEqualTo("tenant", tenant)
                .whereEqualTo("fileType", fileType)
                .orderBy("createdTime", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // A late answer for a folder that is no longer selected is dropped
                        if (!fileType.equalsIgnoreCase(dataList.get(selectedItem).getFileType())) return;
                        if (!queryDocumentSnapshots.isEmpty())

                        {
                            long totalFileSize = 0;
                            List<DocumentSnapshot> documentList = queryDocumentSnapshots.getDocuments();
                            // The count and the size are written to the holder passed in, which is
                            // the folder row that was clicked or bound.
                            holder.no_of_files_in_folders.setText(documentList.size()+" Files");
                            for (DocumentSnapshot document : documentList) {
                                AllFilesModel recyclerData = document.toObject(AllFilesModel.class);
                                recyclerDataArrayList.add(recyclerData);
                                adapter2 = new AllFilesAdapter(context, recyclerDataArrayList);
                                recyclerView2.setAdapter(adapter2);
                                // The sum of every document's fileSize is passed to
                                // StorageUtils.convertKBToMB for the folder's size label.
                                totalFileSize = totalFileSize +recyclerData.fileSize;
                            }
                            String folderSize = StorageUtils.convertKBToMB(totalFileSize);
                            holder.total_folder_size.setText(folderSize);
                            adapter2.notifyDataSetChanged();
                            idProgressBar_folder.setVisibility(View.GONE);
                        }
                        else
                        {
                            // An empty result clears the grid with an empty adapter; the row's
                            // count and size labels keep their earlier text.
                            idProgressBar_folder.setVisibility(View.GONE);
                            recyclerDataArrayList.clear();
                            adapter2 = new AllFilesAdapter(context, recyclerDataArrayList);
                            recyclerView2.setAdapter(adapter2);
                            Toast.makeText(context, "Folder is Empty", Toast.LENGTH_SHORT).show();

                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the progress bar is hidden and the grid keeps whatever it
                        // showed before.
                        e.printStackTrace();
                        idProgressBar_folder.setVisibility(View.GONE);
                        Toast.makeText(context, "Fail to get the data. Contact Administrator.", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * file_cantainer is both the click target and the view whose background shows the selection.
     */
    public static class ViewHolder extends  RecyclerView.ViewHolder
    {

        ImageView imageView;
        LinearLayout file_cantainer;

        TextView folder_name;
        TextView no_of_files_in_folders;
        TextView total_folder_size;


        public ViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.imageView_files);
            folder_name = v.findViewById(R.id.folder_name);
            no_of_files_in_folders = v.findViewById(R.id.no_of_files_in_folders);
            total_folder_size = v.findViewById(R.id.total_folder_size);
            file_cantainer = v.findViewById(R.id.file_cantainer);

        }
    }
}
