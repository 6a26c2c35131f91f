/*
 * TokenCompleteTextView of strings: each token is shown as an inflated tag_token TextView, and
 * typed text becomes a token with its commas removed.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtevio.kwiltkit.R;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Tokenized tag input view.
 * Responsible for transforming user input into tags UI.
 */
public class TagTextView extends TokenCompleteTextView<String> {

    public TagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(String tag) {
        // Inflated against the parent to get layout params but not attached; the token library
        // places the returned view.
        TextView view = (TextView) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.tag_token, (ViewGroup) getParent(), false);
        view.setText(tag);
        return view;
    }

    @Override
    protected String defaultObject(String completionText) {
        // Removes every comma, so "beach," becomes "beach" and "a,b" becomes "ab".
        return completionText.replace(",", "");
    }
}
