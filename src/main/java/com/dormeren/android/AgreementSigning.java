/*
 * Collects both parties' signatures for an agreement, tracks the device's position while the
 * screen is open, and turns the result into a PDF sent by email. onCreate reads the agreement from
 * the extras AgreementRecap names, shows each side's signature or a button to sign, and requests
 * network and GPS location updates. Signatures come back from SignaturePad through
 * onActivityResult, which stores them, restamps the time and redraws that side. The email menu
 * item posts every field to a web service on a worker thread, saves the returned PDF, and attaches
 * it to a send intent on the UI thread. It also records the saved file in shared preferences.
 */
package com.dormeren.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class AgreementSigning extends ActionBarActivity implements LocationListener {

    private static final int REQUEST_EMAIL = 897051;

    /**
     * Separate request codes let onActivityResult tell which party a SignaturePad result belongs
     * to.
     */
    private static final int REQUEST_SIGNATURE_HOST = 8970134;
    private static final int REQUEST_SIGNATURE_GUEST = 8970135;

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
     * Null marks an unknown value, and downloadPdf leaves out every null field.
     */
    private Long timestamp;
    private Float latitude;
    private Float longitude;
    /**
     * Accuracy value of the kept fix, as reported by Location.getAccuracy. onLocationChanged
     * replaces the fix only with one whose accuracy value is smaller.
     */
    private Float accuracy;

    /**
     * Set by the first accepted fix, so the "Location acquired." toast appears once.
     */
    boolean locationAcquired;
    LocationManager locationManager;

    /**
     * prefsWrite is created once here and later records each saved PDF.
     */
    protected SharedPreferences prefsRead;
    protected SharedPreferences.Editor prefsWrite;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_signing);

        prefsRead = PreferenceManager.getDefaultSharedPreferences(this);
        prefsWrite = prefsRead.edit();

        final Intent intent = getIntent();
        this.hostName = intent.getStringExtra(AgreementRecap.HOST_NAME);
        this.hostPromise = intent.getStringExtra(AgreementRecap.HOST_PROMISE);
        this.hostSignature = intent.getStringExtra(AgreementRecap.HOST_SIGNATURE);
        this.hostMailingAddress = intent.getStringExtra(AgreementRecap.HOST_MAILING_ADDRESS);
        this.hostPhoneNumber = intent.getStringExtra(AgreementRecap.HOST_PHONE_NUMBER);
        this.hostEmailAddress = intent.getStringExtra(AgreementRecap.HOST_EMAIL_ADDRESS);
        this.guestName = intent.getStringExtra(AgreementRecap.GUEST_NAME);
        this.guestPromise = intent.getStringExtra(AgreementRecap.GUEST_PROMISE);
        this.guestSignature = intent.getStringExtra(AgreementRecap.GUEST_SIGNATURE);
        this.guestMailingAddress = intent.getStringExtra(AgreementRecap.GUEST_MAILING_ADDRESS);
        this.guestPhoneNumber = intent.getStringExtra(AgreementRecap.GUEST_PHONE_NUMBER);
        this.guestEmailAddress = intent.getStringExtra(AgreementRecap.GUEST_EMAIL_ADDRESS);
        // Same marker rules as in AgreementRecap: a missing timestamp reads as 0 and missing
        // coordinates as -1000, and each becomes null.
        this.timestamp = intent.getLongExtra(AgreementRecap.TIMESTAMP, 0);
        if (this.timestamp == 0) { this.timestamp = null; }
        this.latitude = intent.getFloatExtra(AgreementRecap.LATITUDE, -1000);
        if (this.latitude == -1000) { this.latitude = null; }
        this.longitude = intent.getFloatExtra(AgreementRecap.LONGITUDE, -1000);
        if (this.longitude == -1000) { this.longitude = null; }
        // Accuracy uses a threshold instead. The default -1000, zero, or any value below 0.000001
        // becomes null, so the first good fix always counts as an improvement; a passed 25.0 is
        // kept.
        this.accuracy = intent.getFloatExtra(AgreementRecap.ACCURACY, -1000);
        if (this.accuracy < 0.000001f) { this.accuracy = null; }

        TextView hostPromiseText = (TextView) findViewById(R.id.host_promise);
        hostPromiseText.setText(this.hostPromise);
        // Each show call chooses between the stored signature and a sign button, depending on
        // whether the extra was present.
        showHostSignature();

        TextView guestPromiseText = (TextView) findViewById(R.id.guest_promise);
        guestPromiseText.setText(this.guestPromise);
        showGuestSignature();

        // Get location
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates are requested only from providers enabled at this moment. With neither provider
        // enabled, no fix arrives and latitude, longitude and accuracy keep the values from the
        // intent.
        if(locationManager != null) {
            boolean coarse = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean fine = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(coarse) {
                // Updates arrive at most every 1000 ms and after at least 100 m of movement, and
                // are delivered to onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, this);
            }
            if(fine) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, this);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.agreement_signing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_email:

                System.out.println("contract data - hostName: " + this.hostName);
                System.out.println("contract data - hostPromise: " + this.hostPromise);
                System.out.println("contract data - hostSignature: " + this.hostSignature);
                System.out.println("contract data - hostMailingAddress: " + this.hostMailingAddress);
                System.out.println("contract data - hostPhoneNumber: " + this.hostPhoneNumber);
                System.out.println("contract data - hostEmailAddress: " + this.hostEmailAddress);
                System.out.println("contract data - guestName: " + this.guestName);
                System.out.println("contract data - guestPromise: " + this.guestPromise);
                System.out.println("contract data - guestSignature: " + this.guestSignature);
                System.out.println("contract data - guestMailingAddress: " + this.guestMailingAddress);
                System.out.println("contract data - guestPhoneNumber: " + this.guestPhoneNumber);
                System.out.println("contract data - guestEmailAddress: " + this.guestEmailAddress);
                System.out.println("contract data - timestamp: " + this.timestamp);
                System.out.println("contract data - latitude: " + this.latitude);
                System.out.println("contract data - longitude: " + this.longitude);
                System.out.println("contract data - accuracy: " + this.accuracy);

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                String subject = "Agreement between %s and %s";
                subject = String.format(subject, hostName, guestName);
                // String.format prints a null promise as "null".
                String emailBody = "Hi, the following completed agreement is attached:\n\n%s\n\nin exchange for\n\n%s";
                emailBody = String.format(emailBody, hostPromise, guestPromise);

                String emailTo[];
                // Recipients are chosen as follows. When both addresses are non-empty, both are
                // used, guest first. When only the host's is set, the host alone is used.
                // Otherwise the guest's value is used as it is, which may itself be null or empty.
                if ((this.hostEmailAddress != null) && (!this.hostEmailAddress.isEmpty())) {
                    if ((this.guestEmailAddress != null) && (!this.guestEmailAddress.isEmpty())) {
                        emailTo = new String[]{this.guestEmailAddress, this.hostEmailAddress};
                    } else {
                        emailTo = new String[]{this.hostEmailAddress};
                    }
                } else {
                    emailTo = new String[]{this.guestEmailAddress};
                }

                i.putExtra(Intent.EXTRA_EMAIL, emailTo);
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT   , emailBody);
                // The device account's address is copied in when one exists; with no account, no
                // CC is added.
                String userPhoneEmail = getPhoneMainAccountEmail();
                if (userPhoneEmail != null) {
                    i.putExtra(Intent.EXTRA_CC, new String[]{userPhoneEmail});
                }
                // The exchange with the web service runs off the UI thread, which may not use the
                // network; what follows it runs back on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // downloadPdf blocks on the network and the disk. On success, the send
                            // intent is completed and started back on the UI thread, where
                            // startActivityForResult and the toast run.
                            final String pdfFilePath = downloadPdf();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Keeps only the part after the last separator:
                                    // "/a/b/1234.pdf" gives "1234.pdf". With no separator, the
                                    // whole path is used.
                                    String pdfFileName = pdfFilePath;
                                    int fileNameBeginIndex = pdfFilePath.lastIndexOf(File.separator);
                                    if (fileNameBeginIndex >= 0) {
                                        pdfFileName = pdfFilePath.substring(fileNameBeginIndex + 1);
                                    }

                                    i.setType("application/pdf");
                                    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pdfFilePath));
                                    startActivityForResult(Intent.createChooser(i, "Email using"), REQUEST_EMAIL);

                                    // Each saved PDF gets two preference entries keyed by its file
                                    // name. For example, SIGNED_CONTRACT_PRIMARY1234.pdf holds
                                    // "guest & host" and SIGNED_CONTRACT_SECONDARY1234.pdf holds
                                    // the save time in milliseconds. commit writes both before
                                    // returning.
                                    String primary = guestName + " & " + hostName;
                                    prefsWrite.putString("SIGNED_CONTRACT_PRIMARY" + pdfFileName, primary);
                                    prefsWrite.putLong("SIGNED_CONTRACT_SECONDARY" + pdfFileName, System.currentTimeMillis());
                                    prefsWrite.commit();
                                }
                            });

                        } catch (final IOException e) {
                            // On failure no email is started, and the exception message is shown
                            // as a toast on the UI thread.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AgreementSigning.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();

            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the agreement as a form to the configured service and saves the response body as a new
     * PDF file, returning its path. Throws IOException when the connection, the upload or the file
     * write fails.
     */
    private String downloadPdf() throws IOException {
        String destDir = ((HancockApp)getApplication()).getSignedContractsDirName(true);
        // The file is named by the current time in milliseconds, for example 1234.pdf.
        String filename = Long.toString(System.currentTimeMillis()) + ".pdf";
        String completeName = destDir + File.separator + filename;

        // The PDF_SERVICE_URL preference overrides the service address; without it, the built-in
        // default is used.
        String webServiceUrl = prefsRead.getString("PDF_SERVICE_URL", "https://www.pdfservice.example/hancock_pdf");

        URL url = new URL(webServiceUrl);
        URLConnection urlConn = url.openConnection();
        urlConn.setDoInput(true);
        // Enabling output sends the form as the request body, which for an HTTP URL makes the
        // request a POST.
        urlConn.setDoOutput(true);
        urlConn.setUseCaches (false);
        urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());

        // host_name is always written first and without a leading &, so every later field can
        // begin with &. The other fields appear only when non-null: a host "A B" with timestamp
        // 1234 and nothing else gives host_name=A+B&timestamp=1234.
        StringBuffer content = new StringBuffer();
        content.append("host_name="); content.append(URLEncoder.encode(this.hostName));
        if (this.hostPromise != null) {
            content.append("&host_promise="); content.append(URLEncoder.encode(this.hostPromise));
        }
        if (this.hostSignature != null) {
            content.append("&host_signature="); content.append(URLEncoder.encode(this.hostSignature));
        }
        if (this.hostMailingAddress != null) {
            content.append("&host_mailing_address="); content.append(URLEncoder.encode(this.hostMailingAddress));
        }
        if (this.hostPhoneNumber != null) {
            content.append("&host_phone_number="); content.append(URLEncoder.encode(this.hostPhoneNumber));
        }
        if (this.hostEmailAddress != null) {
            content.append("&host_email_address="); content.append(URLEncoder.encode(this.hostEmailAddress));
        }
        if (this.guestName != null) {
            content.append("&guest_name="); content.append(URLEncoder.encode(this.guestName));
        }
        if (this.guestPromise != null) {
            content.append("&guest_promise="); content.append(URLEncoder.encode(this.guestPromise));
        }
        if (this.guestSignature != null) {
            content.append("&guest_signature="); content.append(URLEncoder.encode(this.guestSignature));
        }
        if (this.guestMailingAddress != null) {
            content.append("&guest_mailing_address="); content.append(URLEncoder.encode(this.guestMailingAddress));
        }
        if (this.guestPhoneNumber != null) {
            content.append("&guest_phone_number="); content.append(URLEncoder.encode(this.guestPhoneNumber));
        }
        if (this.guestEmailAddress != null) {
            content.append("&guest_email_address="); content.append(URLEncoder.encode(this.guestEmailAddress));
        }
        if (this.timestamp != null) {
            content.append("&timestamp="); content.append(URLEncoder.encode(Long.toString(this.timestamp)));
        }
        if (this.latitude != null) {
            content.append("&latitude="); content.append(URLEncoder.encode(Float.toString(this.latitude)));
        }
        if (this.longitude != null) {
            content.append("&longitude="); content.append(URLEncoder.encode(Float.toString(this.longitude)));
        }
        if (this.accuracy != null) {
            content.append("&accuracy="); content.append(URLEncoder.encode(Float.toString(this.accuracy)));
        }
        // writeBytes keeps only the low byte of each char, which loses nothing here because
        // URL-encoded text is ASCII. Closing the stream ends the request body before the response
        // is read.
        printout.writeBytes(content.toString());
        printout.flush();
        printout.close();

        // getInputStream waits for the response, and for an HTTP error status it throws
        // IOException before any file is created.
        InputStream in = urlConn.getInputStream();

        // Output stream
        FileOutputStream f = new FileOutputStream(new File(completeName));

        // Transfer bytes from in to out
        byte[] buffer = new byte[1024];
        int bytesRead;
        // read returns -1 at the end of the stream, which ends the loop; each chunk of up to 1024
        // bytes is written as it arrives.
        while ((bytesRead = in.read(buffer)) > 0) {
            f.write(buffer, 0, bytesRead);
        }
        // A failure to close the file or the response is ignored, and the path is returned either
        // way.
        try {
            f.close();
            in.close();
        } catch (IOException e) { }

        return completeName;
    }

    /**
     * Picks the CC address in three steps. It takes the first account of the queried type whose
     * name ends with the checked suffix, else the first account of that type, else null when there
     * are none. With accounts a and b where only b has the suffix, b is returned.
     */
    private String getPhoneMainAccountEmail() {
        String email = null;
        boolean foundGoogleAccount = false;

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account: accounts) {
            if (account.name.endsWith("@gmail.com")) {
                foundGoogleAccount = true;
                email = account.name;
                break;
            }
        }
        if ((!foundGoogleAccount) && (accounts.length > 0)) {
            email = accounts[0].name;
        }

        return email;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful host signature sets the agreement time to now and stores the serialized
        // signature. It also writes the signature back into this activity's intent, so onCreate
        // finds it when it reads that intent again, and then redraws the host side.
        if (REQUEST_SIGNATURE_HOST == requestCode && Activity.RESULT_OK == resultCode) {

            this.timestamp = System.currentTimeMillis();

            this.hostSignature = data.getStringExtra("SIGNATURE_DATA");
            getIntent().putExtra(AgreementRecap.HOST_SIGNATURE, this.hostSignature);

            showHostSignature();
        }

        // The guest case works the same way. Both checks run, but a request code matches at most
        // one, so the timestamp records the latest signing.
        if (REQUEST_SIGNATURE_GUEST == requestCode && Activity.RESULT_OK == resultCode) {

            this.timestamp = System.currentTimeMillis();

            this.guestSignature = data.getStringExtra("SIGNATURE_DATA");
            getIntent().putExtra(AgreementRecap.GUEST_SIGNATURE, this.guestSignature);

            showGuestSignature();
        }
    }

    /**
     * Shows the sign button when there is no host signature and the drawn signature otherwise.
     * Both start SignaturePad with REQUEST_SIGNATURE_HOST, so tapping a drawn signature replaces
     * it. Each call sets the click listener anew, replacing the previous one.
     */
    protected void showHostSignature() {

        final Button hostSignatureButton = (Button) findViewById(R.id.host_signature_button);
        final SignatureImageView hostSignatureView = (SignatureImageView) findViewById(R.id.host_signature);

        if (this.hostSignature == null) {

            hostSignatureView.setVisibility(View.GONE);
            hostSignatureButton.setVisibility(View.VISIBLE);
            hostSignatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent i = new Intent(AgreementSigning.this, SignaturePad.class);
                    startActivityForResult(i, REQUEST_SIGNATURE_HOST);
                }
            });

        } else {
            hostSignatureView.setVisibility(View.VISIBLE);
            hostSignatureButton.setVisibility(View.GONE);

            // The stored string, whether from the intent or from SignaturePad's SIGNATURE_DATA, is
            // turned back into a Signature for drawing.
            final Signature signature = Signature.deserializeSignature(this.hostSignature);
            hostSignatureView.setSignature(signature);
            hostSignatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent i = new Intent(AgreementSigning.this, SignaturePad.class);
                    startActivityForResult(i, REQUEST_SIGNATURE_HOST);
                }
            });
        }
    }

    /**
     * Guest counterpart of showHostSignature, using the guest views and REQUEST_SIGNATURE_GUEST.
     */
    protected void showGuestSignature() {

        final Button guestSignatureButton = (Button) findViewById(R.id.guest_signature_button);
        final SignatureImageView guestSignatureView = (SignatureImageView) findViewById(R.id.guest_signature);

        if (this.guestSignature == null) {

            guestSignatureView.setVisibility(View.GONE);
            guestSignatureButton.setVisibility(View.VISIBLE);
            guestSignatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent i = new Intent(AgreementSigning.this, SignaturePad.class);
                    startActivityForResult(i, REQUEST_SIGNATURE_GUEST);
                }
            });

        } else {
            guestSignatureView.setVisibility(View.VISIBLE);
            guestSignatureButton.setVisibility(View.GONE);

            final Signature signature = Signature.deserializeSignature(this.guestSignature);
            guestSignatureView.setSignature(signature);
            guestSignatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent i = new Intent(AgreementSigning.this, SignaturePad.class);
                    startActivityForResult(i, REQUEST_SIGNATURE_GUEST);
                }
            });
        }
    }

    // Location
    @Override
    public void onLocationChanged(Location location) {
        // Fixes without an accuracy, or with an accuracy value of 300 or more, are ignored. Among
        // the rest, the one with the smallest accuracy value is kept: after fixes of 150 and 80, a
        // later 120 leaves the 80 fix in place.
        if(location.hasAccuracy() && location.getAccuracy() < 300) {
            if(!this.locationAcquired) {
                Toast.makeText(this, "Location acquired.", Toast.LENGTH_SHORT).show();
            }
            this.locationAcquired = true;
            if((this.accuracy == null) || (location.getAccuracy() < this.accuracy)) {
                System.out.println("Accuracy: " + this.accuracy);
                this.latitude = (float)location.getLatitude();
                this.longitude = (float)location.getLongitude();
                this.accuracy = (float)location.getAccuracy();
            }
        }
    }

    /**
     * Provider and status changes are ignored; the listener reacts only to new fixes.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed when finishing. On an ordinary pause they keep arriving, and when
        // the screen is destroyed without finishing, as on rotation, onDestroy removes them.
        if(isFinishing()) {
            this.locationManager.removeUpdates(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.locationManager.removeUpdates(this);
    }

    @Override
    protected void onStart() {
        // Location reporting to the analytics library is switched off before the session starts,
        // and onStop ends the session opened here.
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
