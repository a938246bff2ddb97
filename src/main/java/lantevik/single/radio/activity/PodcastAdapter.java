/*
 * Turns PodcastModel entries into item_podcast rows with a name and either a Picasso image or the
 * logo. Each bind also attaches a click listener that starts EpisodesActivity from the adapter's
 * context. The list is the caller's, held by reference.
 */
package lantevik.single.radio.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import lantevik.single.radio.R;

/**
 * Binds podcasts to item_podcast rows. Tapping a row opens its episodes with the extras "pid" and
 * "name".
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {

    private final List<PodcastModel> items;
    private final Context context;

    public PodcastAdapter(ArrayList<PodcastModel> podcastList, Context context) {
        // The caller's list itself, not a copy.
        this.items = podcastList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_podcast, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Only the name is shown; pid is used just in the click extras.
        holder.title.setText(items.get(position).getName());

        // Null and empty image strings both fall back to the bundled logo.
        if (!TextUtils.isEmpty(items.get(position).getImage())) {
            holder.loadImage(items.get(position).getImage());
        } else {
            // Clears any load still pending from the entry this recycled row showed before, which
            // could otherwise replace the logo.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.logo);
        }

        // Each bind replaces the listener and captures that bind's position, so a recycled row
        // opens the entry it was last bound to.
        holder.itemView.setOnClickListener(v -> {
            // The intent has no FLAG_ACTIVITY_NEW_TASK, so the context must be one that can start
            // activities, as the Activity that PodcastActivity passes is.
            Intent intent = new Intent(context, EpisodesActivity.class);
            // These keys must match the ones EpisodesActivity reads.
            intent.putExtra("pid", items.get(position).getPid());
            intent.putExtra("name", items.get(position).getName());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        private final ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            image = itemView.findViewById(R.id.image);
        }

        /**
         * Loads into this row's own ImageView, so a new load for the view replaces an older one.
         */
        private void loadImage(String url) {
            Picasso.get().load(url).into(image);
        }
    }
}
