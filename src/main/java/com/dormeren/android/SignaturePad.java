/*
 * The menu drives the drawing view: Erase swaps in an empty signature, and Signed serializes what
 * is drawn and finishes. Analytics sessions cover the time the screen is visible.
 */
package com.dormeren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

/**
 * Where one party signs with a finger. Signed returns RESULT_OK with the strokes serialized in
 * the extra "SIGNATURE_DATA"; with nothing drawn it returns no signature.
 */
public class SignaturePad extends ActionBarActivity {

    private SignatureDrawingView drawing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_pad);
        // The view comes from the layout, so signature_pad must contain a SignatureDrawingView
        // with this id.
        drawing = (SignatureDrawingView) findViewById(R.id.signature_drawing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signature_pad, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_erase:
            drawing.clear();
            break;
        case R.id.menu_signed:
            Signature signature = drawing.getSignature();
            // With no strokes, setResult is never called, so the caller gets RESULT_CANCELED and
            // null data, as happens after Erase followed by Signed.
            if (!signature.getPaths().isEmpty()) {
                setResult(RESULT_OK, new Intent().putExtra("SIGNATURE_DATA", signature.serializeSignature()));
            }
            // Finishes whether or not a result was set.
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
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
