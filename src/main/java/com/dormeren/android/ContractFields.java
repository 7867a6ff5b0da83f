/*
 * Shows the preference screen of contract fields for the template whose index arrives as
 * TEMPLATE_ID. Sign builds a SignedContract from that template and the first_name and last_name
 * preference values, and has HancockApp write it. It then opens TemplateViewer on the saved file
 * and closes this screen. A failure to load the templates or to save shows its message as a toast.
 */
package com.dormeren.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;

/**
 * Fills in the fields that a template's text names, {{first_name}} and {{last_name}}, as the
 * preferences of R.xml.contract_fields. Sign makes the signed contract, saves it and shows it.
 */
public class ContractFields extends PreferenceActivity {

    private Template template;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contract_fields);
        addPreferencesFromResource(R.xml.contract_fields);
        try {
            // TEMPLATE_ID indexes the list that getTemplates returns, which is in file-name order.
            // An IOException while reading the templates finishes the screen before it can be
            // used.
            template = ((HancockApp) getApplication()).getTemplates().get(getIntent().getIntExtra("TEMPLATE_ID", -1));
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contract_fields, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sign) {
            SharedPreferences fields = getPreferenceManager().getSharedPreferences();
            // A field that was never filled in is saved as an empty string.
            SignedContract contract = new SignedContract(template, fields.getString("first_name", ""), fields.getString("last_name", ""));
            try {
                HancockApp app = (HancockApp) getApplication();
                File file = app.saveSignedContract(contract);
                Intent i = new Intent(this, TemplateViewer.class);
                i.putExtra(TemplateViewer.SIGNED, true);
                // The viewer's item id is the new file's position among the sorted signed contract
                // files, found by searching a freshly read list.
                i.putExtra(TemplateViewer.ITEM_ID, app.getSignedContractFiles().indexOf(file));
                startActivity(i);
                // Finishing only after a successful save keeps the form open, with its values,
                // when saving fails.
                finish();
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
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
