/*
 * Downloads a VPN profile over HTTPS on a background thread and reports the outcome by broadcast.
 * doInBackground requests a fixed endpoint, takes the file name from the Content-Disposition
 * header, streams the body into app-private storage and stores that name in fileName.
 * onPostExecute then runs on the main thread, checks the name and the file, and broadcasts the
 * result.
 */
package vpn.data;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import b.q.v;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ConnectTask extends AsyncTask<String, String, Boolean> {
	public String fileName;
	public Context context;
	public String baseUrl;

	public ConnectTask(Context context) {
		this.context = context;
		this.baseUrl = "https://update.example";
	}

	@Override
	public Boolean doInBackground(String ... params) {
		// Tags this thread's socket traffic for TrafficStats before any connection is opened.
		TrafficStats.setThreadStatsTag(42);
		InputStream input = null;
		FileOutputStream output = null;
		HttpsURLConnection connection = null;
		Boolean result = false;
		try {
			URL url = new URL(String.format("%s/api/Services/V1/downloadVpnFile", baseUrl));
			connection = (HttpsURLConnection) url.openConnection();
			connection.connect();

			// Any status other than 200 ends the task with false; the finally block still closes
			// the streams and disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("VpnDownload", "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				return false;
			}
			// Stays null when the header is missing or has no '='.
			fileName = null;
			// download the file
			input = connection.getInputStream();
			String disposition = connection.getHeaderField("Content-Disposition");
			if (disposition != null && disposition.contains("=")) {
				// For example, "attachment; filename=a.ovpn" splits into two parts and gives
				// "a.ovpn"; any quotes around the name are kept.
				fileName = disposition.split("=")[1];
			}

			output = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);

			byte data[] = new byte[4096];
			int count;
			// Copies in 4 KB chunks; cancellation is checked after each read and before writing,
			// so a chunk read after cancel is never written.
			while ((count = input.read(data)) != -1) {
				// stop when the task is cancelled
				if (isCancelled()) {
					input.close();
					return false;
				}

				output.write(data, 0, count);
			}
			result = true;
		} catch (Exception e) {
			Log.d("VpnDownload", e.toString());
			result = false;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
				// A failure while closing, such as flushing the output, turns an otherwise
				// successful download into false.
				result = false;
			}

			if (connection != null)
				connection.disconnect();
		}

		return result;
	}

	@Override
	public void onPostExecute(Boolean result) {
		Intent intent = new Intent("tr.com.ebilge.pelvedor.download.vpn.finish");
		// Forced to false when v.c flags the name or no file of that name exists in app storage;
		// otherwise the background result is passed through.
		Boolean downloadSucceded = (v.c(this.fileName) || !this.context.getFileStreamPath(fileName).exists()) ? false : result;
		intent.putExtra("vpnFileName", this.fileName);
		intent.putExtra("isDownloadSucceded", downloadSucceded);
		this.context.sendBroadcast(intent);
	}
}
