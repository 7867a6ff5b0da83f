package com.dormeren.android;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pdfservice.PdfService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: Robolectric stands in for the device. It starts the PDF service
 * stand-in and points the setting PDF_SERVICE_URL at it, launches the launcher screen as Android
 * does, and prints what the screen shows and which screen it opens next.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PdfService pdfService = new PdfService(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PDF_SERVICE_URL", pdfService.getUrl()).commit();
        System.out.println("PDF service stand-in: " + pdfService.getUrl());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Dashboard.class.getName());
        Activity launcher = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
        System.out.println("Screen " + launcher.getLocalClassName() + ":");
        print(launcher.getWindow().getDecorView());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Then opens: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        pdfService.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
