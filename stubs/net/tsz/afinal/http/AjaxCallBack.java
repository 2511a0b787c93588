// Stand-in for afinal's HTTP callback (net.tsz.afinal), which is not served: the hooks FinalHttp calls on the main thread.
package net.tsz.afinal.http;

/**
 * Every hook does nothing by default, so callers override only what they need. T is the body
 * type; FinalHttp hands on the body as a String.
 */
public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    /** count is the body's length (-1 when unknown), current the bytes read so far. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, String strMsg) {
    }
}
