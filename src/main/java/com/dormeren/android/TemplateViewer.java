/*
 * Shows either a signed contract or a template, picked by two intent extras: an index and a signed
 * flag. For a signed contract it loads the file at that index in the application's signed list,
 * fills the name placeholders and offers an email menu item. Otherwise it shows the template at
 * that index and offers a sign item that opens ContractFields for it. handleOnCreate runs after
 * the layout is set and is the hook subclasses override. The fields it sets are read later by the
 * menu methods.
 */
package com.dormeren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

public class TemplateViewer extends ActionBarActivity {

	/**
	 * Extra key for the index into the signed contract files or the template list; it defaults to
	 * -1 when absent.
	 */
	public final static String ITEM_ID = "ITEM_ID";
	public final static String SIGNED = "SIGNED";
	private int itemId;
	private boolean signed;
	/**
	 * Set only when a signed contract loads successfully, so the email action checks it for null.
	 */
	private SignedContract signedContract;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.template_viewer);

		// Must follow setContentView, because the hook looks up template_view in that layout.
		handleOnCreate();
	}

	protected void handleOnCreate() {
		TextView templateView = (TextView) findViewById(R.id.template_view);
		this.itemId = getIntent().getIntExtra(ITEM_ID, -1);
		this.signed = getIntent().getBooleanExtra(SIGNED, false);

		if (this.signed) {
			this.setTitle("Signed Contract Details");
			try {
				File file = ((HancockApp) getApplication()).getSignedContractFiles().get(this.itemId);
				this.signedContract = ((HancockApp) getApplication()).loadSignedContract(file);
				String contractText =  signedContract.getText();
				// quoteReplacement makes any '$' or '\' in a name literal, so a first name "Ann"
				// replaces every "{{first_name}}" exactly as typed.
				contractText = contractText.replaceAll("\\{\\{first_name\\}\\}", Matcher.quoteReplacement(this.signedContract.getFirstName()));
				contractText = contractText.replaceAll("\\{\\{last_name\\}\\}", Matcher.quoteReplacement(this.signedContract.getLastName()));
				contractText = contractText.replaceAll("\\{\\{account_holder_name\\}\\}",  Matcher.quoteReplacement(((HancockApp) getApplication()).getAccountHolderName()));
				templateView.setText(contractText);
			} catch (IOException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				List<Template> templates = ((HancockApp) getApplication()).getTemplates();
				templateView.setText(templates.get(this.itemId).getText());
			} catch (IOException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The signed flag is set in handleOnCreate during onCreate, and it picks which menu
		// resource is inflated.
		if (this.signed) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.signed_contract_viewer, menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.template_viewer, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_email:
			if (this.signed && this.signedContract != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				String subject = "%s - %s %s";
				// With keyword "K", first name "Ann" and last name "Lee", the subject becomes "K -
				// Ann Lee".
				subject = String.format(subject, this.signedContract.getKeyword(), this.signedContract.getFirstName(), this.signedContract.getLastName());

				String body = "Hi, the %s agreement for %s %s is attached.";
				body = String.format(body, this.signedContract.getName(), this.signedContract.getFirstName(), this.signedContract.getLastName());

				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(intent, "Email using"));
			}
			break;
		case R.id.menu_sign:
			if (!this.signed) {
				final Intent i = new Intent(this, ContractFields.class);
				i.putExtra("TEMPLATE_ID", this.itemId);
				startActivity(i);
				// Finishing here means going back from ContractFields skips this viewer.
				finish();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		// Same analytics session pairing as the signed list: started here and ended in onStop.
		FlurryAgent.setReportLocation(false);
		String flurryApiKey = getResources().getString(R.string.flurry_api_key);
		FlurryAgent.onStartSession(this, flurryApiKey);
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
