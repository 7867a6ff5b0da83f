/*
 * Shows the two promises of an agreement passed in by intent extras and lets the user send them as
 * a plain-text message. onCreate copies each extra into a field and turns missing-value markers
 * into null. The email menu item then builds a send intent from those fields. A send that comes
 * back with RESULT_OK closes the screen. The public key constants are the extra names that
 * AgreementSigning reads as well.
 */
package com.dormeren.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class AgreementRecap extends Activity {

    /**
     * Request code that ties the chooser's result in onActivityResult back to the email action.
     */
    private static final int REQUEST_EMAIL = 897051;

    /**
     * Names of the intent extras read by this screen and by AgreementSigning. A sender must use
     * these exact keys, because a value stored under any other key is read as absent.
     */
    public static final String HOST_NAME = "HOST_NAME";
    public static final String HOST_PROMISE = "HOST_PROMISE";
    public static final String HOST_SIGNATURE = "HOST_SIGNATURE";
    public static final String HOST_MAILING_ADDRESS = "HOST_MAILING_ADDRESS";
    public static final String HOST_PHONE_NUMBER = "HOST_PHONE_NUMBER";
    public static final String HOST_EMAIL_ADDRESS = "HOST_EMAIL_ADDRESS";

    public static final String GUEST_NAME = "GUEST_NAME";
    public static final String GUEST_PROMISE = "GUEST_PROMISE";
    public static final String GUEST_SIGNATURE = "GUEST_SIGNATURE";
    public static final String GUEST_MAILING_ADDRESS = "GUEST_MAILING_ADDRESS";
    public static final String GUEST_PHONE_NUMBER = "GUEST_PHONE_NUMBER";
    public static final String GUEST_EMAIL_ADDRESS = "GUEST_EMAIL_ADDRESS";

    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String ACCURACY = "ACCURACY";

    private String hostName;
    private String hostPromise;
    private String hostSignature;
    private String hostMailingAddress;
    private String hostPhoneNumber;
    private String hostEmailAddress;

    private String guestName;
    private String guestPromise;
    private String guestSignature;
    private String guestMailingAddress;
    private String guestPhoneNumber;
    private String guestEmailAddress;

    /**
     * Boxed types, so that null can mark a value the intent did not carry.
     */
    private Long timestamp;
    private Float latitude;
    private Float longitude;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.agreement_recap);

        final Intent intent = getIntent();
        this.hostName = intent.getStringExtra(HOST_NAME);
        this.hostPromise = intent.getStringExtra(HOST_PROMISE);
        this.hostSignature = intent.getStringExtra(HOST_SIGNATURE);
        this.hostMailingAddress = intent.getStringExtra(HOST_MAILING_ADDRESS);
        this.hostPhoneNumber = intent.getStringExtra(HOST_PHONE_NUMBER);
        this.hostEmailAddress = intent.getStringExtra(HOST_EMAIL_ADDRESS);
        this.guestName = intent.getStringExtra(GUEST_NAME);
        this.guestPromise = intent.getStringExtra(GUEST_PROMISE);
        this.guestSignature = intent.getStringExtra(GUEST_SIGNATURE);
        this.guestMailingAddress = intent.getStringExtra(GUEST_MAILING_ADDRESS);
        this.guestPhoneNumber = intent.getStringExtra(GUEST_PHONE_NUMBER);
        this.guestEmailAddress = intent.getStringExtra(GUEST_EMAIL_ADDRESS);
        // getLongExtra returns the default 0 when the extra is missing, and 0 is then turned into
        // null. A real timestamp of 0 is therefore treated as absent too.
        this.timestamp = intent.getLongExtra(TIMESTAMP, 0);
        if (this.timestamp == 0) { this.timestamp = null; }
        // -1000 lies outside every valid latitude and longitude, so it serves as the missing
        // marker. For example, a missing LATITUDE yields -1000.0f, which unboxes, equals -1000 and
        // becomes null.
        this.latitude = intent.getFloatExtra(LATITUDE, -1000);
        if (this.latitude == -1000) { this.latitude = null; }
        this.longitude = intent.getFloatExtra(LONGITUDE, -1000);
        if (this.longitude == -1000) { this.longitude = null; }

        TextView hostPromiseText = (TextView) findViewById(R.id.host_promise);
        TextView guestPromiseText = (TextView) findViewById(R.id.guest_promise);
        // Only the two promises are displayed; the names are used for the email subject.
        hostPromiseText.setText(this.hostPromise);
        guestPromiseText.setText(this.guestPromise);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.agreement_recap, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Builds a plain-text send intent. String.format renders a null name or promise as
            // "null", so with hostName "H" and no guest name the subject reads "Agreement between
            // H and null".
            case R.id.menu_email:
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            String subject = "Agreement between %s and %s";
            subject = String.format(subject, hostName, guestName);
            String emailBody = "Hi, the following completed agreement is attached:\n\n%s\n%s";
            emailBody = String.format(emailBody, hostPromise, guestPromise);

            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT   , emailBody);
            // The chooser lets the user pick the sending app each time, and its result comes back
            // tagged with REQUEST_EMAIL.
            startActivityForResult(Intent.createChooser(i, "Email using"), REQUEST_EMAIL);
            break;
        default:
            break;
        }
        // The superclass sees every item, including the email item after its case breaks.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful return from the email request closes the screen; a cancelled send or
        // any other request code leaves it open.
        if (REQUEST_EMAIL == requestCode && Activity.RESULT_OK == resultCode) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onStart() {
        // Location reporting to the analytics library is turned off before the session begins. The
        // session opened here is closed in onStop, so each start is paired with a stop.
        FlurryAgent.setReportLocation(false);
        String apiKey = getResources().getString(R.string.flurry_api_key);
        FlurryAgent.onStartSession(this, apiKey);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

}
