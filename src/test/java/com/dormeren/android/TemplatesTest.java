/*
 * Exercises templates against a local HTTP server that serves one of two template texts, chosen by
 * whether the path ends in nda. Each answer waits on a latch, so a test can see the importer open
 * empty before the text arrives. Imported templates get IDs 0 and 1 in import order. Viewing,
 * signing through ContractFields and emailing then go by those IDs. The server starts before every
 * test on a free loopback port and stops after it.
 */
package com.dormeren.android;

import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    /**
     * The tests show the template layout. The first line is the template's name, the second line
     * is used in the email subject, and the rest is the saved body with its placeholders.
     */
    private static final String LEASE = "Lease\nLEASE\nI, {{first_name}} {{last_name}}, rent from {{account_holder_name}}.\n";
    private static final String NDA = "NDA\nNDA\n{{first_name}} {{last_name}} keeps quiet.\n";
    private HttpServer server;
    /**
     * Set by the test thread and read by the server's handler thread, hence volatile. It is
     * replaced for each import.
     */
    private volatile CountDownLatch answer;

    @Before
    public void serveTemplates() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Holds the answer until the test counts down, or for at most 5 seconds. The
                // result of await is not checked, so a timeout still answers.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
            // Any path that does not end in nda gets the lease.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("nda") ? NDA : LEASE).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private TemplateViewer open(Class<? extends TemplateViewer> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String shown(TemplateViewer viewer) {
        return ((TextView) viewer.findViewById(R.id.template_view)).getText().toString();
    }

    private String served(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Opens the link as Android does; the server holds its answer until the screen has opened. */
    private TemplateViewer importTemplate(String link) throws InterruptedException {
        // A fresh latch is made for each import, because a latch that has been counted down cannot
        // be reset.
        answer = new CountDownLatch(1);
        TemplateViewer importer = open(TemplateImporter.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The link is read off the UI thread, so the screen opens before the answer comes.
        assertEquals("", shown(importer));
        answer.countDown();
        // Stops once text is shown or, for a link that fails, once the screen is finishing.
        AgreementFlowTest.idleUntil(() -> !shown(importer).isEmpty() || importer.isFinishing());
        return importer;
    }

    @Test
    public void aLinkIsShownAndSavedAsATemplateAndAMalformedOneCloses() throws Exception {
        assertEquals(LEASE, shown(importTemplate(served("lease"))));
        Template saved = ((HancockApp) RuntimeEnvironment.getApplication()).getTemplates().get(0);
        assertEquals("Lease", saved.getName());
        // Only the lines after the two header lines are stored as the template's text.
        assertEquals("I, {{first_name}} {{last_name}}, rent from {{account_holder_name}}.\n", saved.getText());

        // This is not a URL, so the importer shows the error as a toast and closes.
        TemplateViewer bad = importTemplate("nonsense");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't download from that url. "));
        assertTrue(bad.isFinishing());
    }

    /** Fills in the template's fields and signs; returns the signed contract's screen. */
    private TemplateViewer sign(int templateId, String first, String last) {
        // The unsigned view of the template with this ID.
        TemplateViewer viewer = open(TemplateViewer.class, new Intent().putExtra(TemplateViewer.ITEM_ID, templateId));
        shadowOf(viewer).clickMenuItem(R.id.menu_sign);
        Intent toFields = shadowOf(viewer).getNextStartedActivity();
        // The sign menu passes the template's ID on under the key TEMPLATE_ID.
        assertEquals(templateId, toFields.getIntExtra("TEMPLATE_ID", -1));
        ContractFields fields = Robolectric.buildActivity(ContractFields.class, toFields).setup().get();
        ((EditTextPreference) fields.findPreference("first_name")).setText(first);
        ((EditTextPreference) fields.findPreference("last_name")).setText(last);
        shadowOf(fields).clickMenuItem(R.id.menu_sign);
        // The sign action of the fields screen starts a viewer of the new signed contract; that
        // intent is opened here.
        return open(TemplateViewer.class, shadowOf(fields).getNextStartedActivity());
    }

    @Test
    public void eachTemplateIsViewedSignedAndItsSignedContractShownAndOffered() throws Exception {
        importTemplate(served("lease"));
        importTemplate(served("nda"));
        // The stored user name fills the account_holder_name placeholder.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Login.USER_NAME, "Hank Host").commit();
        assertEquals("I, {{first_name}} {{last_name}}, rent from {{account_holder_name}}.\n",
                shown(open(TemplateViewer.class, new Intent().putExtra(TemplateViewer.ITEM_ID, 0))));

        TemplateViewer lease = sign(0, "Ann", "Lee");
        // The given names fill the two name placeholders, and the stored user name fills the
        // third.
        assertEquals("I, Ann Lee, rent from Hank Host.\n", shown(lease));
        shadowOf(lease).clickMenuItem(R.id.menu_email);
        Intent send = shadowOf(lease).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is the second header line, a dash and the signer's names; the body uses the
        // first header line.
        assertEquals("LEASE - Ann Lee", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi, the Lease agreement for Ann Lee is attached.", send.getStringExtra(Intent.EXTRA_TEXT));

        // Keeps the two signings in different milliseconds so that they stay distinct.
        Thread.sleep(2);
        assertEquals("Bo Ray keeps quiet.\n", shown(sign(1, "Bo", "Ray")));
        // SIGNED makes ITEM_ID index the signed contracts, so 1 is the second contract signed.
        Intent second = new Intent().putExtra(TemplateViewer.SIGNED, true).putExtra(TemplateViewer.ITEM_ID, 1);
        assertEquals("Bo Ray keeps quiet.\n", shown(open(TemplateViewer.class, second)));
    }
}
