/*
 * Runs the login screen: on start it jumps straight to the Web screen when a saved successful
 * login exists, otherwise each button press starts a LoginAsyncTask that queues a Volley request
 * to the server. The response listener fills the shared data array and calls evaluarTodo, which
 * either saves the credentials and opens Web or clears the fields with an error toast. The static
 * preferences field is shared by evaluarData, evaluarTodo and eliminarDatos, so onCreate must run
 * before eliminarDatos.
 */
package com.example.masdistribucion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Button button;
    private EditText user;
    private EditText password;
    private CheckBox checkBox;
    /**
     * Static so eliminarDatos can clear it without an instance; it stays null until onCreate
     * assigns it.
     */
    private static SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;
    // Row 0 holds id, username, password and the success flag of the login response
    private Object[][] data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.progressDialog = new ProgressDialog(this);
        this.user = this.findViewById(R.id.emailT);
        this.password = this.findViewById(R.id.passwordT);
        this.button = this.findViewById(R.id.botonLogin);
        sharedPreferences = this.getSharedPreferences("datos", Context.MODE_PRIVATE);
        this.evaluarData();
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task is needed per click because an AsyncTask instance can execute only
                // once; its URL is built from the fields at this moment.
                new LoginAsyncTask().execute("");
            }
        });
    }

    public void evaluarData(){
        // Replaces the "datos" store assigned in onCreate, so the writes in evaluarTodo and the
        // clear in eliminarDatos use the activity's own preferences.
        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // The "success" flag is written true only in evaluarTodo, so it reads false until a login
        // has succeeded.
        if(sharedPreferences.getBoolean("success", false)){
            Intent intent = new Intent(MainActivity.this, Web.class);
            intent.putExtra("username", sharedPreferences.getString("username", "null"));
            intent.putExtra("password", sharedPreferences.getString("password", "null"));
            startActivity(intent);
            finish();
        }
    }
    public void evaluarTodo(){
        progressDialog.dismiss();
        // An empty response leaves data with zero rows and shows the error; a row whose success
        // was false holds false here, so equals(true) fails the same way.
        if(this.data.length > 0 && this.data[0][3].equals(true)){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("success", true);
            editor.putString("id_user", this.data[0][0].toString());
            editor.putString("username", this.data[0][1].toString());
            editor.putString("password", this.data[0][2].toString());
            // commit writes synchronously, so the flag is stored before Web opens and this
            // activity finishes.
            editor.commit();
            Intent intent = new Intent(MainActivity.this, Web.class);
            intent.putExtra("username", this.data[0][1].toString());
            intent.putExtra("password", this.data[0][2].toString());
            startActivity(intent);
            finish();
        }else{
            Toast.makeText(this, "Usuario y/o contraseña inválidos, intente de nuevo", Toast.LENGTH_SHORT).show();
            user.setText("");
            password.setText("");
        }
    }

    /**
     * With no "server" system property the built-in base address is used; the script path is
     * appended either way.
     */
    static String appRequest(){
        return System.getProperty("server", "https://app-server.example") + "/public/AppRequest/AppRequest.php";
    }

    public static void eliminarDatos(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply writes in the background; a later evaluarData then finds no success flag and stays
        // on the login screen.
        editor.clear().apply();
    }

    private class LoginAsyncTask extends AsyncTask<String, Integer, String> {
        /**
         * Field initializers run when the task is constructed on the click, so the credentials and
         * token are read on the main thread; Uri.encode escapes characters such as & or spaces in
         * user input.
         */
        private String url = appRequest() + "?option=login&user=" + Uri.encode(user.getText().toString()) + "&password=" + Uri.encode(password.getText().toString()) + "&token=" + FirebaseInstanceId.getInstance().getToken();
        /**
         * size is the four columns of each data row, matching the id, username, password and
         * success slots.
         */
        int total, size=4;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Espera, estoy consultando");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Volley runs the request on its own threads and delivers both listeners on the main
            // thread, which is why they may touch views and the dialog.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    total = response.length();
                    // One row is allocated per response element, but only row 0 is ever filled.
                    data = new Object[response.length()][size];
                    JSONObject jsonObject = null;
                    try {
                        if(response.length()>0) {
                            jsonObject = response.getJSONObject(0);
                            if (jsonObject.getBoolean("success")){
                                data[0][0] = jsonObject.getString("id");
                                data[0][1] = jsonObject.getString("username");
                                // Stores the typed password rather than a server value, for saving
                                // and for passing to Web.
                                data[0][2] = password.getText().toString();
                                data[0][3] = jsonObject.getBoolean("success");
                            }else{
                                data[0][3] = false;
                            }
                        }
                        evaluarTodo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures leave data untouched and keep the user on this screen.
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, "Error al consultar, intente de nuevo", Toast.LENGTH_SHORT).show();
                }
            });

            RequestQueue requestQueue = Volley.newRequestQueue(MainActivity.this);
            requestQueue.add(jsonArrayRequest);
            // Returns at once after queuing; the dialog is dismissed by the listeners, not by the
            // task finishing.
            return null;
        }
    }
}
