/*
 * Shows a web page in an AlertDialog, starting at the static initialUrl, and keeps a static stack
 * of visited URLs so the back key can step backwards. The WebViewClient pushes each newly
 * navigated URL and records it as currentUrl, and onKey pops that stack. initialUrl has to hold a
 * URL before onCreateDialog runs, because that method loads it at once and pushes it as the first
 * history entry.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.List;

public class LyricsDialog extends DialogFragment implements View.OnKeyListener {
    public Context context;
    /**
     * Read by onCreateDialog as the first page to load and as the bottom history entry.
     */
    public static String initialUrl;
    /**
     * Stack of visited URLs with the oldest first, shared by all instances because it is static.
     */
    public static List<String> history = new ArrayList<>();
    public static String currentUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reset before the first page is pushed, so entries from an earlier dialog never become
        // back steps here.
        history = new ArrayList<>();

        WebView webView = new WebView(context.getApplicationContext());
        int paddingPx = 16;
        webView.setPadding(0, paddingPx, 0, 0);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Skipping a repeat of currentUrl keeps reloads of the same page from adding
                // duplicate back steps.
                if (!url.equals(currentUrl)) {
                    history.add(url);
                }
                currentUrl = url;
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(initialUrl);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        // Key events reach onKey only while the WebView has focus, which is why focus is requested
        // above.
        webView.setOnKeyListener(this);
        history.add(initialUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(webView)
                .setTitle(App.instance.getString(R.string.lyrics_capital))
                .setCancelable(true)
                .setPositiveButton(App.instance.getString(R.string.close_capital), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                WebView webView = (WebView) v;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Go back through the visited pages, finishing the activity on the first one
                        if (history.size() == 1) {
                            currentUrl = history.get(0);
                            Activity c = (Activity) context;
                            c.finish();
                            return true;
                        } else {
                            if (history.size() == 2) {
                                history.remove(1);
                                String url = history.get(0);
                                webView.loadUrl(url);
                                currentUrl = url;
                                return true;
                            } else if (history.size() > 2) {
                                history.remove(history.size() - 1);
                                String url = history.get(history.size() - 1);
                                webView.loadUrl(url);
                                currentUrl = url;
                                return true;
                            }
                        }
                        // Reached only when history is empty; the back key is still consumed.
                        return true;
                }
        }
        // Key-up events and all other keys are not consumed, so the WebView receives them.
        return false;
    }
}
