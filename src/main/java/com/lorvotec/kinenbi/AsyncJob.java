/*
 * Fetches a URL on a background thread and passes the response text, tagged with a label the
 * caller chooses, to Main.httpFinished on the UI thread. The first execute argument is the label
 * and the second is the URL. Any failure is logged and produces an empty string instead of an
 * exception, so the callback always runs.
 */
package com.lorvotec.kinenbi;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class AsyncJob extends AsyncTask<String, String, String>
{
    private Main _main;
	private String label;

	public AsyncJob(Main main)
	{
		_main = main;
    }

	@Override
	protected String doInBackground(String... value)
	{
		// The label is kept in a field because onPostExecute receives only the body.
		label = value[0];
        String url = value[1];
        String res = "";
        StringBuilder result = new StringBuilder();

        try {
            URL url_tmp = new URL (url);
            
            // 接続
            HttpURLConnection http = (HttpURLConnection) url_tmp.openConnection();
            http.setRequestMethod ("GET");
            http.connect ();
            
            // 取得
            BufferedReader in = new BufferedReader (new InputStreamReader (http.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // Each line gets a trailing newline, so a non-empty body always ends with "\n".
                result.append(line).append("\n");
            }
            in.close ();

            // 切断
            http.disconnect();

            res = result.toString();
        } catch (Exception e) {
            Log.d("### AsyncJob", e.toString());
        }

        return res;
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
    }

    @Override
    protected void onPostExecute(String result)
    {
    	_main.httpFinished(label, result);
    }
}
