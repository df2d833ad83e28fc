/*
 * Shows the result of running code, either as HTML in a `WebView` or as plain text. Which one is
 * fixed at creation: a code-editor mode setting of 2 for the current language selects the web
 * view. `setCode` stores the output string and shows it right away if a view exists. The stored
 * string is shown again whenever the view is recreated.
 */
package com.zenradex.app.fragments.playground;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenradex.app.R;

public class CodeOutputFragment extends CodeFragment {

    private WebView webView;
    private TextView textView;
    private boolean isWeb;
    /**
     * Holds the latest output so it survives view recreation. It is never null.
     */
    private String output = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any mode value other than 2 shows plain text.
        isWeb = getApp().getSettings().getCodeEditorMode(getCodeManager().getLanguage()) == 2;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_code_output, container, false);
        webView = (WebView) view.findViewById(R.id.code_output_web);
        textView = (TextView) view.findViewById(R.id.code_output_text);
        // JavaScript is enabled so that scripts in the HTML output run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(isWeb ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.code_output_scroll).setVisibility(isWeb ? View.GONE : View.VISIBLE);
        // Shows output that arrived through `setCode` before the view existed.
        showOutput();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroyed here because the web view is discarded with the view.
        webView.destroy();
        webView = null;
        textView = null;
    }

    @Override
    public void setCode(String code) {
        // Null output is stored as an empty string.
        output = code == null ? "" : code;
        showOutput();
    }

    private void showOutput() {
        if (isWeb) {
            if (webView != null)
                webView.loadDataWithBaseURL(null, output, "text/html", "UTF-8", null);
        } else if (textView != null) {
            textView.setText(output);
        }
    }
}
