/*
 * Builds a three-column sticker grid in code. onCreateView copies the drawable ids out of the
 * array resource, and an anonymous adapter shows each one in a fixed-height ImageView. On a tap,
 * the drawable at the cell's current position is decoded into a Bitmap and passed to addImage on
 * the hosting activity. The cast means the fragment only works inside PhotoEditorActivity.
 */
package in.rennolia.photoapp.photoeditor;

import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.rennolia.photoapp.R;

/**
 * The sticker page of the editor's panel: a grid of the images in R.array.photo_editor_photos; a
 * tapped sticker is added to the photo.
 */
public class ImageFragment extends Fragment {

    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TypedArray images = getResources().obtainTypedArray(R.array.photo_editor_photos);
        // Ids are copied into a plain array so that the TypedArray can be recycled at once; an
        // entry that is not a resource becomes 0.
        final int[] imageIds = new int[images.length()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = images.getResourceId(i, 0);
        }
        // Recycling returns the TypedArray for reuse; it must not be read after this point.
        images.recycle();

        recyclerView = new RecyclerView(inflater.getContext());
        // Three stickers per row.
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), 3));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(parent.getContext());
                // The cell height is 240 pixels, not dp, so cells look smaller on denser screens.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
                imageView.setPadding(16, 16, 16, 16);
                return new RecyclerView.ViewHolder(imageView) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((ImageView) holder.itemView).setImageResource(imageIds[position]);
                // Each tap decodes the drawable again at full size, so the activity receives a new
                // Bitmap every time.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PhotoEditorActivity) getActivity()).addImage(BitmapFactory.decodeResource(
                                getResources(), imageIds[holder.getAdapterPosition()]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return imageIds.length;
            }
        });
        return recyclerView;
    }
}
