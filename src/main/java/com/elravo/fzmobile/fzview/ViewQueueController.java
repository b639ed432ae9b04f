/*
 * Shows queued notification pages one at a time in the notification web view, using a worker
 * thread that the constructor starts. URIs and HTML strings are offered to an unbounded queue. The
 * worker takes each item, waits for a permit, posts the load to the view, and then blocks on lock
 * until wakeWorker sets done. The permits gate the whole queue, and none exist until
 * setProceedEnabled(true). When the queue is empty after a page, a blank-page task clears and
 * pauses the view.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.LoadUrlCallback;
import com.elravo.fzmobile.webview.WebViewListener;

class ViewQueueController extends BaseFzViewController implements WebViewListener {

    public static final String NOTIFICATIONS_WELCOME_PATH = "/notifications/welcome";
    /**
     * Uri prefix for data urls.
     */
    public static final String DATA_URL_PREFIX = "data://";
    volatile boolean running = true;
    /**
     * Starts at zero, so the worker blocks at acquire until proceeding is enabled.
     */
    final Semaphore permits = new Semaphore(0);
    final Object lock = new Object();
    /**
     * Set when the shown page is done, guarded by lock; the worker clears it before showing the next.
     */
    boolean done;
    private Runnable worker;
    /**
     * Holds URI items, which are loaded by address, and String items, which are loaded as HTML.
     */
    LinkedBlockingQueue queue; 
    private final Thread thread;
    /**
     * Read from other threads through isAllowed. setAllowed keeps it in step with the permit
     * count.
     */
    private volatile boolean allowed = false;

    public ViewQueueController(FzView fzView) {
        super(fzView);
        this.worker = new QueueWorker( this);
        this.queue = new LinkedBlockingQueue<Object>();
        this.thread = new Thread(worker);
        thread.start();
    }
    
    public void enqueueUri(URI url) {
        // offer on this unbounded LinkedBlockingQueue fails only at Integer.MAX_VALUE queued
        // items, so in practice every page is kept.
        queue.offer(url);
    }
    
    public void enqueueHtml(String html) {
        queue.offer(html);
    }
    
    /**
     * Queues notification html, shown in turn.
     */
    void displayNotificationData(String html) {
        enqueueHtml(html);
    }

    void loadNotification(URI uri) {
        enqueueUri(uri);
    }

    /**
     * The shown page is done: the worker goes on to the next one.
     */
    void showNextNotification() {
        wakeWorker();
    }

    boolean isAllowed() {
        return allowed;
    }

    void setAllowed(boolean allowed) {
        this.allowed = allowed;
        setProceedEnabled(allowed);
    }

    public boolean tryAcquirePermit() {
        // Takes one permit without blocking. It returns false while proceeding is disabled. Once
        // proceeding is enabled it returns true for practically any number of calls.
        return permits.tryAcquire();
    }

    @Override
    public boolean shouldIntercept() {
        return false;
    }
    
    @Override
    public void onPageStarted(FzWebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(FzWebView webView, String url) {
    }

    @Override
    public void onProgressChanged(FzWebView webView, String url, int progress) {
        getFzView().postRunnable(new ProgressChangedTask( this));
    }

    public void setProceedEnabled(boolean enabled) {
        if (enabled) {
            // Draining first keeps the count at exactly Integer.MAX_VALUE. For example, 3 leftover
            // permits plus Integer.MAX_VALUE would overflow the count, and Semaphore rejects that
            // with an Error. Disabling drains to zero, so the worker's next acquire blocks. A page
            // already past acquire still finishes.
            permits.drainPermits();
            permits.release(Integer.MAX_VALUE);
        } else {
            permits.drainPermits();
        }
    }
    
    void stop() {
        running = false;
        // running is cleared before the interrupt. The interrupt ends a blocked take or acquire
        // with InterruptedException, and the worker returns only because it then reads running as
        // false.
        thread.interrupt();
    }

    final void postBlankIfIdle() throws InterruptedException {
        // This runs after a page is done. If another item is already waiting, the next page will
        // replace this one, so the view is not blanked.
        if (queue.size() == 0) {
            getFzView().postRunnable(new BlankPageTask( this));
        }
    }
    
    void loadUri(URI uri, LoadUrlCallback callback) {
        getFzView().postRunnable(new LoadUrlTask( this, uri, callback));
    }
    
    final void postShowView() throws InterruptedException {
        getFzView().postRunnable(new ShowViewTask( this));
    }

    @Override
    protected FzWebView getWebView() {
        // Every task this controller posts works on the notification web view, not on the main
        // one.
        return getFzView().getWebViewNotification();
    }
    
    void wakeWorker() {
        synchronized (lock) {
            // done is set under the lock before notifyAll. A worker that only starts waiting after
            // this call still sees the flag and does not block.
            done = true;
            lock.notifyAll();
        }
    }
}
