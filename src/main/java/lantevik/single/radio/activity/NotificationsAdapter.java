/*
 * Turns NotificationsModel entries into item_notification rows. onBindViewHolder sets the title,
 * the message, a relative time from one shared TimeAgo helper, and either a Picasso image or the
 * logo. The list is the caller's own, so its changes show only after the adapter is notified.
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
 * Binds notifications to item_notification rows: title, message, image and the time elapsed since
 * the server's millisecond timestamp.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private final List<NotificationsModel> items;
    private final Context context;
    /**
     * One helper serves every bind instead of one per row.
     */
    private final TimeAgo timeAgo = new TimeAgo();

    public NotificationsAdapter(ArrayList<NotificationsModel> notificationsList, Context context) {
        // The caller's list itself, not a copy.
        this.items = notificationsList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.title.setText(items.get(position).getTitle());
        // The time line below needs etime to parse as a long; Long.parseLong throws
        // NumberFormatException on a null, empty or non-numeric value, and that fails the bind.
        holder.msg.setText(items.get(position).getDes());
        // etime holds milliseconds, as TimeAgo expects.
        holder.time.setText(timeAgo.getTimeAgo(Long.parseLong(items.get(position).getEtime())));

        // Null and empty image strings both fall back to the bundled logo.
        if (!TextUtils.isEmpty(items.get(position).getUrl())) {
            holder.loadImage(items.get(position).getUrl());
        } else {
            // A recycled row may still have a load pending from its previous entry, and that load
            // could later replace the logo.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.logo);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title, msg, time;
        private final ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            // These ids belong to item_notification; a missing one leaves the field null and the
            // bind fails.
            title = itemView.findViewById(R.id.title);
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            image = itemView.findViewById(R.id.image);
        }

        private void loadImage(String url) {
            Picasso.get().load(url).into(image);
        }
    }
}
