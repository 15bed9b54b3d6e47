// Stand-in for com.github.danylovolokh:hashtag-helper (HashTagHelper), a plain replacement because the real library cannot be had here.
package com.volokh.danylo.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Colours every #word of a TextView (letters, digits, '_' and the additional characters) and
 * hands a tap on it, without the '#', to the listener. The colouring follows text changes.
 */
public final class HashTagHelper {

    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    public static final class Creator {

        private Creator() {
        }

        public static HashTagHelper create(int color, OnHashTagClickListener listener, char... additionalHashTagChars) {
            return new HashTagHelper(color, listener, additionalHashTagChars);
        }
    }

    private final int color;
    private final OnHashTagClickListener listener;
    private final char[] additionalHashTagChars;

    private TextView textView;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            colourTags(s);
        }
    };

    private HashTagHelper(int color, OnHashTagClickListener listener, char[] additionalHashTagChars) {
        this.color = color;
        this.listener = listener;
        this.additionalHashTagChars = additionalHashTagChars == null ? new char[0] : additionalHashTagChars;
    }

    public void handle(TextView textView) {
        if (this.textView != null)
            this.textView.removeTextChangedListener(textWatcher);
        this.textView = textView;
        // a spannable buffer keeps the spans set below
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.addTextChangedListener(textWatcher);
        colourTags((Spannable) textView.getText());
    }

    private boolean isTagChar(char c) {
        if (Character.isLetterOrDigit(c) || c == '_')
            return true;
        for (char extra : additionalHashTagChars) {
            if (c == extra)
                return true;
        }
        return false;
    }

    private void colourTags(Spannable text) {
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class))
            text.removeSpan(span);

        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '#') {
                int end = i + 1;
                while (end < text.length() && isTagChar(text.charAt(end)))
                    end++;
                if (end > i + 1)
                    text.setSpan(new TagSpan(text.subSequence(i + 1, end).toString()), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end;
            } else {
                i++;
            }
        }
    }

    private class TagSpan extends ClickableSpan {
        private final String tag;

        TagSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null)
                listener.onHashTagClicked(tag);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
        }
    }
}
