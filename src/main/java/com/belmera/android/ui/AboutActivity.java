/*
 * Shows the bundled licenses.html asset as rendered HTML in a text view, under a toolbar whose
 * back arrow closes the screen.
 */
package com.belmera.android.ui;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belmera.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_licenses);

        final TextView textView = findViewById(R.id.licensesView);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // This fallback text stays if opening or reading the asset throws IOException, because the
        // catch block leaves data unchanged.
        String data = "Licenses File Not Found";
        try {
            InputStream is = getAssets().open("licenses.html");
            BufferedReader reader
                    = new BufferedReader(new InputStreamReader(is));

            String line;
            StringBuilder response = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets its newline back. Html.fromHtml
                // treats these as plain whitespace.
                response.append(line).append("\n");
            }
            reader.close();

            data = response.toString();
        } catch (IOException unused) {
        }

        textView.setText(Html.fromHtml(data));

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these calls
        // must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> this.finish());
        getSupportActionBar().setTitle(R.string.title_opensource_license);
        toolbar.setTitleTextAppearance(this, R.style.MontserratBoldTextAppearance);
    }
}
