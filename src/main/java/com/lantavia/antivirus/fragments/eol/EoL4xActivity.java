/*
 * Shows an end-of-life screen whose close button finishes the activity and whose message text has
 * its app and company placeholders filled in from string resources.
 */
package com.lantavia.antivirus.fragments.eol;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lantavia.antivirus.R;

import kotlin.text.StringsKt;

/**
 * Displays the message of the 4.x End of Life
 */
public final class EoL4xActivity extends AppCompatActivity {
    public EoL4xActivity() {
        super(R.layout.activity_eol_4x);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before the lookups below, since the layout given to the constructor is only
        // inflated here.
        super.onCreate(savedInstanceState);

        findViewById(R.id.eol_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        TextView messageTextView = findViewById(R.id.eol_message);
        if (messageTextView != null) {
            String initialMessage = messageTextView.getText().toString();
            String appName = getString(R.string.app_name);
            // Replaces every case-sensitive occurrence; a placeholder written in another case
            // stays as is.
            initialMessage = StringsKt.replace(initialMessage, "{app_name}", appName, false);

            String companyName = getString(R.string.company_name);
            initialMessage = StringsKt.replace(initialMessage, "{company_name}", companyName, false);

            // Sets plain text, so any styling spans in the layout's original text are lost.
            messageTextView.setText(initialMessage);
        }
    }
}
