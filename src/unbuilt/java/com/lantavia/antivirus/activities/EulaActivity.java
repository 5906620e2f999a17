/*
 * Presents the first-run terms screen: the terms_usage text with two ##-delimited phrases turned
 * into links, plus accept and refuse buttons. A link tap opens AcceptEulaActivity or
 * AcceptPrivacyPolicyActivity with the matching "file" extra. Either button closes the screen and
 * returns its choice to the caller as the activity result.
 */
package com.lantavia.antivirus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantavia.antivirus.R;
import com.lantavia.antivirus.i_2;
import com.google.firebase.perf.metrics.AppStartTrace;

public class EulaActivity extends BaseActivity implements View.OnClickListener {

    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.lantavia.antivirus.activities.EulaActivity");
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        getWindow().setBackgroundDrawableResource(17170445);
        setContentView(R.layout.eula_first);
        ((Button) findViewById(R.id.btn_acceptEula)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_refuseEula)).setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.terms_text);
        String text = getString(R.string.terms_usage);
        // Marker offsets, traced for "Read ##terms## and ##policy##.": start1 is 7, end1 is 12,
        // start2 is 21 and end2 is 27. Each pair brackets a phrase without its markers.
        int elen = "##".length();
        int start1 = text.indexOf("##") + elen;
        int end1 = text.indexOf("##", start1);
        int start2 = text.indexOf("##", end1 + elen) + elen;
        int end2 = text.indexOf("##", start2);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Spans are set while the markers are still in the text, so the offsets computed above
        // still line up with it.
        if (start1 > -1 && end1 > -1) {
            //noinspection ResourceType
            ssb.setSpan(new ClickableSpan() {
                public void onClick(View widget) {
                    Intent i = new Intent(EulaActivity.this, AcceptEulaActivity.class);
                    i.putExtra("file", "eula");
                    startActivity(i);
                }
            }, start1, end1, 33);
        }
        if (start2 > -1 && end2 > -1) {
            //noinspection ResourceType
            ssb.setSpan(new ClickableSpan() {
                public void onClick(View widget) {
                    Intent i = new Intent(EulaActivity.this, AcceptPrivacyPolicyActivity.class);
                    i.putExtra("file", "privacy-policy");
                    startActivity(i);
                }
            }, start2, end2, 33);
        }
        // Markers are removed from last to first, so each deletion leaves the earlier offsets
        // valid. The builder shifts the spans along, and in the example the links end up over
        // "terms" and "policy".
        ssb.delete(end2, end2 + elen);
        ssb.delete(start2 - elen, start2);
        ssb.delete(end1, end1 + elen);
        ssb.delete(start1 - elen, start1);
        tv.setText(ssb);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.lantavia.antivirus.activities.EulaActivity");
        super.onStart();
    }

    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.lantavia.antivirus.activities.EulaActivity");
        super.onResume();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_acceptEula:
                // Only acceptance calls i_2.a().d and o.a; refusal just finishes with a different
                // result code.
                i_2.a().d(true);
                o.a(true);
                setResult(-1);
                finish();
                return;
            case R.id.btn_refuseEula:
                setResult(0);
                finish();
                return;
            default:
                return;
        }
    }
}
