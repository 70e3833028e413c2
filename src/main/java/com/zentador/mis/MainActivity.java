/*
 * Home screen that asks the server for the recruitment phase and shows the matching panel, with
 * buttons that open FormRegisterActivity and BeritaActivity. onCreate hides both panels, marks its
 * intent and starts BackgroundTask with "init". The task sends the stored session id, or -1 when
 * no session exists, and then branches on flags in the reply split on ",.,.,.,.". onResume uses
 * the intent mark so that coming back to an existing instance relaunches the activity, which
 * reruns onCreate and fetches the phase again, for example after a registration has stored a
 * session.
 */
package com.zentador.mis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class MainActivity extends AppCompatActivity {

    Button btnRegister,btnPengumuman;
    SessionManager sessionManager;
    TextView tvRegister,tvPengumuman;
    LinearLayout prosesLayout,registerLayout;
    /**
     * Context for the task's ProgressDialog; assigned before the task is constructed in onCreate.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(MainActivity.this, FormRegisterActivity.class);
                MainActivity.this.startActivity(myIntent);
            }
        });

        sessionManager = new SessionManager(getApplicationContext());

        btnPengumuman = (Button) findViewById(R.id.btn_pengumuman);
        btnPengumuman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(MainActivity.this, BeritaActivity.class);
                MainActivity.this.startActivity(myIntent);
            }
        });

        activity = this;

        prosesLayout = (LinearLayout)findViewById(R.id.link_proses);
        // Both panels start hidden; onPostExecute reveals at most one of them.
        prosesLayout.setVisibility(View.GONE);
        registerLayout = (LinearLayout)findViewById(R.id.link_register);
        registerLayout.setVisibility(View.GONE);

        tvRegister = (TextView)findViewById(R.id.tvRegister);
        tvPengumuman = (TextView)findViewById(R.id.pengumumantv);

        // Marks this instance as freshly created so its first onResume does not relaunch it.
        getIntent().setAction("Already created");

        BackgroundTask backgroundTask = new BackgroundTask();
        backgroundTask.execute("init");
    }

    @Override
    protected void onResume() {
        // Trace: onCreate sets the mark, and the first onResume finds it and clears it. A later
        // onResume, such as on returning from FormRegisterActivity, finds null, starts a new
        // MainActivity and finishes this one. The new instance sets its own mark in onCreate, so
        // the chain stops there.
        String action = getIntent().getAction();
        // Prevent endless loop by adding a unique action, don't restart if action is present
        if(action == null || !action.equals("Already created"))
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else // Remember to remove the "Already created" action, so that the app continues later as normal
            getIntent().setAction(null);

        // Called on both paths, including after finish(), because Activity requires every onResume
        // override to call super.
        super.onResume();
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
            String method = params[0];
            StringBuilder stringBuilder = new StringBuilder();

            if(method.equals("init"))
            {
                try
                {
                    URL url;
                    // With a stored session the user's id is appended to the path; otherwise -1 is
                    // sent.
                    if(sessionManager.isLoggedIn())
                        url = new URL("https://recruit.example/oprec/web/main/phase/"+sessionManager.getId());
                    else
                        url = new URL("https://recruit.example/oprec/web/main/phase/-1");
                    httpURLConnection = (HttpURLConnection)url.openConnection();
                    InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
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

            // Empty after any exception, which onPostExecute reports as no connection.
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
                // When parts[1] is not "1", at least six parts are needed because parts[4] and
                // parts[5] are read. For example,
                // "init,.,.,.,.0,.,.,.,.Notice,.,.,.,.x,.,.,.,.1,.,.,.,.1" shows Notice and keeps
                // the announcement button.
                String parts[] = result.split(",\\.,\\.,\\.,\\.");

                if(parts[0].equals("init"))
                {
                    Log.d("part1","|"+parts[1]+"|");
                    // When parts[1] is "1", a stored session gets fixed text in the process panel
                    // and loses the announcement button; without one, the register panel shows
                    // parts[2] with <newline> tokens turned into line breaks.
                    if(parts[1].equals("1")){
                        if(sessionManager.isLoggedIn()){
                            prosesLayout.setVisibility(View.VISIBLE);
                            tvPengumuman.setText("Terimakasih telah melakukan registrasi Oprec Admin Nova Creative Lab 2016\n\nBerkas yang anda isi akan segera kami proses. \n\nSegala informasi mengenai oprec akan di tampilkan melalui aplikasi. Stay tune\n\nSalam");
                            btnPengumuman.setVisibility(View.GONE);
                        }
                        else {
                            registerLayout.setVisibility(View.VISIBLE);
                            tvRegister.setText(parts[2].replace("<newline>","\n"));
                        }
                    }
                    else
                    {
                        prosesLayout.setVisibility(View.VISIBLE);
                        // parts[5] equal to "1" shows server text from parts[2], and parts[4]
                        // equal to "0" then hides the button; any other parts[5] shows fixed text
                        // chosen by session state and always hides the button.
                        if(parts[5].equals("1")){
                            tvPengumuman.setText(parts[2].replace("<newline>","\n"));
                            if(parts[4].equals("0"))
                                btnPengumuman.setVisibility(View.GONE);
                        }
                        else
                        {
                            if(sessionManager.isLoggedIn())
                                tvPengumuman.setText("Terima kasih atas partisipasinya dalam OPREC Admin NCL 2016, Namun dengan berat hati harus kami sampaikan bahwa anda belum memenuhi kualifikasi yang kami harapkan dalam OPREC Admin NCL 2016.\n\nSemoga sukses dan berhasil di kesempatan lainnya\nTerima Kasih\nAdmin Nova Creative Lab");
                            else
                                tvPengumuman.setText("Mohon maaf masa pendaftaran Oprec admin NCL 2016 sudah ditutup.");
                            btnPengumuman.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
