package rs.paragraf.android.paragraflex.rest;

import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.rest.util.IcsFixProxyStack;
import rs.paragraf.android.paragraflex.rest.util.JBKeepAliveStack;

/**
 * Volley request queue manager
 */
public enum VolleyRequestManager {

    /**
     * Enum singleton, so the whole process shares one manager and, normally, one queue.
     */
    INSTANCE;

    private RequestQueue mRequestQueue;

    /**
     * <div class="fixed">
     * Gets the default request queue to be used. Creates one if none
     * exists before returning the created RequestQueue.
     * </div>
     * 
     * <b>IMPORTANT</b>: Do not call from your UI thread! (Calling this the
     * first time starts a new background thread). 
     * 
     * @param stack a custom HttpStack to use.
     * @return The default RequestQueue set up for the application
     */
    public synchronized RequestQueue getRequestQueue(HttpStack stack) {
        // With no stack, the queue is created on first use and then reused. The stack is chosen by
        // API level.
        if (stack == null) {
            if (mRequestQueue == null) {
                // API levels 14-16 use the proxy-fixing stack
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    mRequestQueue = Volley.newRequestQueue(Lex.getContext(), new IcsFixProxyStack());
                } else {
                    // API level 17, and levels below 14, get Volley's default stack.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        mRequestQueue = Volley.newRequestQueue(Lex.getContext(), new JBKeepAliveStack());
                    } else {
                        mRequestQueue = Volley.newRequestQueue(Lex.getContext());
                    }
                }
            }
        } else {
            // A non-null stack always builds a new queue and replaces the shared one. The old queue
            // is stopped first, so its threads end; requests still in it are not delivered.
            if (mRequestQueue != null) {
                mRequestQueue.stop();
            }
            mRequestQueue = Volley.newRequestQueue(Lex.getContext(), stack);
        }
        return mRequestQueue;
    }
    
    public <T> void addToRequestQueue(final Request<T> req, final String tag) {
        // A null or empty tag falls back to the package name, so such requests are also cancelled
        // by cancelPendingRequests().
        req.setTag(TextUtils.isEmpty(tag) ? Lex.getContext().getPackageName() : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue(null).add(req);
    }
    
    /**
     * Adds a Request to the {@link RequestQueue}. The request is tagged with the
     * package name as tag string.
     * 
     * @see #getRequestQueue(HttpStack)
     * 
     * @param req
     *            Request to be queued.
     */
    public <T> void addToRequestQueue(final Request<T> req) {
        // The handlers queue through this overload, so all their requests carry the package-name
        // tag.
        req.setTag(Lex.getContext().getPackageName());
        getRequestQueue(null).add(req);
    }
    
    public <T> void addToRequestQueue(final Request<T> req, final String tag, HttpStack stack) {
        req.setTag(TextUtils.isEmpty(tag) ? Lex.getContext().getPackageName() : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue(stack).add(req);
    }

    /**
     * Adds a Request to the {@link RequestQueue}. The request is tagged with the
     * package name as tag string.
     * 
     * @see #getRequestQueue(HttpStack)
     * 
     * @param req
     *            Request to be queued.
     * @param stack a custom HttpStack to use.
     */
    public <T> void addToRequestQueue(final Request<T> req, HttpStack stack) {
        req.setTag(Lex.getContext().getPackageName());
        getRequestQueue(stack).add(req);
    }

    /**
     * Cancels all pending requests by the specified TAG, it is important
     * to specify a TAG so that the pending/ongoing requests can be cancelled.
     * <p><b>IMPORTANT</b>: Only requests added by {@link #addToRequestQueue(Request, String)}
     * </p> will get cancelled. When canceling requests all request is also stopped from being retried again.
     * 
     * @param tag
     */
    public void cancelPendingRequests(final Object tag) {
        // Does nothing until a first request has created the queue.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
    
    /**
     * <p>Cancels ALL pending requests which is added by the default TAG. It is important
     * to use the default TAG(package name) for the requests so that they can be cancelled here.
     * The recommended way to use a TAG would be, it to specify the current activity context in it,
     * and then cancel the requests related to that activty here.
     * </p>
     * <p><b>IMPORTANT</b>: Only requests added by {@link #addToRequestQueue(Request, String)}/
     * {@link #addToRequestQueue(Request)} will get cancelled. When canceling requests all request is 
     * also stopped from being retried again.
     * </p>
     */
    public void cancelPendingRequests() {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(Lex.getContext().getPackageName());
        }
    }
}
