/*
 * Binds chart entries to list rows: each row shows rank, artist and song text and loads its album
 * image with Picasso, falling back to the app logo when the image URL is empty. Tapping the image
 * opens a dialog with a larger version. Tapping the track area starts SongActivity with the
 * entry's details as intent extras. The ViewHolder is an inner class so its handlers can use the
 * adapter's context.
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

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import lantevik.single.radio.R;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ViewHolder> {

    private final List<ChartModel> items;
    private final Context context;

    public ChartAdapter(ArrayList<ChartModel> items, Context context) {
        // Keeps the caller's list itself rather than a copy; ChartActivity passes its own field,
        // so changes there show up here.
        this.items = items;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.rank.setText(items.get(position).getRank());
        holder.artist.setText(items.get(position).getArtist());
        holder.song.setText(items.get(position).getSong());

        // TextUtils.isEmpty is true for both null and "", so either leads to the logo.
        if (!TextUtils.isEmpty(items.get(position).getImage())) {
            holder.loadImage(items.get(position).getImage());
        } else {
            // Cancelling first stops a load still pending from an earlier binding of this recycled
            // row from replacing the logo later.
            Picasso.get().cancelRequest(holder.album_image);
            holder.album_image.setImageResource(R.drawable.logo);
        }
        // The handlers read the item at the position captured at bind time, and rebinding a
        // recycled row replaces them.
        holder.album_image.setOnClickListener(view ->
                holder.openAlbumDialog(
                        items.get(position).getSong(),
                        items.get(position).getImage()
                )
        );

        holder.track_info.setOnClickListener(view ->
                holder.showTrackInfo(
                        items.get(position).getArtist(),
                        items.get(position).getSong(),
                        items.get(position).getImage(),
                        items.get(position).getMp3()
                )
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView rank, artist, song;
        private final ImageView album_image;
        private final RelativeLayout track_info;

         public ViewHolder(View itemView) {
            super(itemView);
            // Rank text goes into the view with id h_time.
            rank = itemView.findViewById(R.id.h_time);
            artist = itemView.findViewById(R.id.h_artist);
            song = itemView.findViewById(R.id.h_song);
            album_image = itemView.findViewById(R.id.album_image);
            track_info = itemView.findViewById(R.id.track_info);
        }

        private void loadImage(String imageUrl) {
            Picasso.get().load(imageUrl).into(album_image);
        }

        public void openAlbumDialog(String title, String image) {
            // With no image URL the tap does nothing.
            if (!TextUtils.isEmpty(image)) {
                Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_photo_view);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                View close = dialog.findViewById(R.id.iv_close);
                close.setOnClickListener(view -> dialog.dismiss());

                ImageView imageView = dialog.findViewById(R.id.dialog_album_image);
                // Example: a URL ending in .../100x100bb.jpg becomes .../900x900bb.jpg, while a
                // URL without that text is loaded unchanged.
                String largeImage = image.replace("100x100", "900x900");
                Picasso.get().load(largeImage).into(imageView);

                 TextView dialogTitle = dialog.findViewById(R.id.dialog_album_title);
                dialogTitle.setText(title);

                dialog.show();
                // Layout is set after show(), making the dialog span the screen width and wrap its
                // content height.
                dialog.getWindow().setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                );
            }
        }

        private void showTrackInfo(String artist, String track, String image, String mp3) {
            Intent intent = new Intent(context, SongActivity.class);
            // The song title travels under the key "track" and the MP3 URL under "audioUrl".
            intent.putExtra("artist", artist);
            intent.putExtra("track", track);
            intent.putExtra("image", image);
            intent.putExtra("audioUrl", mp3);
            ActivityCompat.startActivity(context, intent, null);
        }
    }
}
