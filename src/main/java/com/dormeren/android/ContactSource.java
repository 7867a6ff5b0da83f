/*
 * Lets the user pick an existing contact or create a new one through the platform's contacts
 * activities, both started with the same request code. When a contact URI comes back, its id and
 * display name are read first. Then its first email, phone number and formatted postal address are
 * looked up with one query each. All of these go to Promise together with every extra this screen
 * was started with. Analytics sessions open in onStart and close in onStop.
 */
package com.dormeren.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.view.View;

import com.flurry.android.FlurryAgent;

/**
 * Chooses the guest: an existing contact from the address book, or a new one. The contact's
 * name, email, phone and postal address go with the host's extras to Promise's second pass.
 */
public class ContactSource extends ActionBarActivity {

    /**
     * Request code shared by the pick and the insert, so onActivityResult handles both the same
     * way.
     */
    private static final int REQUEST_CONTACT = 8970136;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_source);

        // Both buttons lead back to onActivityResult, which expects a contact URI in the result
        // data.
        opensForContact(R.id.existing_contact, new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI));
        opensForContact(R.id.new_contact, new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI));
    }

    /**
     * The intent is final so the click listener can capture it, and each click starts that
     * activity anew.
     */
    private void opensForContact(int buttonId, final Intent intent) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(intent, REQUEST_CONTACT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or insert leaves the screen as it was.
        if (REQUEST_CONTACT != requestCode || RESULT_OK != resultCode || data == null || data.getData() == null) {
            return;
        }
        Uri contactUri = data.getData();
        String contactId = null;
        String name = null;
        // Only the _ID and DISPLAY_NAME columns are asked for, so index 0 is the id and index 1
        // the name.
        Cursor contact = getContentResolver().query(contactUri, new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
        if (contact != null) {
            if (contact.moveToFirst()) {
                contactId = contact.getString(0);
                name = contact.getString(1);
            }
            contact.close();
        }
        // A URI that matches no row, or a query that returns no cursor, leaves contactId null, and
        // nothing is started.
        if (contactId == null) {
            return;
        }

        Intent i = new Intent(this, Promise.class);
        // Copies the caller's extras, such as HOST_PROMISE, so the host's data reaches Promise's
        // second pass along with the guest's.
        i.putExtras(getIntent());
        i.putExtra(Promise.LAST_PROMISE, true);
        i.putExtra("GUEST_NAME", name);
        // Each of these extras is null when the contact has no row of that kind.
        i.putExtra("GUEST_EMAIL_ADDRESS", first(Email.CONTENT_URI, Email.ADDRESS, Email.CONTACT_ID, contactId));
        i.putExtra("GUEST_PHONE_NUMBER", first(Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID, contactId));
        i.putExtra("GUEST_MAILING_ADDRESS",
                first(StructuredPostal.CONTENT_URI, StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.CONTACT_ID, contactId));
        startActivity(i);
    }

    /** The first value of one kind of the contact's data, or null when it has none. */
    private String first(Uri uri, String column, String contactIdColumn, String contactId) {
        // The id is bound to the '?' as a selection argument, and only the first matching row is
        // read when the contact has several.
        Cursor cursor = getContentResolver().query(uri, new String[]{column}, contactIdColumn + " = ?", new String[]{contactId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onStart() {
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
