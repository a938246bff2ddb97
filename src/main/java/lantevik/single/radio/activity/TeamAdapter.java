/*
 * Binds TeamModel entries to item_team rows. Each row shows the title, show and description text,
 * and loads the image string with Picasso, or shows the app logo when that string is null or
 * empty. The adapter reads the list it was given directly, so its count follows that list. It also
 * keeps a separate snapshot copy taken at construction.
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

public class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.ViewHolder> {

    private List<TeamModel> items;
    private List<TeamModel> itemsFull;
    private Context context;

    public TeamAdapter(ArrayList<TeamModel> teamList, Context context) {
        this.items = teamList;
        itemsFull = new ArrayList<>(teamList);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.title.setText(items.get(position).getTitle());
        holder.show.setText(items.get(position).getShow());
        holder.description.setText(items.get(position).getDescription());

        // A null or empty image string falls back to the logo.
        if (items.get(position).getImage() != null && items.get(position).getImage() != "" && !TextUtils.isEmpty(items.get(position).getImage())) {
            holder.loadImage(items.get(position).getImage());
        } else {
            // Cancels any Picasso load still pending for this recycled view, so an earlier row's
            // image cannot land on top of the logo.
            Picasso.get().cancelRequest(holder.show_image);
            holder.show_image.setImageResource(R.drawable.logo);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView show;
        TextView description;
        private final ImageView show_image;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.show_title);
            show = itemView.findViewById(R.id.show_moderator);
            description = itemView.findViewById(R.id.show_description);
            show_image = itemView.findViewById(R.id.show_image);
        }

        /**
         * Picasso fetches the image asynchronously and puts the result into this row's image view
         * when it arrives.
         */
        private void loadImage(String imagePath) {
            Picasso.get().load(imagePath).into(show_image);
        }
    }
}
