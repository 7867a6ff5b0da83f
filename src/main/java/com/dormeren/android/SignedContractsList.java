/*
 * Lists the signed contract files supplied by the application, labelling each row from default
 * shared preferences. Each file has two preference keys, a prefix plus the file name: one holds
 * the names text and one holds the signing time in milliseconds. The same list backs the adapter
 * and the click handler, so a tapped position always indexes the file that row shows. Tapping
 * opens that file as a PDF through an app chooser. An analytics session is started in onStart and
 * ended in onStop.
 */
package com.dormeren.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SignedContractsList extends ActionBarListActivity {

	/**
	 * Key prefix for a contract's names text; a file named "a.pdf" gives the key
	 * "SIGNED_CONTRACT_PRIMARYa.pdf".
	 */
	public static final String SIGNED_CONTRACT_PRIMARY = "SIGNED_CONTRACT_PRIMARY";
	/**
	 * Key prefix for the signing timestamp in milliseconds, built the same way as the names key.
	 */
	public static final String SIGNED_CONTRACT_SECONDARY = "SIGNED_CONTRACT_SECONDARY";
	/**
	 * Read by the inner adapter, so it must be set before the adapter draws any row.
	 */
	protected SharedPreferences prefsRead;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.prefsRead = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.signed_contracts_list);
		try {
			// Declared final so the click listener can capture it; its indexes line up with the
			// adapter's positions.
			final List<File> signedContracts = ((HancockApp) getApplication()).getSignedContractFiles();

			SignedContractsAdapter adapter = new SignedContractsAdapter(this, R.layout.signed_contracts_row, signedContracts);
			getListView().setAdapter(adapter);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setDataAndType(Uri.parse("file://" + signedContracts.get(position).getAbsolutePath()), "application/pdf");
					startActivity(Intent.createChooser(i, "View using"));
				}
			});
		} catch (IOException e) {
			// On failure no adapter is set, so the list stays empty and only the message is shown.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStart() {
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

	/**
	 * Reuses the recycled row view or inflates a new one from the row layout, but binds no data;
	 * subclasses fill the row.
	 */
	public static class BasicAdapter extends ArrayAdapter<File> {

		protected List<File> items;

		protected Context context;

		protected int rowResourceId;

		public BasicAdapter(final Context context, final int rowResourceId, final List<File> items) {
			super(context, rowResourceId, items);
			this.items = items;
			this.context = context;
			this.rowResourceId = rowResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(this.rowResourceId, null);
			}
			return v;
		}
	}

	/**
	 * Not static because it reads the enclosing activity's prefsRead.
	 */
	public class SignedContractsAdapter extends BasicAdapter {

		public SignedContractsAdapter(final Context context, final int rowResourceId, final List<File> items) {
			super(context, rowResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			File contractFile = items.get(position);

			if (contractFile != null) {
				final TextView primaryText = (TextView) v.findViewById(R.id.SiteName);
				final TextView secondaryText = (TextView) v.findViewById(R.id.BlogName);
				String primaryTextFromPref = prefsRead.getString(SIGNED_CONTRACT_PRIMARY + contractFile.getName(), "<no names>");
				// A missing key yields 0, which is treated as "no date" below.
				long timestamp = prefsRead.getLong(SIGNED_CONTRACT_SECONDARY + contractFile.getName(), 0);
				String formattedDate = "Signed on <no date>";
				// Only a positive timestamp is formatted, e.g. a stored value of 0 leaves "Signed
				// on <no date>".
				if (timestamp > 0) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
					formattedDate = "Signed on " + df.format(new Date(timestamp));
				}

				primaryText.setText(primaryTextFromPref);
				secondaryText.setText(formattedDate);
			}
			return v;
		}
	}
}
