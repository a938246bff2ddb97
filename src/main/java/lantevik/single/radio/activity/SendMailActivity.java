/*
 * Reads the two fields only when the send button is tapped, checks them in order, subject first,
 * and only then builds an ACTION_SENDTO intent carrying the text as extras, shown through a
 * chooser. Nothing is stored between taps; each tap rereads the fields.
 */
package lantevik.single.radio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import lantevik.single.radio.R;
import lantevik.single.radio.constant.Constant;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;

/**
 * Feedback form: subject and body go to Constant.feedback_email through the user's mail app.
 */
public class SendMailActivity extends AppCompatActivity {

    private EditText mail_subject, mail_body;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        IsScreenshot.ifSupported(this);

        mail_subject = findViewById(R.id.mail_subject);
        mail_body = findViewById(R.id.mail_body);

        // Each tap calls sendMail, which reads the fields afresh.
        findViewById(R.id.sendEmail).setOnClickListener(v -> sendMail());
    }

    /**
     * An empty subject or body shows its message and sends nothing.
     */
    private void sendMail() {
        // The text is not trimmed, so a subject of only spaces counts as filled.
        String subject = mail_subject.getText().toString();
        String body = mail_body.getText().toString();

        // With both fields empty only the subject message appears, because the body is checked
        // only after the subject passes.
        if (subject.equals("")) {
            Toast.makeText(this, getString(R.string.enter_subject), Toast.LENGTH_SHORT).show();
        } else if (body.equals("")) {
            Toast.makeText(this, getString(R.string.enter_content), Toast.LENGTH_SHORT).show();
        } else {
            // ACTION_SENDTO with a mailto: address lets only mail apps answer.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + Constant.feedback_email));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // The chooser shows its titled picker on every send instead of reusing a default mail
            // app.
            startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
        }
    }

    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_send_mail;
    }

}
