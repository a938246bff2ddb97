/*
 * Binds a list of ChartModel entries to item_history rows in a RecyclerView, showing rank, artist,
 * song and artwork loaded with Picasso. The adapter keeps the list and the Context it is given,
 * and each inner ViewHolder uses that Context to build its dialog and to start SongActivity.
 * Tapping the artwork opens a dialog with a larger variant of the image and the song title.
 * Tapping the track area starts SongActivity with the row's artist, track, image and audio URL as
 * extras.
 */
package lantevik.single.radio.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import lantevik.single.radio.R;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    /**
     * The field holds the caller's list itself, so changes to that list show up in the next bind
     * and the next count.
     */
    private final List<ChartModel> items;
    private final Context context;

    public HistoryAdapter(ArrayList<ChartModel> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params, and leaves adding the view to RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each row reads its model by the position passed to this binding.
        holder.rank.setText(items.get(position).getRank());
        holder.artist.setText(items.get(position).getArtist());
        holder.song.setText(items.get(position).getSong());

        // A null or empty image string falls back to the logo. Rows are recycled, so this branch
        // also replaces artwork left over from an earlier binding, and cancels its pending load.
        if (!TextUtils.isEmpty(items.get(position).getImage())) {
            holder.loadImage(items.get(position).getImage());
        } else {
            Picasso.get().cancelRequest(holder.album_image);
            holder.album_image.setImageResource(R.drawable.logo);
        }

        // These listeners look up items by the position captured here, so a click uses whatever
        // model is at that index when it fires.
        holder.album_image.setOnClickListener(view -> holder.openAlbumDialog(
                items.get(position).getSong(), items.get(position).getImage()));
        holder.track_info.setOnClickListener(view -> holder.showTrackInfo(
                items.get(position).getArtist(),
                items.get(position).getSong(),
                items.get(position).getImage(),
                items.get(position).getMp3()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The class is non-static so its methods can use the adapter's context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView rank, artist, song;
        private final ImageView album_image;
        private final RelativeLayout track_info;

        public ViewHolder(View itemView) {
            super(itemView);

            // The rank text goes into the view with id h_time.
            rank = itemView.findViewById(R.id.h_time);
            artist = itemView.findViewById(R.id.h_artist);
            song = itemView.findViewById(R.id.h_song);
            album_image = itemView.findViewById(R.id.album_image);
            track_info = itemView.findViewById(R.id.track_info);
        }

        /**
         * Picasso swaps out any request already tied to this ImageView, so a recycled row ends up
         * with only the latest image.
         */
        private void loadImage(String imageUrl) {
            Picasso.get().load(imageUrl).into(album_image);
        }

        /**
         * A null or empty URL does nothing, so tapping a row that shows the logo opens no dialog.
         */
        public void openAlbumDialog(String song, String url){
            if(!TextUtils.isEmpty(url)){
                Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_photo_view);
                // A transparent window background lets the layout's own shape show in place of the
                // default dialog frame.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                dialog.findViewById(R.id.iv_close).setOnClickListener(view -> dialog.dismiss());
                ImageView imageView = dialog.findViewById(R.id.dialog_album_image);

                // Request the larger artwork variant
                String large_image = url.replace("100x100","900x900");

                // Example: a URL holding 100x100 is loaded with 900x900 in its place; a URL
                // without that text is loaded unchanged.
                Picasso.get().load(large_image).into(imageView);
                TextView title = dialog.findViewById(R.id.dialog_album_title);
                title.setText(song);

                dialog.show();

                // The size is set after show(), so the dialog spans the screen width and its
                // height wraps the content.
                Window window = dialog.getWindow();
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }

        /**
         * The row's values go out as string extras under the keys artist, track, image and
         * audioUrl; whatever reads them must use the same keys.
         */
        private void showTrackInfo(String artist, String track, String img, String audioUrl){
            Intent intent = new Intent(context, SongActivity.class);
            intent.putExtra("artist", artist);
            intent.putExtra("track", track);
            intent.putExtra("image", img);
            intent.putExtra("audioUrl", audioUrl);
            // No options bundle is passed, so the default transition is used.
            ActivityCompat.startActivity(context, intent, null);
        }
    }

}
