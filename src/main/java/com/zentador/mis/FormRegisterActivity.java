/*
 * Collects a registration form, confirms it through a popup, posts it as URL-encoded form data,
 * and on a successful reply stores a login session and closes. The exec listener only validates:
 * every field must be non-empty and the checkbox ticked before the popup becomes visible. The send
 * itself happens in submit, which passes the command and five field values to BackgroundTask,
 * while dismiss hides the popup again. The reply is split on the literal marker "<!><!><!>". A
 * session is created only when the first part is "register" and the second is "Success", from the
 * returned id plus the name and NRP still in the form.
 */
package com.zentador.mis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class FormRegisterActivity extends AppCompatActivity {

    EditText nama,nrp,cv,ip,motivasi;
    CheckBox cb;
    Button submit;
    /**
     * Context for the task's ProgressDialog; set in onCreate, before any click can construct a
     * task.
     */
    Activity activity;
    SessionManager sessionManager;
    /**
     * Confirmation layer shown by exec after validation and hidden by dismiss.
     */
    LinearLayout popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_register);

        nama = (EditText)findViewById(R.id.nama);
        nrp = (EditText)findViewById(R.id.nrp);
        cv = (EditText)findViewById(R.id.cv);
        ip = (EditText)findViewById(R.id.ip);
        motivasi = (EditText)findViewById(R.id.motivasi);
        cb = (CheckBox)findViewById(R.id.bersedia);
        submit = (Button)findViewById(R.id.btn_submit);
        submit.setOnClickListener(exec);
        popup = (LinearLayout)findViewById(R.id.popup);
        sessionManager = new SessionManager(getApplicationContext());

        activity = this;

    }



    private View.OnClickListener exec = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("ini udah diklik","iyaa");
            String Name = nama.getText().toString();
            String NRP = nrp.getText().toString();
            String CV = cv.getText().toString();
            String IP = ip.getText().toString();
            String Motivasi = motivasi.getText().toString();
            // Checks for the empty string only, so whitespace-only input passes.
            if (!Name.equals("") && !NRP.equals("") && !CV.equals("") && !IP.equals("") && !Motivasi.equals("")) {

                if(cb.isChecked())
                {
                    popup.setVisibility(View.VISIBLE);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Anda belum menyetujui komitmen mendaftar sebagai Admin Nova Creative Lab", Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "Semua field harus diisi", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Reads the fields again at click time rather than reusing exec's values, so edits made after
     * validation are what gets sent. The argument order must match the params indexes read in
     * doInBackground.
     */
    public void submit(View view)
    {
        String method = "register";
        String Name = nama.getText().toString();
        String NRP = nrp.getText().toString();
        String CV = cv.getText().toString();
        String IP = ip.getText().toString();
        String Motivasi = motivasi.getText().toString();
        BackgroundTask backgroundTask = new BackgroundTask();
        backgroundTask.execute(method,Name,NRP,CV,IP,Motivasi);

    }

    public void dismiss(View view)
    {
        popup.setVisibility(View.GONE);
    }

    class BackgroundTask extends AsyncTask<String, String, String>
    {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        HttpURLConnection httpURLConnection;

        public BackgroundTask()
        {
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("Proses Registrasi");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // params[0] selects the action; for "register", params[1] to params[5] are name, NRP,
            // CV, IP and motivation in the order submit passes them.
            String method = params[0];
            StringBuilder stringBuilder = new StringBuilder();

            if (method.equals("register")) {
                String name = params[1];
                String nrp  = params[2];
                String cv = params[3];
                String ip = params[4];
                String motivasi = params[5];
                String create_url = "https://recruit.example/oprec/web/main/register";

                try
                {
                    URL url = new URL(create_url);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // Builds a form-urlencoded body, e.g. name "Ani B" and nrp "51" become
                    // nama=Ani+B&nrp=51&...; URLEncoder turns spaces into + and escapes & and =,
                    // so a value cannot split or add a pair.
                    String data = URLEncoder.encode("nama", "UTF-8") + "=" + URLEncoder.encode(name, "UTF-8") + "&"
                            + URLEncoder.encode("nrp", "UTF-8") + "=" + URLEncoder.encode(nrp, "UTF-8") + "&"
                            + URLEncoder.encode("cv", "UTF-8") + "=" + URLEncoder.encode(cv, "UTF-8") + "&"
                            + URLEncoder.encode("ip", "UTF-8") + "=" + URLEncoder.encode(ip, "UTF-8") + "&"
                            + URLEncoder.encode("motivasi", "UTF-8") + "=" + URLEncoder.encode(motivasi, "UTF-8");

                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    // The reply is decoded as ISO-8859-1 and its lines are concatenated with no
                    // separator.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                    String response = "";
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        response += line;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    // Returns from inside try; the finally block still disconnects before the
                    // value reaches onPostExecute.
                    return response;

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

            // Reached only after an exception or for an unknown command; stringBuilder is never
            // written here, so this is always "" and triggers the no-connection toast.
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
                // "<!><!><!>" has no regex metacharacters, so it splits literally:
                // "register<!><!><!>Success<!><!><!>42" gives ["register","Success","42"], and 42
                // becomes the stored session id.
                String parts[] = result.split("<!><!><!>");

                if(parts[0].equals("register"))
                {
                    Log.d("part1", "|" + parts[1] + "|");

                    if(parts[1].equals("Success")) {
                        // Name and NRP are read from the form widgets at this moment, not from the
                        // values the request sent.
                        sessionManager.createLoginSession(parts[2], nama.getText().toString(), nrp.getText().toString());
                        Toast.makeText(getApplicationContext(), "Register berhasil", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Register gagal :(, silahkan hubungi admin NCL apabila ada yang ditanyakan.", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "Register gagal :(, silahkan hubungi admin NCL apabila ada yang ditanyakan.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
