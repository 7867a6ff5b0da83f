/*
 * Downloads text from the URL in the launching intent's data, parses it as a template through the
 * application, saves a copy under external storage and shows the raw text. It overrides the
 * parent's creation hook, so the viewer layout is reused but the parent's extras handling is
 * skipped. The work runs on a background thread, and every view update goes back through
 * runOnUiThread. Any read, parse-time I/O or save failure shows a toast and closes the activity.
 */
package com.dormeren.android;

import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TemplateImporter extends TemplateViewer {

	@Override
	protected void handleOnCreate() {
		final String intentUrl = getIntent().getDataString();

		// The link is read off the UI thread, which may not use the network; what is shown runs
		// back on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String urlContents = readUrlContents(new URL(intentUrl), "");
					List<String> lines = new ArrayList<String>();
					// The text always ends with a line break, and split drops the trailing empty
					// entry, so lines holds exactly the downloaded lines.
					String[] linesArray = urlContents.split("\n");
					for (String line : linesArray) {
						lines.add(line);
					}
					// The parsed template is used only for its name, which prefixes the saved
					// file's name.
					Template t = ((HancockApp) getApplication()).loadTemplate(lines);
					// Appending the current milliseconds, as in "Lease" followed by the clock
					// value, keeps repeated imports of one template from overwriting each other.
					writeFile(t.getName() + System.currentTimeMillis(), urlContents);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView templateView = (TextView) findViewById(R.id.template_view);
							templateView.setText(urlContents);
						}
					});

				} catch (final MalformedURLException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TemplateImporter.this, "Couldn't download from that url. " + e.getMessage(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
							finish();
						}
					});
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TemplateImporter.this, "Couldn't download from that url. " + e.getMessage(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
							finish();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Reads the whole stream line by line with the platform's default charset, re-adding '\n'
	 * after each line, so "\r\n" endings become "\n" and a last line without a break gains one.
	 */
	public String readUrlContents(final URL url, final String filename) throws IOException {

		BufferedReader input = null;
		try {
			StringBuffer sb = new StringBuffer();
			input = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			while ((line = input.readLine()) != null) {
				// keep the line breaks so callers can split the contents into lines
				sb.append(line).append('\n');
			}
			// Closing here surfaces a close error to the caller; the finally block closes again,
			// and that second close is ignored.
			input.close();
			return sb.toString();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the contents to a file in a templates folder under external storage, creating the
	 * folder chain first.
	 */
	private void writeFile(final String filename, final String contents) throws IOException {
		File rootPath = Environment.getExternalStorageDirectory();
		String hancockDir = rootPath.getCanonicalPath() + File.separator + "com" + File.separator + "hancockapp" + File.separator + "android" + File.separator
				+ "templates";

		File dir = new File(hancockDir);
		dir.mkdirs();

		File f = new File(hancockDir + File.separator + filename);
		// Rejects any name whose canonical path falls outside the templates folder, such as one
		// containing "../"; the caller reports it like a download failure.
		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid template name: " + filename);
		}
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f));
			bw.write(contents);
			bw.close();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
