// Stand-in for afinal's FinalHttp (net.tsz.afinal), which is not served: a GET handed on to OkHttp, its result delivered on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FinalHttp {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Calls onStart, then onLoading and onSuccess with the body as a String for a 2xx answer, or
     * onFailure with the error and its message (for another status, "HTTP " and the code).
     */
    public void get(String url, final AjaxCallBack<String> target) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onStart();
            }
        });
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (final IllegalArgumentException e) {
            deliverFailure(target, e);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(target, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final byte[] bytes;
                final Charset charset;
                final int code = response.code();
                try {
                    MediaType type = response.body().contentType();
                    charset = type != null ? type.charset(UTF_8) : UTF_8;
                    bytes = response.body().bytes();
                } catch (IOException e) {
                    deliverFailure(target, e);
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    deliverFailure(target, new IOException("HTTP " + code));
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onLoading fires once, after the whole body has been read, with count and
                        // current both equal to its length; afinal's own handler reports progress
                        // in steps while it reads.
                        target.onLoading(bytes.length, bytes.length);
                        target.onSuccess(new String(bytes, charset));
                    }
                });
            }
        });
    }

    private void deliverFailure(final AjaxCallBack<String> target, final Throwable t) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onFailure(t, t.getMessage());
            }
        });
    }
}
