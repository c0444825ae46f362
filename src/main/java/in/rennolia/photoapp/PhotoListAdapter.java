/*
 * Binds a list of PhotoItem objects to rows of a list view. Each row's layout is inflated once,
 * and its views are kept in a holder stored in the row's tag, so recycled rows skip the lookups.
 * Each row gets the bitmap of the item at its position.
 */
package in.rennolia.photoapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import in.rennolia.photoapp.logging.Logger;

public class PhotoListAdapter extends ArrayAdapter {
    private ArrayList items = new ArrayList();
    private int layoutResId;
    private Context context;

    public PhotoListAdapter(Context context, int layoutResource, ArrayList items) {

        super(context, layoutResource, items);
        this.layoutResId = layoutResource;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder = null;

        try {
            // A null convertView means no row can be recycled, so a new one is inflated with
            // attachToRoot false, leaving the list to attach it.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(layoutResId, parent, false);

                holder = new ViewHolder();
                holder.textView = row.findViewById(R.id.text);
                holder.imageView = row.findViewById(R.id.image);

                row.setTag(holder);
            } else {

                // A recycled row carries the holder set when it was first inflated, so
                // findViewById is not repeated.
                holder = (ViewHolder)row.getTag();
            }

            // The list is raw, so each element is cast; an element of another type throws here and
            // is caught below.
            PhotoItem photoItem = (PhotoItem) items.get(position);

            holder.imageView.setImageBitmap(photoItem.getBitmap());

        } catch (Exception ex) {
            // Failures are logged rather than thrown so the list keeps drawing; if inflation
            // itself failed, the returned row can still be null.
            Logger.AppLogger.error("Error in getView ", ex);
        }

        return row;
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }
}
