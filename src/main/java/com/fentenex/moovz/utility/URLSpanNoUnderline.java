package com.fentenex.moovz.utility;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A {@link URLSpan} that opens its link like any other but is drawn without an underline.
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
