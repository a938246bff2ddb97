/*
 * Binds the day's TodayShowsModel entries to item_today_show rows, showing the title, moderator,
 * an hour range, and a Picasso-loaded image or the logo. On each bind it reads the device's
 * current hour. If that hour falls within the show's start and end hours, the row gets a rounded
 * green background and white text. Otherwise the background is cleared and the text colours
 * captured when the holder was created are restored. Because the hour is read only at bind time,
 * the highlight moves only when rows are rebound.
 */
package lantevik.single.radio.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import lantevik.single.radio.R;

public class TodayShowsAdapter extends RecyclerView.Adapter<TodayShowsAdapter.ViewHolder> {

    private final List<TodayShowsModel> items;

    public TodayShowsAdapter(ArrayList<TodayShowsModel> showList) {
        this.items = showList;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_today_show, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The hour is 0–23 in the device's default time zone. The test includes the start hour and
        // excludes the end hour: with start 14 and end 16, hours 14 and 15 are highlighted and 16
        // is not. A show whose end hour is not above its start hour, such as 22 to 2, never
        // matches.
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // Check if the current hour is within the start and end time of the show
        if (currentHour >= items.get(position).getStartTime() && currentHour < items.get(position).getEndTime()) {

            float radius = holder.itemView.getContext().getResources().getDimension(R.dimen._10sdp);
            // Eight values: an x and a y radius for each of the four corners. The null inset and
            // inner radii give a filled shape rather than a ring.
            float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
            RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
            ShapeDrawable drawable = new ShapeDrawable(roundRectShape);
            drawable.getPaint().setColor(Color.parseColor("#4CAF50"));

            holder.today_show_id.setBackground(drawable);

            holder.title.setTextColor(Color.parseColor("#FFFFFF"));
            holder.moderator.setTextColor(Color.parseColor("#FFFFFF"));
            holder.time.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            // A recycled row that showed the show on air loses its highlight.
            holder.today_show_id.setBackground(null);
            holder.title.setTextColor(holder.textColors);
            holder.moderator.setTextColor(holder.textColors);
            holder.time.setTextColor(holder.textColors);
        }

        holder.title.setText(items.get(position).getTitle());
        holder.moderator.setText(items.get(position).getModerator());
        // Built from the integer hours, so start 14 and end 16 shows as "14h - 16h".
        holder.time.setText(items.get(position).getStartTime() + "h - " + items.get(position).getEndTime() + "h");

        if (items.get(position).getImage() != null && !Objects.equals(items.get(position).getImage(), "") && !TextUtils.isEmpty(items.get(position).getImage())) {
            holder.loadImage(items.get(position).getImage());
        } else {
            // Cancels any Picasso load still pending on this recycled view before the logo is set,
            // so a late image cannot replace it.
            Picasso.get().cancelRequest(holder.show_image);
            holder.show_image.setImageResource(R.drawable.logo);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView moderator;
        TextView time;
        private final ImageView show_image;
        RelativeLayout today_show_id;
        // The rows' own text colours, from before any highlight.
        final ColorStateList textColors;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.show_title);
            moderator = itemView.findViewById(R.id.show_moderator);
            time = itemView.findViewById(R.id.show_time);
            show_image = itemView.findViewById(R.id.show_image);
            today_show_id = itemView.findViewById(R.id.today_show_id);
            // Taken from the time view alone and reused for all three text views. It is read in
            // the constructor, before any bind can change the colour.
            textColors = time.getTextColors();
        }

        private void loadImage(String imagePath) {
            Picasso.get().load(imagePath).into(show_image);
        }
    }
}
