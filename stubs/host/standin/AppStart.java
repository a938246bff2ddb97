package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import lantevik.single.radio.activity.MainActivity;
import lantevik.single.radio.activity.PlayerService;
import lantevik.single.radio.callback.Callback;

/**
 * The start: the stand-in server, then the app under Robolectric from its launcher activity
 * (SplashActivity) on to MainActivity. Prints what the main screen shows and saves a picture of it
 * to target/start/main.png. Run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.launch();
        Host.waitFor(() -> PlayerService.exoPlayer != null && PlayerService.exoPlayer.isPlaying()
                && !"0".equals(Callback.ifSongName), 20000);
        Host.waitFor(() -> false, 4000);

        View root = main.getWindow().getDecorView();
        System.out.println("=== " + main.getClass().getSimpleName() + " ===");
        print(root, "");
        System.out.println("playing: " + PlayerService.getIsPlaying() + ", on air: " + Callback.songName);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + id + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
            }
        }
    }
}
