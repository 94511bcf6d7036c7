/*
 * Talks to a remote high-score service over HTTP GET and parses its XML replies. Each public query
 * formats one of the four URL templates with its arguments (names URL-encoded) and the package
 * name, sets statusMessage, and calls request, which checks connectivity, fetches, clears the
 * entry list and hands the body to parseXml. parseXml fills entries and the result, rank and score
 * fields, which the callers read back; these fields persist across calls on the same instance.
 */
package com.calvilor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Xml;

import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;

public final class RankClient {
	/**
	 * The templates take String.format arguments in order, and the package name is always the last
	 * one.
	 */
	public static String uploadScoreUrl = "http://scores.example/TopGuns/uploadScore.asp?name=%s&score=%s&package=%s";
	public static String topRankUrl = "http://scores.example/TopGuns/topXml.asp?top=%s&package=%s";
	public static String queryRankUrl = "http://scores.example/TopGuns/queryRank.asp?name=%s&package=%s";
	public static String queryScoreUrl = "http://scores.example/TopGuns/queryScore.asp?name=%s&package=%s";

	/**
	 * Last outcome: set from the reply's Result element, to -2 after an exception in request, or
	 * to -3 with no connection.
	 */
	private int result = 0;
	private int rank;
	private int score;
	private String statusMessage = "";
	private String packageName;
	private Context context;
	/**
	 * Raw list of RankEntry objects, emptied and refilled by each request that gets status 200.
	 */
	private ArrayList entries = new ArrayList();

	public RankClient(Context context) {
		this.packageName = context.getPackageName();
		this.context = context;
	}

	/**
	 * A Data element fills one entry from name, score and LastTime, in that order, skipping events
	 * until each appears. Any exception stops parsing and keeps what was read.
	 */
	private void parseXml(XmlPullParser parser) {
		try {
			RankEntry entry = null;

			String tag;
			// A fresh RankEntry is made on each event, but only one filled from a Data element is
			// kept. The break after adding leaves the switch, not the loop, so later Data elements
			// are read too.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				entry = new RankEntry();
				tag = parser.getName();

				switch (event) {
					case XmlPullParser.START_TAG:
						if (tag.equals("Data")) {
							String[] names = { "name", "score", "LastTime" };
							for (int col = 0; col < names.length; col++) {
								while (!tag.equals(names[col])) {
									parser.next();
									tag = parser.getName();

									if (tag == null) {
										tag = "";
									}
								}

								String value = parser.nextText();
								entry.setColumn(col, value);
							}
							if (names.length > 0) {
								entries.add(entry);
								break;
							}
						}
						else
							if (tag.equals("DataCount")) {
								// DataCount is read past and not stored.
								parser.nextText();
							}
							else if (tag.equals("Result")) {
								// A non-numeric Result, Rank or Score throws here, and the outer
								// catch ends parsing with the fields set so far.
								this.result = Integer
										.valueOf(parser.nextText()).intValue();
							}
							else if (tag.equals("Rank")) {
								this.rank = Integer.valueOf(parser.nextText())
										.intValue();
							}
							else if (tag.equals("Score")) {
								this.score = Integer
										.valueOf(parser.nextText()).intValue();
							}

						break;
					default:
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no active connected network, no request is made and result becomes -3.
	 */
	private void request(String path) {
		ConnectivityManager manager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		boolean connected = false;
		if (networkInfo != null && networkInfo.isConnected()) {
			connected = networkInfo.isConnected();
		}
		if (connected) {
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Both the connect and the read wait up to ten seconds; a timeout lands in the
				// catch and sets result to -2.
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);

				HttpClient client = new DefaultHttpClient(httpParams);
				HttpGet get = new HttpGet(path);
				HttpResponse response = client.execute(get);
				int serverStatus = response.getStatusLine().getStatusCode();
				// Only status 200 is parsed, and clear runs just before parsing, so the list is
				// emptied only when a new body arrives; for other statuses the entries and result
				// keep their earlier values.
				if (serverStatus == 200) {
					HttpEntity entity = response.getEntity();
					InputStreamReader reader = new InputStreamReader(entity
							.getContent());
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(reader);
					clear();
					parseXml(parser);
					reader.close();
				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
				this.statusMessage = "超時";
				this.result = -2;
			}
		}
		else {
			this.result = -3;
		}
	}

	public final int getCount() {
		int count = 0;
		// Returns 0 on an empty list.
		if (this.entries.size() > 0) {
			count = this.entries.size();
		}

		return count;
	}

	public final int fetchTop(int top) {
		String path = String.format(topRankUrl, new Object[] {
				Integer.valueOf(top), this.packageName });
		this.statusMessage = "下載";
		request(path);
		return this.result;
	}

	public final int uploadScore(String name, int score) {
		// Uri.encode escapes the player's name so spaces or ampersands can't split the query.
		String path = String.format(uploadScoreUrl, new Object[] { Uri.encode(name),
				String.valueOf(score), this.packageName });
		this.statusMessage = "上傳";
		request(path);
		return this.result;
	}

	/**
	 * Replaces the package name taken from the context; the next query uses it.
	 */
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final int queryRank(String name) {
		String path = String.format(queryRankUrl, new Object[] { Uri.encode(name),
				this.packageName });
		this.statusMessage = "查詢排名";
		request(path);
		// A positive result returns the parsed rank; zero or a negative code is returned as is, so
		// callers tell them apart by sign. Example: Result 1 with Rank 12 gives 12.
		return this.result > 0 ? this.rank : this.result;
	}

	public final RankEntry getEntry(int index) {
		RankEntry entry = null;
		// An index at or past the end gives null, which RankAdapter checks.
		if (this.entries.size() > index) {
			entry = (RankEntry) this.entries.get(index);
		}

		return entry;
	}

	public final void clear() {
		if (null != this.entries) {
			this.entries.clear();
		}
	}

	public final int queryScore(String name) {
		String path = String.format(queryScoreUrl, new Object[] { Uri.encode(name),
				this.packageName });
		this.statusMessage = "查詢分數";
		request(path);
		// Same rule as queryRank, with the Score element instead.
		return this.result > 0 ? this.score : this.result;
	}
}
