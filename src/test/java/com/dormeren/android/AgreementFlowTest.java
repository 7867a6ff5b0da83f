/*
 * Drives the screens end to end under Robolectric. It covers the host's promise seeded from the
 * Login preferences and choosing the guest from a test contacts provider. It also covers the
 * guest's promise leading to AgreementSigning, the signature pad's round trip, a signature image
 * scaled to its view, and location fixes. The stroke, idleUntil and fix helpers build touch
 * gestures, wait on the main looper and make GPS fixes with a chosen accuracy. Each test takes its
 * activities through setup to a visible, resumed state.
 */
package com.dormeren.android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgreementFlowTest {

    /** The address book: contact 7 is Gail Guest, with one email, phone and postal address. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers ContactSource's contact lookup and its three data lookups. A /contacts/ path
         * gets one row holding the id from the URI and a display name, matching the _ID and
         * DISPLAY_NAME projection. Any other path gets a row only when the selection argument is
         * 7. That row's value is chosen by whether the path ends in emails or phones; otherwise it
         * is the postal address.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes whatever columns the caller projected, so the row width must match:
            // two columns for the contact and one for the data queries.
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            if (path.startsWith("/contacts/")) {
                cursor.addRow(new Object[]{uri.getLastPathSegment(), "Gail Guest"});
            } else if ("7".equals(args[0])) {
                cursor.addRow(new Object[]{path.endsWith("emails") ? "gail@example.com"
                        : path.endsWith("phones") ? "207-555-0199" : "2 Elm St"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void hostPromiseIsSeededFromLoginAndNextCarriesItToChoosingTheGuest() {
        // Seeds the name and email that Promise is expected to read as the host's.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Login.USER_NAME, "Hank Host").putString(Login.USER_EMAIL, "hank@example.com").commit();
        Promise promise = Robolectric.buildActivity(Promise.class).setup().get();
        EditText promiseText = promise.findViewById(R.id.promiseText);
        assertEquals("Hank Host will...", promiseText.getText().toString());

        promiseText.setText("Hank Host will mow the lawn.");
        // clickMenuItem runs onOptionsItemSelected, and getNextStartedActivity returns the intent
        // the screen started.
        shadowOf(promise).clickMenuItem(R.id.menu_next);
        Intent next = shadowOf(promise).getNextStartedActivity();
        assertEquals(ContactSource.class.getName(), next.getComponent().getClassName());
        assertEquals("Hank Host will mow the lawn.", next.getStringExtra("HOST_PROMISE"));
        assertEquals("hank@example.com", next.getStringExtra("HOST_EMAIL_ADDRESS"));
        assertEquals(true, next.getBooleanExtra(Promise.LAST_PROMISE, false));
    }

    @Test
    public void pickedOrNewContactGoesWithTheHostToTheGuestsPromiseWhichOpensSigning() {
        // Registers the provider under the contacts authority, so ContactSource's queries through
        // the content resolver reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Intent fromPromise = new Intent().putExtra("HOST_NAME", "Hank Host").putExtra("HOST_PROMISE", "Hank will mow.")
                .putExtra(Promise.LAST_PROMISE, true);
        ContactSource source = Robolectric.buildActivity(ContactSource.class, fromPromise).setup().get();
        ShadowActivity shadow = shadowOf(source);

        source.findViewById(R.id.new_contact).performClick();
        Intent insert = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // A cancelled insert must start nothing; receiveResult calls onActivityResult with the
        // given code.
        shadow.receiveResult(insert, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        source.findViewById(R.id.existing_contact).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result URI ends in 7, which the provider returns as the contact id and then matches
        // in the data queries.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        Intent secondPass = shadow.getNextStartedActivity();
        assertEquals("Gail Guest", secondPass.getStringExtra("GUEST_NAME"));
        assertEquals("gail@example.com", secondPass.getStringExtra("GUEST_EMAIL_ADDRESS"));
        assertEquals("207-555-0199", secondPass.getStringExtra("GUEST_PHONE_NUMBER"));
        assertEquals("2 Elm St", secondPass.getStringExtra("GUEST_MAILING_ADDRESS"));
        assertEquals("Hank will mow.", secondPass.getStringExtra("HOST_PROMISE"));

        // Starting Promise with the second-pass intent checks that the guest's name seeds the text
        // and that Sign carries both promises on.
        Promise promise = Robolectric.buildActivity(Promise.class, secondPass).setup().get();
        assertEquals("Gail Guest will...", ((TextView) promise.findViewById(R.id.promiseText)).getText().toString());
        ((EditText) promise.findViewById(R.id.promiseText)).setText("Gail will pay.");
        shadowOf(promise).clickMenuItem(R.id.menu_sign);
        Intent signing = shadowOf(promise).getNextStartedActivity();
        assertEquals(AgreementSigning.class.getName(), signing.getComponent().getClassName());
        assertEquals("Hank will mow.", signing.getStringExtra("HOST_PROMISE"));
        assertEquals("Gail will pay.", signing.getStringExtra("GUEST_PROMISE"));
        assertEquals("gail@example.com", signing.getStringExtra("GUEST_EMAIL_ADDRESS"));
    }

    @Test
    public void drawnStrokesComeBackFromThePadAndShowInPlaceOfTheButton() {
        AgreementSigning signing = Robolectric.buildActivity(AgreementSigning.class, new Intent()).setup().get();
        signing.findViewById(R.id.guest_signature_button).performClick();
        Intent toPad = shadowOf(signing).getNextStartedActivity();
        assertEquals(SignaturePad.class.getName(), toPad.getComponent().getClassName());

        SignaturePad pad = Robolectric.buildActivity(SignaturePad.class, toPad).setup().get();
        View drawing = pad.findViewById(R.id.signature_drawing);
        // The first stroke is erased, so only the next two count and two paths come back.
        stroke(drawing, 10, 10, 60, 30);
        shadowOf(pad).clickMenuItem(R.id.menu_erase);
        stroke(drawing, 10, 10, 60, 30);
        stroke(drawing, 20, 40, 80, 50);
        shadowOf(pad).clickMenuItem(R.id.menu_signed);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        String signature = shadowOf(pad).getResultIntent().getStringExtra("SIGNATURE_DATA");
        assertEquals(2, Signature.deserializeSignature(signature).getPaths().size());

        // Feeds the pad's result back to the signing screen, which swaps the guest's button for
        // the signature view.
        shadowOf(signing).receiveResult(toPad, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        assertEquals(View.GONE, signing.findViewById(R.id.guest_signature_button).getVisibility());
        assertEquals(View.VISIBLE, signing.findViewById(R.id.guest_signature).getVisibility());
        // Idling the main looper lets layout run, so the shown signature gets a height.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signing.findViewById(R.id.guest_signature).getHeight() > 0);
        assertEquals(View.VISIBLE, signing.findViewById(R.id.host_signature_button).getVisibility());
        // Tapping the shown signature opens the pad again, so the guest can sign again.
        signing.findViewById(R.id.guest_signature).performClick();
        assertEquals(SignaturePad.class.getName(), shadowOf(signing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void padWithNothingDrawnReturnsNoSignature() {
        // With nothing drawn after Erase, Signed leaves the result unset: a cancelled code and no
        // intent.
        SignaturePad pad = Robolectric.buildActivity(SignaturePad.class).setup().get();
        stroke(pad.findViewById(R.id.signature_drawing), 10, 10, 60, 30);
        shadowOf(pad).clickMenuItem(R.id.menu_erase);
        shadowOf(pad).clickMenuItem(R.id.menu_signed);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        assertNull(shadowOf(pad).getResultIntent());
    }

    /**
     * Sends a down, one move at the midpoint and an up, so SignatureDrawingView records a
     * three-point stroke, such as (10,10), (35,20), (60,30).
     */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Runs the main looper until done holds, for work that a screen hands to another thread. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of a 20 ms sleep and a looper idle, about ten seconds. It
        // returns even if done never held, so the caller must check again.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Location fix(double accuracy) {
        // The latitude moves by accuracy/1000 degrees so that the fixes differ; for example, 120 m
        // gives 43.80.
        Location location = new Location("gps");
        location.setLatitude(43.68 + accuracy / 1000);
        location.setLongitude(-70.44);
        location.setAccuracy((float) accuracy);
        return location;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSignatureWiderThanItsWideViewIsScaledToFitIt() {
        SignatureImageView view = new SignatureImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 100);
        // The strokes span x 0 to 300 and y 0 to 40 in a 400 by 100 view. The vertical stroke at x
        // 290, scaled by 400/300, lands at about 386.7, so pixel 387 in the stroke colour shows
        // the signature was scaled to the view's width.
        view.setSignature(Signature.deserializeSignature("0.0,0.0 300.0,0.0;290.0,0.0 290.0,40.0"));
        Bitmap shown = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(0xFF005CBF, shown.getPixel(387, 30));
    }

    @Test
    public void onlyTheBestFixUnder300MetresIsKeptAndAcquiringIsToldOnce() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<AgreementSigning> controller = Robolectric.buildActivity(AgreementSigning.class, new Intent()).setup();
        AgreementSigning signing = controller.get();
        // A 400 m fix brings no toast, while 120, 50 and then 80 m bring exactly one, so later
        // fixes, better or worse, are not announced again.
        signing.onLocationChanged(fix(400));
        assertEquals(0, ShadowToast.shownToastCount());
        for (double accuracy : new double[]{120, 50, 80}) {
            signing.onLocationChanged(fix(accuracy));
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Location acquired.", ShadowToast.getTextOfLatestToast());

        // Rotation destroys the screen without finishing it; only the new one goes on listening.
        controller.recreate();
        // The listener list holding only the new activity means the old one stopped listening when
        // it was destroyed.
        assertEquals(Arrays.asList(controller.get()), shadowOf(locations).getLocationUpdateListeners());
    }
}
