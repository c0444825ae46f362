/*
 * Backs a RecyclerView of colour swatches. Each row inflates color_picker_item_list and takes the
 * colour at its position as its background. Each holder sets its click listener once, when it is
 * created, and reads the adapter position only at click time, so a recycled row reports the colour
 * it shows now. The listener can be set or replaced at any time; while none is set, taps do
 * nothing.
 */
package in.rennolia.photoapp.photoeditor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import in.rennolia.photoapp.R;

/**
 * One swatch per colour; a tap on a swatch hands its colour to the OnColorPickListener.
 */
public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder> {

    public interface OnColorPickListener {
        void onColorPick(int colorCode);
    }

    private final LayoutInflater inflater;
    /**
     * The list is kept by reference, so changing it later needs a notify call before the grid
     * shows the change.
     */
    private final List<Integer> colorPickerColors;
    private OnColorPickListener onColorPickListener;

    public ColorPickerAdapter(Context context, List<Integer> colorPickerColors) {
        this.inflater = LayoutInflater.from(context);
        this.colorPickerColors = colorPickerColors;
    }

    public void setOnColorPickListener(OnColorPickListener onColorPickListener) {
        this.onColorPickListener = onColorPickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView itself.
        return new ViewHolder(inflater.inflate(R.layout.color_picker_item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemView.setBackgroundColor(colorPickerColors.get(position));
    }

    @Override
    public int getItemCount() {
        return colorPickerColors.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
            // The listener is set here, not in onBindViewHolder, so each recycled view keeps a
            // single listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onColorPickListener != null) {
                        onColorPickListener.onColorPick(colorPickerColors.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
