/*
 * Text helpers for the UI: compact count formatting, theme names, and turning a ##-delimited run
 * of a TextView's text into a clickable span that opens WebViewActivity. setLinkText builds the
 * span with createLinkSpan, applies it with replacePlaceholder, and then installs
 * LinkMovementMethod so that taps reach the span.
 */
package app.features;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import bm.Intrinsics;
import bm.StringCompanionObject;

import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.activities.WebViewActivity;

import java.util.Arrays;

import km.StringsKt;

public final class TextUtilsKt {

    public static final String formatCount(long count) {
        // Values below 1000, negative ones included, come back as plain digits.
        if (count < 1000L) return "" + count;

        // The exponent is the whole number of thousand steps. E.g. 1500 gives a log ratio of about
        // 1.06, so exp is 1, response is 1.5, and the format is "1.5 k" before the final StringsKt
        // call; 2500000 gives exp 2 and "2.5 M".
        int exp = (int) (Math.log(count) / Math.log(1000d));
        double response = count / Math.pow(1000d, exp);
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;

        String format = String.format("%.1f %c", Arrays.copyOf(new Object[] {response, "kMGTPE".charAt(exp - 1)}, 2));
        Intrinsics.d(format, "format(...)");
        return StringsKt.Q(format, " ", "", false, 4, null);
    }

    public static final ClickableSpan createLinkSpan(String agreement) {
        Intrinsics.e(agreement, "agreement");
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intrinsics.e(widget, "widget");
                Intent intent_term_of_use = WebViewActivity.buildIntent(widget.getContext(), agreement);
                // When buildIntent returns null, nothing is logged and no activity starts. Both
                // event names carry onboarding as their last argument.
                if (intent_term_of_use != null) {
                    if (Intrinsics.a(agreement, "privacy-policy")) {
                        AppServices.getEventTracker().logEvent("privacy_policy", null, "onboarding");
                    } else {
                        AppServices.getEventTracker().logEvent("terms_of_use", null, "onboarding");
                    }
                    widget.getContext().startActivity(intent_term_of_use);
                }
            }
        };
    }

    public static final String getThemeName(Context context, int theme) {
        // A null context yields an empty string. Any mode other than MODE_NIGHT_NO or
        // MODE_NIGHT_YES, such as MODE_NIGHT_FOLLOW_SYSTEM, maps to the system-default label.
        if (context == null) {
            return "";
        } else if (theme == AppCompatDelegate.MODE_NIGHT_NO) {
            String string = context.getString(R.string.light_mode_theme);
            Intrinsics.d(string, "getString(...)");
            return string;
        } else if (theme == AppCompatDelegate.MODE_NIGHT_YES) {
            String string2 = context.getString(R.string.dark_mode_theme);
            Intrinsics.d(string2, "getString(...)");
            return string2;
        } else {
            String string3 = context.getString(R.string.system_default_theme);
            Intrinsics.d(string3, "getString(...)");
            return string3;
        }
    }

    public static final void setLinkText(TextView textView, String placeHolder) {
        Intrinsics.e(textView, "textView");
        Intrinsics.e(placeHolder, "placeHolder");
        CharSequence text = textView.getText();

        SpannableStringBuilder text_spanned = new SpannableStringBuilder(text);
        TextUtilsKt.replacePlaceholder(text_spanned, "##", TextUtilsKt.createLinkSpan(placeHolder));
        textView.setText(text_spanned);
        // Without LinkMovementMethod, the TextView would not route taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static final void replacePlaceholder(SpannableStringBuilder spannableStringBuilder, String token, ClickableSpan linkWork) {
        Intrinsics.e(spannableStringBuilder, "<this>");
        Intrinsics.e(token, "token");
        Intrinsics.e(linkWork, "linkWork");
        String text = spannableStringBuilder.toString();
        Intrinsics.d(text, "toString(...)");
        // firstIndex is shifted by the token length so that the span starts after the opening
        // marker rather than on it.
        int firstIndex = StringsKt.m0(text, token, 0, false, 6, null) + token.length();
        int lastIndex = StringsKt.m0(text, token, firstIndex, false, 4, null);
        if (firstIndex > -1 && lastIndex > -1) {
            spannableStringBuilder.setSpan(linkWork, firstIndex, lastIndex, 33);
            // The closing marker is deleted before the opening one so that the first deletion does
            // not shift firstIndex. E.g. in "a ##b## c" with indices 4 and 5, the span covers b,
            // deleting 5 to 7 gives "a ##b c", and deleting 2 to 4 gives "a b c".
            spannableStringBuilder.delete(lastIndex, token.length() + lastIndex);
            spannableStringBuilder.delete(firstIndex - token.length(), firstIndex);
        }
    }
}
