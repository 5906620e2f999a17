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

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.activities.WebViewActivity;

import java.util.Arrays;

import kotlin.text.StringsKt;

public final class TextUtilsKt {

    public static final String formatCount(long count) {
        // Values below 1000, negative ones included, come back as plain digits.
        if (count < 1000L) return "" + count;

        // The exponent is the whole number of thousand steps. E.g. 1500 gives a log ratio of about
        // 1.06, so exp is 1, response is 1.5, and the format is "1.5 k" before the final StringsKt
        // call; 2500000 gives exp 2 and "2.5 M".
        int exp = (int) (Math.log(count) / Math.log(1000d));
        double response = count / Math.pow(1000d, exp);
        if (Math.round(response * 10d) >= 10000L && exp < 6) {
            exp++;
            response = count / Math.pow(1000d, exp);
        }
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;

        String format = String.format("%.1f %c", Arrays.copyOf(new Object[] {response, "kMGTPE".charAt(exp - 1)}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return StringsKt.replace(format, " ", "", false);
    }

    public static final ClickableSpan createLinkSpan(String agreement) {
        Intrinsics.checkNotNullParameter(agreement, "agreement");
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intrinsics.checkNotNullParameter(widget, "widget");
                Intent intent_term_of_use = WebViewActivity.createPageIntent(widget.getContext(), agreement);
                // When createPageIntent returns null, nothing is logged and no activity starts. Both
                // event names carry onboarding as their last argument.
                if (intent_term_of_use != null) {
                    if (Intrinsics.areEqual(agreement, "privacy-policy")) {
                        AppServices.getEcManager().trackFeatureUsed("privacy_policy", null, "onboarding");
                    } else {
                        AppServices.getEcManager().trackFeatureUsed("terms_of_use", null, "onboarding");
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
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        } else if (theme == AppCompatDelegate.MODE_NIGHT_YES) {
            String string2 = context.getString(R.string.dark_mode_theme);
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            return string2;
        } else {
            String string3 = context.getString(R.string.system_default_theme);
            Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
            return string3;
        }
    }

    public static final void setLinkText(TextView textView, String placeHolder) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        Intrinsics.checkNotNullParameter(placeHolder, "placeHolder");
        CharSequence text = textView.getText();

        SpannableStringBuilder text_spanned = new SpannableStringBuilder(text);
        TextUtilsKt.replacePlaceholder(text_spanned, "##", TextUtilsKt.createLinkSpan(placeHolder));
        textView.setText(text_spanned);
        // Without LinkMovementMethod, the TextView would not route taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static final void replacePlaceholder(SpannableStringBuilder spannableStringBuilder, String token, ClickableSpan linkWork) {
        Intrinsics.checkNotNullParameter(spannableStringBuilder, "<this>");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(linkWork, "linkWork");
        String text = spannableStringBuilder.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        // firstIndex is shifted by the token length so that the span starts after the opening
        // marker rather than on it.
        int firstIndex = StringsKt.indexOf(text, token, 0, false) + token.length();
        int lastIndex = StringsKt.indexOf(text, token, firstIndex, false);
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
