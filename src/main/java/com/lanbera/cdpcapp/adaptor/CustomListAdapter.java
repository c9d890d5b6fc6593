/*
 * Supplies rows from a list of ListItem, inflating list_item and filling its title and description
 * text views for each position.
 */
package com.lanbera.cdpcapp.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.model.ListItem;

import java.util.List;

public class CustomListAdapter extends ArrayAdapter<ListItem> {

    private final Context context;
    private final List<ListItem> items;

    public CustomListAdapter(@NonNull Context context, List<ListItem> items) {
        super(context, R.layout.list_item, items);
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so no row view is
        // reused.
        View rowView = inflater.inflate(R.layout.list_item, parent, false);

        TextView textViewTitle = rowView.findViewById(R.id.textViewTitle);
        TextView textViewDescription = rowView.findViewById(R.id.textViewDescription);

        // Indexes this adapter's own field, which holds the list that was passed to the superclass
        // constructor.
        ListItem item = items.get(position);
        textViewTitle.setText(item.getTitle());
        textViewDescription.setText(item.getDescription());

        return rowView;
    }
}
