/*
 * Drives the email path of a signed agreement under Robolectric. The signing screen posts the
 * agreement to a PDF service on the loopback interface, then offers the returned PDF through a
 * chooser. The sendAndOffer helper is shared by the first two tests. It runs the main looper
 * because the exchange is asynchronous, and it stops on either a chooser or a new toast, so a
 * failed send also ends the wait. The service URL and a device Google account are set before the
 * screen is built. The third test covers the recap screen, whose email is offered at once without
 * the service.
 */
package com.dormeren.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import pdfservice.PdfService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Builds the extras of a fully signed agreement. Only the guest name varies, so two agreements
     * give distinct rows in the signed list. The signatures use the stroke format that Signature
     * reads: points are split by spaces, coordinates by commas and strokes by semicolons.
     */
    private static Intent agreement(String guestName) {
        return new Intent()
                .putExtra(AgreementRecap.HOST_NAME, "Hank Host").putExtra(AgreementRecap.HOST_PROMISE, "Hank will mow.")
                .putExtra(AgreementRecap.HOST_EMAIL_ADDRESS, "hank@example.com").putExtra(AgreementRecap.HOST_PHONE_NUMBER, "207-555-0100")
                .putExtra(AgreementRecap.HOST_MAILING_ADDRESS, "1 Main St").putExtra(AgreementRecap.HOST_SIGNATURE, "1.0,1.0 20.0,8.0")
                .putExtra(AgreementRecap.GUEST_NAME, guestName).putExtra(AgreementRecap.GUEST_PROMISE, "Gail will pay.")
                .putExtra(AgreementRecap.GUEST_EMAIL_ADDRESS, "gail@example.com").putExtra(AgreementRecap.GUEST_PHONE_NUMBER, "207-555-0199")
                .putExtra(AgreementRecap.GUEST_MAILING_ADDRESS, "2 Elm St").putExtra(AgreementRecap.GUEST_SIGNATURE, "3.0,9.0 9.0,2.0;4.0,4.0 6.0,6.0");
    }

    /** Presses Email on a signed agreement and returns what the chooser offers. */
    private static Intent sendAndOffer(Intent agreement, double... fixes) throws InterruptedException {
        // setup() runs the screen through create, start and resume, so it is live before any
        // location update arrives.
        AgreementSigning signing = Robolectric.buildActivity(AgreementSigning.class, agreement).setup().get();
        // Each accuracy is passed to AgreementFlowTest.fix and delivered to the screen as one
        // update, in the order given.
        for (double accuracy : fixes) {
            signing.onLocationChanged(AgreementFlowTest.fix(accuracy));
        }
        // Counted before the press, so that a toast raised by this send, such as a connection
        // error, can end the wait below.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(signing).clickMenuItem(R.id.menu_email);
        // The exchange runs off the UI thread: nothing is offered before the main looper runs.
        assertNull(shadowOf(signing).peekNextStartedActivity());
        // Runs the main looper until the chooser starts or a new toast appears. Without the toast
        // condition, a failed send would never satisfy the wait.
        AgreementFlowTest.idleUntil(() -> shadowOf(signing).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        Intent chooser = shadowOf(signing).getNextStartedActivity();
        // Null means the send failed and no chooser was started. Otherwise the chooser carries the
        // sending intent as EXTRA_INTENT.
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void emailPostsEveryFieldForAPdfThatIsSavedListedAndOffered() throws Exception {
        // Port 0 lets the system pick a free port; getUrl then reports the port that was bound.
        PdfService service = new PdfService(0);
        try {
            // commit() writes synchronously, so the setting is in place before the signing screen
            // is built.
            prefs.edit().putString("PDF_SERVICE_URL", service.getUrl()).commit();
            // This Google account on the device is what appears in CC below.
            shadowOf(AccountManager.get(app)).addAccount(new Account("hank@gmail.com", "com.google"));

            // The fixes have accuracies of 120, 50, 80 and 400 m. The PDF below shows 50.0 m, so
            // the most accurate fix is the one sent, not the latest.
            Intent send = sendAndOffer(agreement("Gail Guest"), 120, 50, 80, 400);
            // The guest's address comes first, then the host's.
            assertArrayEquals(new String[]{"gail@example.com", "hank@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertArrayEquals(new String[]{"hank@gmail.com"}, send.getStringArrayExtra(Intent.EXTRA_CC));
            assertEquals("Agreement between Hank Host and Gail Guest", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Hi, the following completed agreement is attached:\n\nHank will mow.\n\nin exchange for\n\nGail will pay.",
                    send.getStringExtra(Intent.EXTRA_TEXT));
            // EXTRA_STREAM is a file URI, so its path is the saved PDF. That PDF must be the only
            // signed contract the app lists.
            File pdf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            assertEquals(Arrays.asList(pdf), ((HancockApp) app).getSignedContractFiles());
            // Reading the PDF text back checks that every field reached the service and was
            // printed.
            try (PDDocument document = Loader.loadPDF(pdf)) {
                String text = new PDFTextStripper().getText(document);
                for (String shown : new String[]{"Agreement between Hank Host and Gail Guest", "Hank will mow.", "Gail will pay.",
                        "gail@example.com", "2 Elm St", "43.73", "(within 50.0 m)"}) {
                    assertTrue(shown, text.contains(shown));
                }
            }

            // Keeps the two signings in different milliseconds, so anything named or ordered by
            // signing time tells them apart.
            Thread.sleep(2);
            // This send has no location fixes and still yields a PDF.
            File second = new File(((Uri) sendAndOffer(agreement("Gus Guest")).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            SignedContractsList list = Robolectric.buildActivity(SignedContractsList.class).setup().get();
            ListView rows = list.getListView();
            // populateItems lays out the adapter's rows so that getChildAt can reach them.
            shadowOf(rows).populateItems();
            String today = "Signed on " + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
            // Rows appear in signing order. Each is labelled with the guest's and host's names
            // joined by an ampersand, and each is dated today.
            String[] names = {"Gail Guest & Hank Host", "Gus Guest & Hank Host"};
            for (int i = 0; i < names.length; i++) {
                assertEquals(names[i], ((TextView) rows.getChildAt(i).findViewById(R.id.SiteName)).getText().toString());
                assertEquals(today, ((TextView) rows.getChildAt(i).findViewById(R.id.BlogName)).getText().toString());
            }
            // Clicking the second row starts a chooser that wraps a PDF view of the second file.
            shadowOf(rows).performItemClick(1);
            Intent view = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertEquals(second.getPath(), view.getData().getPath());
        } finally {
            // Frees the port even when an assertion fails.
            service.stop();
        }
    }

    @Test
    public void withTheServiceDownEmailShowsTheErrorAndNoChooser() throws Exception {
        PdfService service = new PdfService(0);
        // Starting and then stopping the service leaves a URL on a port with nothing listening, so
        // the post is refused.
        service.stop();
        prefs.edit().putString("PDF_SERVICE_URL", service.getUrl()).commit();

        // No chooser is started, so sendAndOffer returns null, and the error reaches the user as a
        // toast.
        assertNull(sendAndOffer(agreement("Gail Guest")));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void recapShowsBothPromisesOffersThemAndClosesOnlyWhenSent() {
        // The recap is built with the same extras as the signing screen.
        AgreementRecap recap = Robolectric.buildActivity(AgreementRecap.class, agreement("Gail Guest")).setup().get();
        assertEquals("Hank will mow.", ((TextView) recap.findViewById(R.id.host_promise)).getText().toString());
        assertEquals("Gail will pay.", ((TextView) recap.findViewById(R.id.guest_promise)).getText().toString());

        shadowOf(recap).clickMenuItem(R.id.menu_email);
        Intent chooser = shadowOf(recap).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Agreement between Hank Host and Gail Guest", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Unlike the signed email, this one joins the promises with a single newline and has no
        // "in exchange for".
        assertEquals("Hi, the following completed agreement is attached:\n\nHank will mow.\nGail will pay.",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // A cancelled chooser keeps the recap open; only RESULT_OK finishes it.
        shadowOf(recap).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(recap.isFinishing());
        shadowOf(recap).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(recap.isFinishing());
    }
}
