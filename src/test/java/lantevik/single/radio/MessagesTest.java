/*
 * Exercises MessagesActivity's send form against Host. Each test resets the static play flag,
 * boots Host, grants the microphone permission and builds a fresh activity. It then counts the
 * entries in the messages directory to tell whether a message arrived. A successful send must add
 * exactly one folder, holding fields.properties and a byte-identical copy of the attached
 * recording. A refused send must leave the count unchanged.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import lantevik.single.radio.activity.MessagesActivity;
import lantevik.single.radio.callback.Callback;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Directory that Host writes received messages into; the standin.dir system property overrides
     * the relative default.
     */
    private final File messages = new File(System.getProperty("standin.dir", "target/stand-in"), "messages");
    private MessagesActivity activity;

    @Before
    public void setUp() throws Exception {
        // Callback.isPlayed is static and would otherwise carry over from an earlier test.
        Callback.isPlayed = false;
        Host.boot();
        // Granted before the activity is built, so the permission already holds during setup; the
        // permission test revokes it afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    }

    // The stand-in numbers its messages 1, 2, ...: the newest one's number
    private int received() {
        // Returns 0 until the folder exists, otherwise its entry count, which is also the newest
        // folder's name. For example, three earlier messages give 3, and after one more send the
        // new folder is "4".
        return messages.exists() ? messages.list().length : 0;
    }

    /**
     * Fills both fields, then clicks send; passing an empty string leaves a field blank, which the
     * refusal test relies on.
     */
    private void send(String name, String body) {
        ((TextView) activity.findViewById(R.id.message_senderName)).setText(name);
        ((TextView) activity.findViewById(R.id.message_senderBody)).setText(body);
        activity.findViewById(R.id.send_message).performClick();
    }

    @Test
    public void sendsNameTextAndTheLastRecording() throws Exception {
        // The shadowed recorder writes nothing: the newest file of the folder stands for its file
        File voice = new File(activity.getExternalFilesDir("/").getPath(), "Hlas_2024_05_01_10_00_00.m4a");
        // The file must exist and be non-empty, so that its bytes can be compared with the
        // delivered copy at the end.
        Files.write(voice.toPath(), "m4a audio".getBytes());
        // The first click starts recording and the second stops it; the recording_complete toast
        // confirms the stop.
        activity.findViewById(R.id.recording).performClick();
        activity.findViewById(R.id.recording).performClick();
        assertEquals(activity.getString(R.string.recording_complete), ShadowToast.getTextOfLatestToast());
        // The count is read after recording and before sending, so only the upload can change it.
        int before = received();
        send("Jana Nováková", "Pozdrav do studia");
        // The upload finishes asynchronously, so the test polls up to 20 s for the delivered
        // toast.
        assertTrue(Host.waitFor(() -> activity.getString(R.string.messages_delivered)
                .equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The folder named by the new count, for example "1" when before was 0.
        File dir = new File(messages, String.valueOf(received()));
        assertEquals(before + 1, received());
        Properties fields = new Properties();
        fields.load(Files.newBufferedReader(new File(dir, "fields.properties").toPath()));
        assertEquals("Jana Nováková", fields.getProperty("sender_name"));
        assertEquals("Pozdrav do studia", fields.getProperty("sender_body"));
        assertEquals("Android", fields.getProperty("message_with_file"));
        // The file field names the attachment, and the copy stored beside fields.properties must
        // match the original byte for byte.
        assertEquals(voice.getName(), fields.getProperty("file"));
        assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(new File(dir, voice.getName()).toPath()));
    }

    @Test
    public void withoutTheMicrophonePermissionNothingIsRecorded() {
        // Revoked after setup: a click on recording must then show no toast and leave the timer
        // hidden.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowToast.reset();
        activity.findViewById(R.id.recording).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.timer).getVisibility());
    }

    @Test
    public void emptyNameOrEmptyMessageIsRefused() throws Exception {
        int before = received();
        send("", "Text bez jména");
        assertEquals(activity.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        send("Jana", "");
        assertEquals(activity.getString(R.string.enter_message_or_record), ShadowToast.getTextOfLatestToast());
        // A condition that never holds makes waitFor a 1.5 s pause. If an upload had started, its
        // delivered toast would replace the refusal text and the count would rise.
        Host.waitFor(() -> false, 1500); // an upload, had one started, would have come by now
        assertEquals(activity.getString(R.string.enter_message_or_record), ShadowToast.getTextOfLatestToast());
        assertEquals(before, received());
    }
}
