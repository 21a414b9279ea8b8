/*
 * Fills list rows with a thumbnail and the file name of each camera item's photo URI.
 */
package de.syreren.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.syreren.R;
import de.syreren.views.CameraItem;

import java.util.List;

/**
 * Rows of picked or captured images: the thumbnail and the file name of the photo URI.
 */
public class CameraItemAdapter extends ArrayAdapter<CameraItem> {

    /**
     * The row layout must contain views with the ids image and title.
     */
    private final int resource;

    public CameraItemAdapter(Context context, int resource, List<CameraItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused and its image and title are overwritten, so no stale content
        // stays.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        CameraItem item = getItem(position);

        ImageView image = (ImageView) row.findViewById(R.id.image);
        image.setImageBitmap(item.getBitMap());
        TextView title = (TextView) row.findViewById(R.id.title);
        // Only the last path segment is shown, e.g. "IMG_1.jpg" for a URI ending in
        // "/images/IMG_1.jpg".
        title.setText(item.getPhotoUri().getLastPathSegment());

        return row;
    }
}
