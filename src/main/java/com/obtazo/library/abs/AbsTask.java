/*
 * Runs a server call on a new thread for each start and reports its outcome to listeners. start
 * makes the new MyThread the current run and marks the old one cancelled, and run reports only
 * while its thread is still current, so just the latest run is heard. A run first tries the kept
 * reply when needOnlyLast is set, otherwise it calls doInBackground. It then sorts the outcome
 * into success, a failure flagged through failed(), or a thrown error. onFailed may schedule a
 * retry, fall back to the kept reply, or toast, before reporting the failure. Kept replies live in
 * SharedPreferences, keyed by the task's class name.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server call run on a worker thread. Each start() runs doInBackground on a new thread; its
 * result goes to the listeners: those added with addListener on the main thread, those added with
 * addListenerWithOutPost on the worker thread.
 */
public abstract class AbsTask<T> {
    /**
     * One preference file is shared by all tasks. lastKey makes the entry per class, so two
     * instances of one class share a kept reply.
     */
    private static final String LAST_PREFS = "abs_task_last";
    /** Network failures of a task with needRestart are retried this often before they count. */
    private static final int MAX_RESTART = 3;
    /**
     * Milliseconds between a network failure and its retry. With MAX_RESTART at 3, one start can
     * make up to four attempts with about 9 s of waiting between them.
     */
    private static final long RESTART_DELAY = 3000;

    /**
     * Held weakly, so getContext can return null once the context is collected, and run then
     * treats the run as cancelled.
     */
    private final WeakReference<Context> context;
    protected AbsRequest request;
    protected HashMap<String, String> headers;
    protected HttpManger.MethodType method_type = HttpManger.MethodType.post;
    /** Send the request as a multipart body (files). */
    protected boolean needUploadFile;
    /** Keep the last good reply; it stands in for the server when a run fails. */
    protected boolean needLast;
    /** Answer from the kept reply alone when there is one. */
    public boolean needOnlyLast;
    /** Toast the failure message. */
    public boolean needToast;
    /** Run again, a few times, after a network failure. */
    public boolean needRestart;
    protected int progressDialogType;

    /**
     * Copy-on-write lists let listeners be added while a delivery iterates them, whether from the
     * worker or the main thread.
     */
    private final List<OnTaskCompleteListener<T>> listeners = new CopyOnWriteArrayList<OnTaskCompleteListener<T>>();
    private final List<OnTaskCompleteListener<T>> directListeners = new CopyOnWriteArrayList<OnTaskCompleteListener<T>>();
    /**
     * Written under the lock in start and clearCurrent but read without it in run, cancel, failed
     * and the retry runnable, hence volatile.
     */
    private volatile MyThread<T> current;

    public AbsTask(Context context, AbsRequest request, OnTaskCompleteListener<T> listener) {
        this.context = new WeakReference<Context>(context);
        this.request = request;
        if (listener != null) {
            addListener(listener);
        }
        // init runs inside this constructor, before a subclass's own field initializers and
        // constructor body.
        init();
    }

    /**
     * Subclasses set their flags here.
     */
    protected void init() {
    }

    protected abstract String getApiMethodName();

    protected String getRequesturl() {
        return "";
    }

    protected abstract T doInBackground(MyThread<T> myThread) throws Throwable;

    protected abstract T praseJson(JSONObject json) throws Throwable;

    public Context getContext() {
        return context.get();
    }

    protected boolean isActivityFinishing(Context context) {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    public void addListener(OnTaskCompleteListener<T> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * The listener is called on the worker thread.
     */
    public void addListenerWithOutPost(OnTaskCompleteListener<T> listener) {
        if (listener != null) {
            directListeners.add(listener);
        }
    }

    public void start() {
        start(false);
    }

    /**
     * A run still in flight is superseded: its outcome is dropped.
     */
    public void start(boolean isLoadMore) {
        start(isLoadMore, 0);
    }

    /**
     * Synchronized so that two concurrent starts cannot both end up treated as current. Example:
     * run A is in flight when start is called; A is marked cancelled, B becomes current, and A's
     * result is dropped in run.
     */
    private synchronized void start(boolean isLoadMore, int restarts) {
        MyThread<T> thread = new MyThread<T>(this, isLoadMore, restarts);
        MyThread<T> old = current;
        current = thread;
        if (old != null) {
            old.isCancelled = true;
        }
        thread.start();
    }

    private synchronized void clearCurrent(MyThread<T> thread) {
        // The check keeps a finishing old run from clearing a newer one.
        if (current == thread) {
            current = null;
        }
    }

    public void cancel() {
        MyThread<T> thread = current;
        current = null;
        // Listeners hear onTaskCancel only if a run was in flight; otherwise cancel does nothing.
        if (thread != null) {
            thread.isCancelled = true;
            HttpManger.cancel(hashCode());
            deliver(new Delivery<T>() {
                @Override
                public void to(OnTaskCompleteListener<T> l) {
                    l.onTaskCancel();
                }
            });
        }
    }

    /**
     * Marks the current run as failed; called from doInBackground.
     */
    protected void failed(String msg, int code) {
        // From the worker thread this marks that thread's run; from any other thread it marks the
        // current run, and with no run it does nothing. run reads the flag only after
        // doInBackground returns, so the run turns into a failure even if it produced a result.
        MyThread<T> thread = Thread.currentThread() instanceof MyThread ? (MyThread<T>) Thread.currentThread() : current;
        if (thread != null) {
            thread.failed = true;
            thread.failMsg = msg;
            thread.failCode = code;
        }
    }

    private String lastKey() {
        return getClass().getName();
    }

    private SharedPreferences lastPrefs() {
        return AbsApplication.getInstance().getSharedPreferences(LAST_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the raw reply of a good run.
     */
    protected void saveLast(String json) {
        lastPrefs().edit().putString(lastKey(), json).apply();
    }

    /**
     * Kept text that no longer parses is printed and treated as no kept reply.
     */
    private T parseLast() {
        String last = lastPrefs().getString(lastKey(), null);
        if (last != null) {
            try {
                return praseJson(new JSONObject(last));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void run(MyThread<T> thread) {
        T result = null;
        Throwable error = null;
        try {
            // Load-more runs never use the kept reply, and a null from it falls through to the
            // server call.
            result = needOnlyLast && !thread.isLoadMore ? parseLast() : null;
            if (result == null) {
                result = doInBackground(thread);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            error = e;
        }
        // Superseded or cancelled runs end silently and leave current alone, because it belongs to
        // another run or was already cleared by cancel.
        if (thread != current || thread.isCancelled) {
            return;
        }
        Context context = getContext();
        // This applies only when nothing came back and nothing was thrown.
        if (result == null && error == null && (context == null || isActivityFinishing(context))) {
            // a run whose activity is gone counts as cancelled: no listener hears of it
            clearCurrent(thread);
            return;
        }
        if (error != null) {
            // JSONException and any RuntimeException count as parse errors, reported with their
            // message and code -1. Any other Throwable, such as an I/O error, gets a fixed message
            // and code 0 and is the only kind eligible for a retry.
            boolean parse = error instanceof JSONException || error instanceof RuntimeException;
            onFailed(thread, parse ? String.valueOf(error.getMessage()) : "网络异常", parse ? -1 : 0, !parse);
        } else if (thread.failed) {
            onFailed(thread, thread.failMsg, thread.failCode, false);
        } else {
            // current is cleared before delivery, so a start made from a listener on the worker
            // thread is not undone by this run.
            clearCurrent(thread);
            final T r = result;
            final boolean loadMore = thread.isLoadMore;
            deliver(new Delivery<T>() {
                @Override
                public void to(OnTaskCompleteListener<T> l) {
                    if (loadMore) {
                        l.onTaskLoadMoreComplete(r);
                    } else {
                        l.onTaskComplete(r);
                    }
                }
            });
        }
    }

    /**
     * Retries count from 0 on the first run up to 3, and current stays this thread during the
     * delay. After 3000 ms on the main thread, the retry starts only if no newer start or cancel
     * replaced this run.
     */
    private void onFailed(final MyThread<T> thread, final String msg, final int code, boolean network) {
        if (needRestart && network && thread.restarts < MAX_RESTART) {
            MainHandlerUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (current == thread) {
                        start(thread.isLoadMore, thread.restarts + 1);
                    }
                }
            }, RESTART_DELAY);
            return;
        }
        clearCurrent(thread);
        // When a kept reply exists, a failed normal run is reported as a success with it: no toast
        // and no onTaskFailed.
        if (needLast && !thread.isLoadMore) {
            final T last = parseLast();
            if (last != null) {
                deliver(new Delivery<T>() {
                    @Override
                    public void to(OnTaskCompleteListener<T> l) {
                        l.onTaskComplete(last);
                    }
                });
                return;
            }
        }
        if (needToast) {
            ToastUtil.showErrorToast(msg);
        }
        deliver(new Delivery<T>() {
            @Override
            public void to(OnTaskCompleteListener<T> l) {
                l.onTaskFailed(msg, code);
            }
        });
    }

    private interface Delivery<T> {
        void to(OnTaskCompleteListener<T> l);
    }

    /**
     * Direct listeners are called at once on the calling thread, either the worker or whoever
     * called cancel. Main-thread listeners share one posted runnable, which reads the list when it
     * runs, so a listener added before then also hears the outcome.
     */
    private void deliver(final Delivery<T> d) {
        for (OnTaskCompleteListener<T> l : directListeners) {
            d.to(l);
        }
        if (!listeners.isEmpty()) {
            MainHandlerUtil.post(new Runnable() {
                @Override
                public void run() {
                    for (OnTaskCompleteListener<T> l : listeners) {
                        d.to(l);
                    }
                }
            });
        }
    }

    /**
     * One run of a task.
     */
    public static class MyThread<T> extends Thread {
        /**
         * Set from other threads by start and cancel, and read by this run.
         */
        public volatile boolean isCancelled;
        public boolean isLoadMore;
        private final AbsTask<T> task;
        /**
         * Number of retries that led to this run; 0 for a run begun by a public start.
         */
        private final int restarts;
        /**
         * These fields are written by failed() and read by run once doInBackground returns.
         */
        private boolean failed;
        private String failMsg;
        private int failCode;

        MyThread(AbsTask<T> task, boolean isLoadMore, int restarts) {
            this.task = task;
            this.isLoadMore = isLoadMore;
            this.restarts = restarts;
        }

        @Override
        public void run() {
            task.run(this);
        }
    }
}
