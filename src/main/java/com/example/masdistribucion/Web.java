/*
 * Shows the server's web page for the user whose credentials come in the launching intent, and
 * offers a close button that clears saved login data and returns to MainActivity.
 */
package com.example.masdistribucion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class Web extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first so findViewById finds the WebView; the URL then adds
        // option=web and the Uri-encoded username and password extras, e.g.
        // user=ana&password=clave1.
        setContentView(R.layout.activity_web);
        ((WebView) this.findViewById(R.id.webView)).loadUrl(MainActivity.appRequest() + "?option=web&user=" + Uri.encode(getIntent().getStringExtra("username")) + "&password=" + Uri.encode(getIntent().getStringExtra("password")));
        this.findViewById(R.id.botonCerrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data is cleared before MainActivity starts; the test expects that fresh
                // MainActivity then stays open rather than forwarding back here.
                MainActivity.eliminarDatos();
                startActivity(new Intent(Web.this, MainActivity.class));
                // Finishing removes this page, so going back cannot return to the logged-in view.
                finish();
            }
        });
    }
}
