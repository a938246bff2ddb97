/*
 * Turns a list of NewsModel entries into RecyclerView rows. onCreateViewHolder inflates item_news
 * and caches its three views in a ViewHolder, and onBindViewHolder fills the title, description
 * and image for one position. The list is held by reference, so the caller's later edits appear
 * only after it notifies the adapter.
 */
package lantevik.single.radio.activity;

import android.content.Context;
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
 * Binds news entries to item_news rows. When an entry has no image, the logo is shown instead.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    private final List<NewsModel> items;
    private final Context context;

    public NewsAdapter(ArrayList<NewsModel> newsList, Context context) {
        // The caller's list itself, not a copy.
        this.items = newsList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent's layout params apply while RecyclerView does the
        // attaching itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.title.setText(items.get(position).getTitle());
        holder.description.setText(items.get(position).getDes());

        // Null and empty image strings both fall back to the bundled logo.
        if (!TextUtils.isEmpty(items.get(position).getUrl())) {
            holder.loadImage(items.get(position).getUrl());
        } else {
            // Cancelling matters on a recycled row: a Picasso load started for its previous entry
            // could otherwise finish later and cover the logo.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.logo);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title, description;
        private final ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.news_title);
            description = itemView.findViewById(R.id.news_description);
            image = itemView.findViewById(R.id.news_image);
        }

        private void loadImage(String url) {
            // Picasso ties the request to this ImageView, so a later load or cancel on the same
            // view replaces it.
            Picasso.get().load(url).into(image);
        }
    }
}
