/*
 * Binds EpisodesModel rows to item views and forwards taps. A row tap calls the hosting
 * EpisodesActivity's playEpisode with the episode URL and then setEpisodeName with its title. An
 * image tap opens a full-width dialog with the picture and the title. Images load through Picasso,
 * and the bundled logo is shown when a row has no image URL.
 */
package lantevik.single.radio.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lantevik.single.radio.R;

public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.ViewHolder> {

    private final List<EpisodesModel> items;
    /**
     * The screen that plays a tapped row. The ViewHolder opens its dialogs with its own view's
     * context.
     */
    private final Context context;

    /**
     * Holds the caller's list itself, not a copy; the activity creates a new adapter after each
     * fetch.
     */
    public EpisodesAdapter(ArrayList<EpisodesModel> episodeList, Context ctx) {
        items = episodeList;
        context = ctx;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.title.setText(items.get(position).getEpisode_title());
        holder.time.setText(items.get(position).getEpisode_time());
        holder.description.setText(items.get(position).getEpisode_description());

        // A recycled holder may still have a Picasso load pending from another row, so that load
        // is cancelled before the logo is set; otherwise the old image could land on this row.
        if (items.get(position).getEpisode_image() != null &&
                !Objects.equals(items.get(position).getEpisode_image(), "") &&
                !TextUtils.isEmpty(items.get(position).getEpisode_image())){
            holder.loadImage(items.get(position).getEpisode_image());
        }else {
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.logo);
        }
        // The dialog opens only for a non-empty URL, so taps on rows that show the logo do
        // nothing.
        holder.image.setOnClickListener(v -> holder.openImageDialog(items.get(position).getEpisode_title(),items.get(position).getEpisode_image()));

        // Taps are ignored unless the adapter was built with an EpisodesActivity context. The name
        // is set after playEpisode starts preparing, so the title shows while the source loads.
        holder.itemView.setOnClickListener(v -> {
            if (context instanceof EpisodesActivity) {
                ((EpisodesActivity)context).playEpisode(items.get(position).getEpisode_url());
                ((EpisodesActivity)context).setEpisodeName(items.get(position).getEpisode_title());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four views once for each inflated row, so binding only sets their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, time, description;
        private final ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            title       = itemView.findViewById(R.id.title);
            time        = itemView.findViewById(R.id.time);
            description = itemView.findViewById(R.id.description);
            image       = itemView.findViewById(R.id.image);
        }
        private void loadImage(String url) {
            Picasso.get().
                    load(url).
                    into(image);
        }
        /**
         * Builds the dialog with the row view's context, not the adapter's. The window is sized
         * after show() to full width, with its height wrapping the content.
         */
        public void openImageDialog(String name, String url){
            if (!TextUtils.isEmpty(url)){
                Dialog dialog = new Dialog(itemView.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_photo_view);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                View close = dialog.findViewById(R.id.iv_close);
                close.setOnClickListener(v -> dialog.dismiss());

                ImageView image = dialog.findViewById(R.id.dialog_album_image);
                Picasso.get().
                        load(url).
                        into(image);

                TextView albumName = dialog.findViewById(R.id.dialog_album_title);
                albumName.setText(name);

                dialog.show();
                Window window = dialog.getWindow();
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
