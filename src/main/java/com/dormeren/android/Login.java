/*
 * Collects the user's name, email, phone and mailing address and saves them to the default shared
 * preferences once every field passes validation. If the device has a Google account, its name
 * pre-fills the email field. onCreate installs an OK handler, and useAccount may replace it with
 * one bound to the chosen account; both lead to validate. validate checks the fields in a fixed
 * order and only on full success writes the preferences, reports RESULT_OK and closes. A Flurry
 * analytics session runs from onStart to onStop.
 */
package com.dormeren.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends ActionBarActivity {
    /**
     * Preference keys that other screens also use; Promise reads USER_NAME, USER_EMAIL, USER_PHONE
     * and USER_ADDRESS under these names, so changing a value strands data already saved.
     */
    public static String HAS_USER_INFO = "HAS_USER_INFO";
    public static String USER_NAME = "USER_NAME";
    public static String USER_EMAIL = "USER_EMAIL";
    public static String USER_PHONE = "USER_PHONE";
    public static String USER_ADDRESS = "USER_ADDRESS";
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // An empty array means no account is available, which the fallback below handles by
        // leaving the email field unfilled.
        Account[] accounts = 
            AccountManager.get(this).getAccountsByType("com.google");
        
        // OK validates whatever the accounts; useAccount wires it again with the account.
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { validate(Login.this, null); }
        });

        // Prefers the first account ending in @gmail.com and otherwise falls back to the first
        // com.google account. With no such account, useAccount never runs, so the email field
        // stays empty.
        boolean foundGmailAccount = false;
        for(Account account : accounts){
            if (account.name.endsWith("@gmail.com")) {
                foundGmailAccount = true;
                useAccount(account);
                break;
            }  
        }
        
        if (!foundGmailAccount &&
            (accounts.length > 0)) {
            useAccount(accounts[0]); 
        }
    }

    /**
     * Pre-fills the email field with the account name and replaces the OK listener set in
     * onCreate, since a view keeps only one click listener; the user can still edit the email
     * before pressing OK.
     */
    private void useAccount(final Account account) {
        EditText emailEditText = (EditText) findViewById(R.id.emailEditText);
        emailEditText.setText(account.name);
        
        Button okButton = (Button) findViewById(R.id.okButton);
        
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validate(Login.this, account);
            } 
        });
    }
    
    /**
     * Checks name, email, phone and mailing address in that order and stops at the first failure,
     * focusing that field and showing a toast, so each press shows at most one message. Name,
     * phone and address only need to be non-empty, so whitespace alone passes.
     */
    private void validate(Context context, Account account) {
        EditText nameEditText = (EditText)findViewById(R.id.nameEditText);
        String name = nameEditText.getText().toString();
        boolean nameIsValid = name.length() > 0;
        
        if (!nameIsValid) {
            nameEditText.requestFocus();
            Toast.makeText(context,
                           "Please provide a name.", 
                           Toast.LENGTH_LONG).show();
        } else {
            EditText emailEditText = (EditText)findViewById(R.id.emailEditText);            
            String emailAddress = emailEditText.getText().toString();    
            String expression = 
                "\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}\\b";
            Pattern pattern = 
            Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(emailAddress);
            boolean emailIsValid = matcher.matches(); 
            
            if (!emailIsValid) {
                emailEditText.requestFocus();
                Toast.makeText(context,
                               "Please provide a valid email.", 
                               Toast.LENGTH_LONG).show();
            } else {
                EditText phoneEditText = (EditText)findViewById(R.id.phoneEditText);
                String phone = phoneEditText.getText().toString();
                boolean phoneIsValid = phone.length() > 0;                
                if (!phoneIsValid) {
                    phoneEditText.requestFocus();
                    Toast.makeText(context,
                                   "Please provide a phone.", 
                                   Toast.LENGTH_LONG).show();
                } else {
                    EditText mailingAddressEditText = 
                        (EditText)findViewById(R.id.addressEditText);
                    String mailingAddress = 
                        mailingAddressEditText.getText().toString();
                    boolean mailingAddressIsValid = mailingAddress.length() > 0;
                    if (!mailingAddressIsValid) {
                        mailingAddressEditText.requestFocus();
                        Toast.makeText(context,
                                       "Please provide a mailing address.", 
                                       Toast.LENGTH_LONG).show();
                    } else {
                    
                        SharedPreferences prefsRead = 
                        PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor prefsWrite = prefsRead.edit();
                        // HAS_USER_INFO marks the profile as completed; all five values go into
                        // one editor and are written together by commit(), which blocks until the
                        // write finishes.
                        prefsWrite.putBoolean(HAS_USER_INFO, true);
                        prefsWrite.putString(USER_NAME, name);
                        prefsWrite.putString(USER_EMAIL, emailAddress);
                        prefsWrite.putString(USER_PHONE, phone);
                        prefsWrite.putString(USER_ADDRESS, mailingAddress);
                        prefsWrite.commit();
                        
                        // RESULT_OK tells the launching activity that the profile is stored;
                        // leaving with Back instead returns the default canceled result.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }           
        }
    }
    
    @Override
    protected void onStart() {
        // disable Flurry location 
        FlurryAgent.setReportLocation(false);
        // Location reporting is turned off before the session starts so the setting applies to it;
        // the API key comes from string resources.
        String key = getResources().getString(R.string.flurry_api_key);
        FlurryAgent.onStartSession(this, key);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Ends the session opened in onStart; the two calls stay paired for each period the screen
        // is visible.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }     
}
