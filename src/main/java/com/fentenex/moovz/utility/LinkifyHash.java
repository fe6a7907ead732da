package com.fentenex.moovz.utility;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link Linkify} for texts with hashtags: pattern links without a scheme are hashtags, and a tap on
 * one tells the listener set last which tag it was. Links with a scheme and the mask forms are
 * {@link Linkify}'s own.
 */
public class LinkifyHash {

    private static ILinkifyHashListener sListener;

    public static void setListener(ILinkifyHashListener listener) {
        sListener = listener;
    }

    public static boolean addLinks(TextView text, int mask) {
        return Linkify.addLinks(text, mask);
    }

    public static boolean addLinks(Spannable text, int mask) {
        return Linkify.addLinks(text, mask);
    }

    public static void addLinks(TextView text, Pattern pattern, String scheme) {
        if (scheme != null) {
            Linkify.addLinks(text, pattern, scheme);
            return;
        }
        CharSequence t = text.getText();
        Spannable s = t instanceof Spannable ? (Spannable) t : SpannableString.valueOf(t);
        if (addLinks(s, pattern, null)) {
            if (s != t) {
                text.setText(s);
            }
            if (!(text.getMovementMethod() instanceof LinkMovementMethod) && text.getLinksClickable()) {
                text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static boolean addLinks(Spannable text, Pattern pattern, String scheme) {
        if (scheme != null) {
            return Linkify.addLinks(text, pattern, scheme);
        }
        // Tags linked by an earlier call on the same text are replaced, not stacked.
        for (HashSpan old : text.getSpans(0, text.length(), HashSpan.class)) {
            text.removeSpan(old);
        }
        boolean found = false;
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            text.setSpan(new HashSpan(m.group()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            found = true;
        }
        return found;
    }

    private static class HashSpan extends ClickableSpan {

        private final String hash;

        HashSpan(String hash) {
            this.hash = hash;
        }

        @Override
        public void onClick(View widget) {
            if (sListener != null) {
                sListener.onHashClicked(hash);
            }
        }
    }
}
