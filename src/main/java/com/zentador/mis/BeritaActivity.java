/*
 * Fetches one news item when the screen opens and shows its title and body. onCreate binds both
 * text views and stores the activity, then starts BackgroundTask with "init". The task shows a
 * progress dialog and reads the reply off the UI thread. It then splits the reply on the literal
 * marker ",.,.,.,." to fill the views, or shows a toast when the reply is empty.
 */
package com.zentador.mis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BeritaActivity extends AppCompatActivity {
    /**
     * Context for BackgroundTask's ProgressDialog, which is built when the task is constructed, so
     * this must be assigned before the task is created.
     */
    Activity activity;
    TextView judul,konten;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_berita);
        judul = (TextView)findViewById(R.id.judul);
        konten = (TextView)findViewById(R.id.konten);

        activity = this;

        BackgroundTask backgroundTask = new BackgroundTask();
        backgroundTask.execute("init");
    }

    class BackgroundTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        HttpURLConnection httpURLConnection;

        public BackgroundTask(){
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Wait :)");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only "init" sends a request; any other command returns "", which onPostExecute
            // reports as no connection.
            String method = params[0];
            StringBuilder stringBuilder = new StringBuilder();

            if(method.equals("init"))
            {
                try
                {
                    URL url = new URL("https://recruit.example/oprec/web/main/news");
                    httpURLConnection = (HttpURLConnection)url.openConnection();
                    InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    // Lines are joined with no separator, so real line breaks are dropped;
                    // onPostExecute turns <newline> tokens into \n instead.
                    while((line = bufferedReader.readLine()) != null)
                        stringBuilder.append(line);
                    bufferedReader.close();
                    inputStream.close();
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    httpURLConnection.disconnect();
                }
            }

            // After an exception nothing was appended, so this is "" and leads to the
            // no-connection toast.
            return stringBuilder.toString().trim();
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d("result", result);
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            if(result==null || result.isEmpty())
            {
                Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
            else
            {
                // The regex matches the literal ",.,.,.,.", e.g. "init,.,.,.,.Title,.,.,.,.Body"
                // gives ["init","Title","Body"]; parts[1] fills the title and parts[2] the body.
                String parts[] = result.split(",\\.,\\.,\\.,\\.");

                if(parts[0].equals("init"))
                {
                    Log.d("part1", "|" + parts[1] + "|");
                    judul.setText(parts[1].replace("<newline>", "\n"));
                    konten.setText(parts[2].replace("<newline>","\n"));
                }
            }
        }
    }
}
