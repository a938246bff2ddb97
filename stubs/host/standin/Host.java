package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lantevik.single.radio.activity.MainActivity;
import lantevik.single.radio.activity.SplashActivity;

/**
 * The host's part under Robolectric, for the start and the tests: what Android does at launch and
 * while the app runs (the stand-in server, the manifest's provider, an MP3 decoder, started
 * services delivered to their service), and nothing of the app's own work.
 */
public final class Host {

    private static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));
    private static final File WORK = new File(System.getProperty("standin.dir", "target/stand-in"));
    private static StationServer server;
    private static File serving;
    private static final Map<String, ServiceController<?>> services = new HashMap<>();

    private Host() {
    }

    /** Starts the stand-in server with the sample data and sets up a fresh device. */
    public static void boot() throws Exception {
        serve(DATA);
        services.clear();
        Robolectric.setupContentProvider(PicassoProvider.class, "lantevik.single.radio.com.squareup.picasso");
        MediaFormat mp3 = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build());
        // Each MP3 frame decodes to 1152 silent stereo 16-bit samples.
        ShadowMediaCodec.addDecoder("host.mp3.decoder", new ShadowMediaCodec.CodecConfig(16384, 4608,
                (in, out) -> {
                    in.position(in.limit());
                    out.put(new byte[4608]);
                }));
    }

    /**
     * The app's end (call it in @After): its services are destroyed while the test's loopers still
     * run, as the system does when the app's process goes.
     */
    public static void shutdown() {
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** Points the stand-in server at another data folder (e.g. a broken answer). */
    public static void serve(File dataDir) throws Exception {
        if (!dataDir.equals(serving)) {
            if (server != null) {
                server.stop();
            }
            server = StationServer.start(dataDir, WORK);
            serving = dataDir;
        }
    }

    /** From the launcher: SplashActivity, then the MainActivity it starts. */
    public static MainActivity launch() throws Exception {
        boot();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = waitForStartedActivity(splash.get(), 10000);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    public static Intent waitForStartedActivity(Activity from, long timeoutMs) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return started[0];
    }

    /** Runs the main looper, hands started services their intents, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public static void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return; // an implicit intent for another app's service (e.g. the Play Store): none here
        }
        ServiceController<?> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class cls = Class.forName(component.getClassName());
                controller = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }
}
