/*
 * Lets a user type one party's conditions for a two-part agreement, in one of two modes chosen by
 * the LAST_PROMISE extra. In the first mode the host's details come from the preferences Login
 * saved, and the menu moves on to ContactSource with the host's details and promise and
 * LAST_PROMISE set to true. In the second mode both parties' details arrive as intent extras, and
 * the menu opens AgreementSigning with every host and guest value. A text watcher keeps the
 * current party's promise field in step with what is typed. A Flurry session runs from onStart to
 * onStop.
 */
package com.dormeren.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class Promise extends ActionBarActivity {
    /**
     * Intent extra key; true marks the second, guest pass, which changes the tutorial text, the
     * data source, the promise field being edited and the menu.
     */
    public static final String LAST_PROMISE = "LAST_PROMISE";
    /**
     * Mode flag read once in onCreate and then checked by the text watcher and both menu methods.
     */
    private boolean lastPromise;
    private String hostName;
    private String hostPromise;  
    private String hostMailingAddress;
    private String hostPhoneNumber;
    private String hostEmailAddress;
    /**
     * The guest fields are filled only in the second mode; the first mode leaves them null.
     */
    private String guestName;
    private String guestPromise; 
    private String guestMailingAddress;
    private String guestPhoneNumber;
    private String guestEmailAddress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promise);
        
        Intent intent = getIntent();
        // A missing extra defaults to false, so a plain launch starts the first, host pass.
        lastPromise = intent.getBooleanExtra(LAST_PROMISE, false);        
        TextView tutorial = (TextView)findViewById(R.id.tutorial);
        
        if (lastPromise) {
            tutorial.setText(
            "Type the second set of conditions for the agreement below. " +            
            "On the next screen you will see the contract and both parties can sign.");  
            // These extra names must match the keys the sender wrote; an absent key yields null.
            hostName = intent.getStringExtra("HOST_NAME");
            hostPromise = intent.getStringExtra("HOST_PROMISE");
            hostMailingAddress = 
                intent.getStringExtra("HOST_MAILING_ADDRESS");
            hostPhoneNumber = 
                intent.getStringExtra("HOST_PHONE_NUMBER");
            hostEmailAddress = 
                intent.getStringExtra("HOST_EMAIL_ADDRESS");
            guestName = intent.getStringExtra("GUEST_NAME");
            guestMailingAddress = 
                intent.getStringExtra("GUEST_MAILING_ADDRESS");
            guestPhoneNumber = 
                intent.getStringExtra("GUEST_PHONE_NUMBER");
            guestEmailAddress = 
                intent.getStringExtra("GUEST_EMAIL_ADDRESS");     
        } else {
          tutorial.setText(
              "Type the conditions for the first part " +
              "of the agreement below. On the next screen " + 
              "you will be able to type the second part of the agreement.");
            SharedPreferences prefsRead = 
                PreferenceManager.getDefaultSharedPreferences(this);
            // The defaults apply only when Login has not stored a value, for example before any
            // profile was saved.
            hostName = prefsRead.getString(Login.USER_NAME, "John Doe");
            hostMailingAddress = 
                prefsRead.getString(Login.USER_ADDRESS, 
                                    "123 Main St, Gorham, Maine 04038");
            hostPhoneNumber = 
                prefsRead.getString(Login.USER_PHONE, "207-123-4567");
            hostEmailAddress = 
                prefsRead.getString(Login.USER_EMAIL, "john.doe@example.com");
        }
         
        final TextView promiseText = (TextView) findViewById(R.id.promiseText);

        if (lastPromise) {
            // Seeds the field with the party's name as a prompt; if GUEST_NAME was absent, string
            // concatenation gives "null will...". The seed is assigned to the field directly
            // because the watcher is attached only afterwards and would not record this setText.
            guestPromise = guestName + " will...";
            promiseText.setText(guestPromise);
        } else {
            hostPromise = hostName + " will...";
            promiseText.setText(hostPromise);            
        }
        
        promiseText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, 
                                      int start, 
                                      int before, 
                                      int count) {}
            public void beforeTextChanged(CharSequence s, 
                                          int start, 
                                          int count, 
                                          int after) {}
            // Copies the whole text after every edit, so the promise field always holds what is on
            // screen; the mode decides which party's promise is updated.
            public void afterTextChanged(Editable s) {
                if (lastPromise) {
                    guestPromise = promiseText.getText().toString();                    
                } else {
                    hostPromise = promiseText.getText().toString();
                }         
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each mode inflates its own menu resource, so the host and guest passes offer different
        // actions.
        if (lastPromise) {
            getMenuInflater().inflate(R.menu.promise_last, menu);
        } else {
            getMenuInflater().inflate(R.menu.promise_not_last, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
        Intent i = null;        
        switch (item.getItemId()) {
        // Starts the guest pass: it forwards the host values and sets LAST_PROMISE to true; no
        // guest details are added here.
        case R.id.menu_next:
            i = new Intent(this, ContactSource.class);
            i.putExtra("HOST_NAME", hostName);
            i.putExtra("HOST_PROMISE", hostPromise);
            i.putExtra("HOST_MAILING_ADDRESS", hostMailingAddress);
            i.putExtra("HOST_PHONE_NUMBER", hostPhoneNumber);
            i.putExtra("HOST_EMAIL_ADDRESS", hostEmailAddress);
            i.putExtra(LAST_PROMISE, true);            
            startActivity(i);
            break;
        // Passes both promises and both parties' contact details to the signing screen; any guest
        // value not received in onCreate is sent as null.
        case R.id.menu_sign:
            i = new Intent(this, AgreementSigning.class);
            i.putExtra("HOST_NAME", hostName);
            i.putExtra("HOST_PROMISE", hostPromise);
            i.putExtra("HOST_MAILING_ADDRESS", hostMailingAddress);
            i.putExtra("HOST_PHONE_NUMBER", hostPhoneNumber);
            i.putExtra("HOST_EMAIL_ADDRESS", hostEmailAddress);
            i.putExtra("GUEST_NAME", guestName);
            i.putExtra("GUEST_PROMISE", guestPromise);
            i.putExtra("GUEST_MAILING_ADDRESS", guestMailingAddress);
            i.putExtra("GUEST_PHONE_NUMBER", guestPhoneNumber);
            i.putExtra("GUEST_EMAIL_ADDRESS", guestEmailAddress);                        
            startActivity(i);
            break;
        }
        // Every selection, handled or not, still reaches the superclass, and its return value is
        // what gets reported.
        return super.onOptionsItemSelected(item);
     }
    
    @Override
    protected void onStart() {
        // disable Flurry location 
        FlurryAgent.setReportLocation(false);
        // Location reporting is disabled before the session opens so it covers this session; the
        // key is read from string resources.
        String key = getResources().getString(R.string.flurry_api_key);
        FlurryAgent.onStartSession(this, key);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Ends the session started in onStart, so each visible period of this screen is tracked as
        // one session.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
}
