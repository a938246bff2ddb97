package androidx.nemosofts.lk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the maker's play/pause button view, which no registry serves: a round button that
 * draws a play triangle or two pause bars. change(true) shows "play", change(false) shows "pause".
 */
public class PlayPauseView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean play = true;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentDescription("play");
    }

    public void change(boolean play) {
        this.play = play;
        setContentDescription(play ? "play" : "pause");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
        paint.setColor(play ? Color.rgb(46, 125, 50) : Color.rgb(198, 40, 40));
        canvas.drawCircle(w / 2f, h / 2f, r, paint);
        paint.setColor(Color.WHITE);
        if (play) {
            Path triangle = new Path();
            triangle.moveTo(w / 2f - r / 3f, h / 2f - r / 2f);
            triangle.lineTo(w / 2f + r / 2f, h / 2f);
            triangle.lineTo(w / 2f - r / 3f, h / 2f + r / 2f);
            triangle.close();
            canvas.drawPath(triangle, paint);
        } else {
            canvas.drawRect(w / 2f - r / 2f, h / 2f - r / 2f, w / 2f - r / 6f, h / 2f + r / 2f, paint);
            canvas.drawRect(w / 2f + r / 6f, h / 2f - r / 2f, w / 2f + r / 2f, h / 2f + r / 2f, paint);
        }
    }
}
