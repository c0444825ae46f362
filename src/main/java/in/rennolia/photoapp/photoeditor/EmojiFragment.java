/*
 * Builds its view in code rather than from a layout. onCreateView reads the emoji strings and
 * loads the emoji font once, then gives both to an anonymous adapter that makes a centred TextView
 * for each cell of a four-column grid. A tap calls addEmoji on the hosting activity with the
 * string at the cell's current position. The cast means the fragment only works inside
 * PhotoEditorActivity.
 */
package in.rennolia.photoapp.photoeditor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.rennolia.photoapp.R;

/**
 * The emoji page of the editor's panel: a grid of R.array.photo_editor_emoji in the emoji font; a
 * tapped emoji is added to the photo.
 */
public class EmojiFragment extends Fragment {

    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String[] emojis = getResources().getStringArray(R.array.photo_editor_emoji);
        // The font is created once and shared by every cell instead of being loaded per view;
        // createFromAsset throws if the asset is missing.
        final Typeface emojiTypeface = Typeface.createFromAsset(getActivity().getAssets(), "emojione-android.ttf");

        recyclerView = new RecyclerView(inflater.getContext());
        // Four emoji per row.
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), 4));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView textView = new TextView(parent.getContext());
                textView.setGravity(Gravity.CENTER);
                // Padding is in pixels, so its size on screen changes with screen density; the
                // text size of 32 is in sp.
                textView.setPadding(16, 16, 16, 16);
                textView.setTextSize(32);
                textView.setTypeface(emojiTypeface);
                // ViewHolder is abstract, so an empty anonymous subclass is enough to wrap the
                // TextView.
                return new RecyclerView.ViewHolder(textView) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(emojis[position]);
                // A new listener replaces the old one on every bind. The position is read when the
                // tap happens, not captured at bind time.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PhotoEditorActivity) getActivity()).addEmoji(emojis[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return emojis.length;
            }
        });
        return recyclerView;
    }
}
