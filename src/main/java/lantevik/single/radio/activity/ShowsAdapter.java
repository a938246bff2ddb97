/*
 * Feeds a RecyclerView one header row at position 0, inflated from shows_tip, followed by one
 * item_show row per ShowsModel, so adapter position p shows list index p - 1. ViewHolder looks up
 * the text and image views only for item rows, leaving them null in the header holder, and
 * onBindViewHolder binds nothing at position 0. Show images load through Picasso, with the bundled
 * logo when a show has no image URL.
 */
package lantevik.single.radio.activity;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lantevik.single.radio.R;

public class ShowsAdapter extends RecyclerView.Adapter<ShowsAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * The caller's list itself, not a copy, so the adapter reads whatever that list holds at bind
     * time.
     */
    private final List<ShowsModel> items;

    public ShowsAdapter(ArrayList<ShowsModel> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any type other than TYPE_HEADER gets the show row layout.
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shows_tip, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show, parent, false);
        }
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            // Shifts past the header: position 3 reads the show at index 2.
            int itemPosition = position - 1;
            holder.title.setText(items.get(itemPosition).getTitle());
            holder.moderator.setText(items.get(itemPosition).getModerator());
            holder.time.setText(items.get(itemPosition).getTime());
            holder.description.setText(items.get(itemPosition).getDescription());

            // A null or empty image URL falls back to the bundled logo, which also replaces any
            // image left in a recycled row and cancels its pending load.
            if (items.get(itemPosition).getImage() != null && !Objects.equals(items.get(itemPosition).getImage(), "") && !TextUtils.isEmpty(items.get(itemPosition).getImage())) {
                holder.loadImage(items.get(itemPosition).getImage());
            } else {
                Picasso.get().cancelRequest(holder.show_image);
                holder.show_image.setImageResource(R.drawable.logo);
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still counts 1, so only the header shows.
        return items.size() + 1; // Add 1 for the heading
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // Return the heading view type
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title, moderator, time, description;
        ImageView show_image;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            // For a header holder every field stays null, so loadImage and the text setters are
            // only used on item rows.
            if (viewType == TYPE_ITEM) {
                title = itemView.findViewById(R.id.show_title);
                moderator = itemView.findViewById(R.id.show_moderator);
                time = itemView.findViewById(R.id.show_time);
                description = itemView.findViewById(R.id.show_description);
                show_image = itemView.findViewById(R.id.show_image);
            }
        }

        private void loadImage(String url) {
            Picasso.get().load(url).into(show_image);
        }
    }
}
