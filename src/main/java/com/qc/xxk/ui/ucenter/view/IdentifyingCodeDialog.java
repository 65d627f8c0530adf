/*
 * Builder that creates the captcha dialog, fetches the image on a background thread, and passes
 * the typed text plus the cookies from the latest fetch to the apply callback. create must be
 * called first, because it assigns the views that setImageUrl and setHintText use and then starts
 * the first fetch. A tap on the image runs the caller's listener, which can call setImageUrl again
 * with a new link.
 */
package com.qc.xxk.ui.ucenter.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qc.xxk.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The image captcha dialog: it loads the image from its link over HTTP and keeps the cookies that
 * came with it, which tie the typed text to that image.
 */
public class IdentifyingCodeDialog {

    public interface OnApplyBtnCilck {
        void onClick(String code, View view, Map<String, String> cookieMap);
    }

    public static class Builder {
        private final Context context;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private String imageUrl;
        private View.OnClickListener onGetImgClickListener;
        private OnApplyBtnCilck onApplyBtnCilck;
        /**
         * Replaced as a whole, on the main thread, after each fetch; the apply button hands over
         * whichever map is current when it is tapped.
         */
        private Map<String, String> cookieMap = new HashMap<>();
        private Dialog dialog;
        private ImageView ivCode;
        private TextView tvHint;

        public Builder(Context context, String imageUrl) {
            this.context = context;
            this.imageUrl = imageUrl;
        }

        public Builder setOnGetImgClickListener(View.OnClickListener listener) {
            onGetImgClickListener = listener;
            return this;
        }

        public Builder setOnClickListener(OnApplyBtnCilck listener) {
            onApplyBtnCilck = listener;
            return this;
        }

        public Dialog create() {
            dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_identifying_code);
            ivCode = dialog.findViewById(R.id.iv_code);
            tvHint = dialog.findViewById(R.id.tv_hint);
            final EditText etCode = dialog.findViewById(R.id.et_code);
            ivCode.setOnClickListener(onGetImgClickListener);
            dialog.findViewById(R.id.tv_apply).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setOnClickListener must have been called before this tap, since the callback
                    // is invoked directly. It receives the trimmed text and the current cookie
                    // map.
                    onApplyBtnCilck.onClick(etCode.getText().toString().trim(), v, cookieMap);
                }
            });
            // The first fetch starts only once ivCode exists, because its result is posted back
            // into that view.
            setImageUrl(imageUrl);
            return dialog;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public void setHintText(String hint) {
            tvHint.setText(hint);
        }

        /** Loads the image at url and, with it, the cookies that the next request sends. */
        public void setImageUrl(final String url) {
            imageUrl = url;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Map<String, String> cookies = new HashMap<>();
                    Bitmap image = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Header index 0 is the status line, whose key is null, so the scan starts
                        // at 1 and stops at the first missing key.
                        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                            if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
                                // Keeps only the part before the first semicolon and splits it at
                                // the first equals sign. For example, SID=a=b; Path=/ gives SID
                                // and a=b, a header with no = gives an empty value, and a repeated
                                // name keeps the last value.
                                String[] pair = connection.getHeaderField(i).split(";")[0].split("=", 2);
                                cookies.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
                            }
                        }
                        try (InputStream in = connection.getInputStream()) {
                            image = BitmapFactory.decodeStream(in);
                        }
                    } catch (Exception e) {
                        // no image: the user taps it to fetch another
                    }
                    // A failed fetch leaves image null, so the view is cleared. cookieMap then
                    // gets whatever cookies were read before the failure.
                    final Bitmap loaded = image;
                    // The views and cookieMap are changed only on the main thread, so this write
                    // and the apply click that reads cookieMap never run at the same time.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cookieMap = cookies;
                            ivCode.setImageBitmap(loaded);
                        }
                    });
                }
            }).start();
        }
    }
}
