/*
 * Coordinates resource downloads for listeners through one shared manager. load checks the url and
 * then takes one of two paths: it queues the request as a command on a priority queue drained by a
 * single worker thread, or it fails the request at once when the scheme is not http, https or ftp.
 * Requests waiting on the same resource share one Downloader, and the loaders and requests maps
 * track these under the manager's lock. deliverToAll hands a result to every waiting request and
 * then drops both entries. Listeners hear through deliverResult, either by a message to a
 * MessageHandler or by a direct call on the current thread.
 */
package com.calnera.api.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calnera.api.Constants;
import com.calnera.api.fetcher.DefaultFetcher;
import com.calnera.api.response.Response;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * the Main class of CacheManager API
 *
 */
public final class CacheManager implements Constants {

    /**
     * Values of Message.what; dispatchMessage ignores any other value.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_FAILURE = 2;
    /**
     * Sentinel id passed by cancel(Listener) so that cancelByListener matches requests of every
     * id; a request whose own id is -10000 is matched the same way.
     */
    private final static int ANY_TYPE = -10000;

    /**
     * Shared by all requests; created by the first load call made on a thread that has a Looper,
     * and bound to that thread's Looper.
     */
    private static MessageHandler handler = null;
    private static CacheManager instance = null;

    /**
     * Lowercase schemes that load queues for download; filled in the static block below.
     */
    private final static HashSet supportedSchemes = new HashSet();

    private final Context context;
    private Fetcher loader = new DefaultFetcher();
    /**
     * Maps a Resource to its single running Downloader; read and changed only while holding the
     * manager's lock.
     */
    private final  HashMap loaders;
    /**
     * Maps a Resource to the HashSet of Requests waiting for it; an entry lives from addRequest
     * until cleanup or delivery removes it.
     */
    private final HashMap requests;

    /**
     * Created once by startWorker and never reset by this class.
     */
    Thread worker = null;
    final PriorityBlockingQueue taskQueue;

    /**
     * Same map object as Defaults.values, not a copy.
     */
    static HashMap defaultValues = Defaults.values;

    /**
     * Constructor.
     * <p/>
     * Use {@link com.calnera.api.cache.CacheManager#getInstance(android.content.Context)} to get a instance of CacheManager.
     *
     * @param context the context used by the manager
     */
    private CacheManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "Context is null,to get the CacheManager,Context is necessary");
        }
        this.context = context;
        loaders = new HashMap();
        requests = new HashMap();
    }

    /**
     * get the instance of CacheManager.
     *
     * @param context the context used by the manager
     * @return the instance of CacheManager
     * @throws IllegalArgumentException if the context is null
     */
    public static CacheManager getInstance(Context context) {
        // Created lazily on the first call. Later calls return the same manager and ignore their
        // context, so a null context throws only on the first call.
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    /**
     * dispatching the message sent from handler
     *
     * @param msg Message
     */
    void dispatchMessage(Message msg) {

        // Expects msg.obj to be the Request that deliverResult attached.
        Request req = (Request) msg.obj;
        switch (msg.what) {
            case MSG_SUCCESS:
                req.listener.onSuccess(req.id, req.resource, req.response);
                break;
            case MSG_FAILURE:
                req.listener.onFailure(req.id, req.resource, req.error);
                break;
        }
    }

    /**
     * notify a result to a request
     *
     * @param req    the request
     * @param result the result
     */
    private void notifyRequest(Request req, Object result) {
        deliverResult(req, result);
    }

    /**
     * remove the request list of a resource once it is empty
     *
     * @param key          the resource
     * @param requestSet   the requests still waiting for the resource
     * @param cancelLoader true, also cancel and remove the loader
     */
    private void cleanupIfEmpty(Resource key, HashSet requestSet, boolean cancelLoader) {
        // An empty or missing set means no one still waits for the resource; otherwise nothing
        // changes. The loader is cancelled only when cancelLoader is true, but the request entry
        // is dropped either way, so a loader that is kept later delivers to no one.
        if (requestSet == null || requestSet.size() <= 0) {
            Downloader loader = (Downloader) loaders.get(key);
            if (loader != null && cancelLoader) {
                loader.cancel();
                loaders.remove(key);
            }
            requests.remove(key);
        }
    }

    /**
     * release the loader and remove all the request list with a resource as its key
     *
     * @param key         the resource
     * @param isCancelled true,remove the the loader and all the request list
     */
    private void releaseLoader(Resource key, boolean isCancelled) {
        // deliverToAll passes false after a result, so there only the request list goes here and
        // the loader entry is removed by the caller.
        if (isCancelled) {
            Downloader loader = (Downloader)loaders.get(key);
            if (loader != null) {
                loader.cancel();
                loaders.remove(key);
            }
        }
        requests.remove(key);
    }

    /**
     * cancel all the request from the same listener and pending,remove all the request list also
     *
     * @param type     the type of resource to be released
     * @param key      the resource
     * @param listener the listener
     * @param flag     whether to cancel the loader when no request is left
     */
    final void cancelRequest(int type, Resource key, Listener listener, boolean flag) {
        // Both must be non-null; the loader check leaves requests alone for a resource that has no
        // active loader.
        if (key == null || listener == null) {
            throw new IllegalArgumentException();
        }
        synchronized (CacheManager.this) {
            if (loaders.get(key) != null) {
                HashSet tempRequests = (HashSet) requests.get(key);
                if (tempRequests != null) {
                    // Copying into an array lets matching requests be removed from the set without
                    // disturbing an iterator over it.
                    Request[] reqs = new Request[tempRequests.size()];
                    tempRequests.toArray(reqs);
                    for (Request r : reqs) {
                        // Matches on both the request id and listener equality, so other ids from
                        // the same listener stay queued.
                        if (r.id == type && r.listener.equals(listener)) {
                            tempRequests.remove(r);
                        }
                    }
                }
                cleanupIfEmpty(key, tempRequests, flag);
            }
        }
    }

    /**
     * cancel all the request with the same type and listener as the parameters
     *
     * @param type     the type of resources to be released
     * @param listener the listener
     * @param flag     whether to cancel the loader when no request is left
     */
    final void cancelByListener(int type, Listener listener, boolean flag) {
        if (listener != null) {
            synchronized (CacheManager.this) {
                Iterator iterator;
                Request r;
                HashMap tempMap = new HashMap();
                HashSet<Request> tempSet = null;
                Resource key = null;
                // The first pass only collects matches, grouped by resource, because removing from
                // the sets while iterating them would break the iteration.
                for (iterator = requests.values().iterator(); iterator.hasNext(); ) {
                    for (Iterator iter = ((HashSet) iterator.next()).iterator(); iter.hasNext(); ) {
                        r = (Request) iter.next();
                        // With type ANY_TYPE every request of the listener matches; with type 3
                        // only those whose id is 3 match.
                        if ((ANY_TYPE == type || r.id == type) && listener.equals(r.listener)) {
                            key = r.resource;
                            tempSet = (HashSet) tempMap.get(key);
                            if (tempSet == null) {
                                tempSet = new HashSet();
                            }
                            tempSet.add(r);
                        }
                    }

                    // key holds the resource of the last match; addRequest files every request
                    // under its own resource, so all matches from one set share it.
                    if (tempSet != null) {
                        tempMap.put(key, tempSet);
                    }
                    tempSet = null;
                }
                // The second pass removes the collected requests and cleans up each resource whose
                // set became empty.
                for (iterator = tempMap.keySet().iterator(); iterator.hasNext(); ) {
                    key = (Resource) iterator.next();
                    tempSet = (HashSet) requests.get(key);
                    if (tempSet != null) {
                        for (Iterator iter = ((HashSet) tempMap.get(key)).iterator(); iter
                                .hasNext(); ) {
                            r = (Request) iter.next();
                            tempSet.remove(r);
                        }
                    }
                    cleanupIfEmpty(key, tempSet, flag);
                }
            }
        }
    }

    /**
     * wrap the request as a LoadCommand object
     *
     * @param r request
     */
    private void enqueueRequest(Request r) {
        // This command carries the whole Request, while enqueueLoad and cancel pass false and fill
        // the id, resource and listener fields instead.
        LoadCommand loadCommand = new LoadCommand(this, true);
        loadCommand.request = r;
        taskQueue.add(loadCommand);
        startWorker();
    }

    /**
     * deliver the result immediately or by message
     *
     * @param request the request
     * @param result  the result
     */
    private void deliverResult(Request request, Object result) {
        // Requests without a listener get no delivery at all.
        if (request.listener != null) {
            int what = MSG_SUCCESS;
            // A null result or a Response counts as success. Any other object, such as the Uri
            // passed for an unsupported scheme, is stored as the error and reported as a failure.
            if (result == null || result instanceof Response) {
                request.response = (Response) result;
            } else {
                what = MSG_FAILURE;
                request.error = result;
            }
            // The Message is built even when handler is null, so the direct path can reuse
            // dispatchMessage.
            Message msg = Message.obtain(handler, what, request);
            // Posted only if the request came from a Looper thread and a handler exists. Otherwise
            // the listener runs right here on the delivering thread, and the Message is recycled
            // afterwards.
            if (request.useHandler && handler != null)
                msg.sendToTarget();
            else {
                dispatchMessage(msg);
                msg.recycle();
            }
        }
    }

    private void deliverToAll(Resource resource, Object result) {
        // Listeners that are dispatched directly run while this lock is held.
        synchronized (CacheManager.this) {
            try {
                Set requestList = (HashSet) requests.get(resource);
                if (requestList == null)
                    return;
                Iterator iterator = requestList.iterator();
                while (iterator.hasNext()) {
                    Request request = (Request) iterator.next();
                    deliverResult(request, result);
                }
            } finally {
                // finally clears the request list and the loader entry even when no requests were
                // waiting or a listener threw.
                releaseLoader(resource, false);
                loaders.remove(resource);
            }
        }
    }

    private void startWorker() {
        // Locking on the queue keeps two callers from both starting a worker.
        synchronized (taskQueue) {
            if (worker == null) {
                worker = new WorkerThread(this);
                worker.start();
            }
        }
    }

    Fetcher getLoader() {
        return loader;
    }

    /**
     * load a resource
     *
     * @param id       number of resource
     * @param resource the resource, holding its url
     * @param listener Listener to be notify
     */
    public void load(int id, Resource resource, Listener listener) {
        String url = resource.url;
        // Captures the current locale, which travels with the request to the Downloader that
        // addRequest creates.
        Locale locale = context.getResources().getConfiguration().locale;
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("the Download Url is Empty.");
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            throw new IllegalArgumentException("the Download Url scheme is Empty.");
        }
        // Only requests made on a thread with a Looper are marked for delivery through the
        // handler.
        boolean notify = Looper.myLooper() != null;
        if (handler == null && notify) {
            handler = new MessageHandler(this);
        }
        Request request = new Request(resource, locale, id, listener, notify);
        if (supportedSchemes.contains(scheme.toLowerCase()))
            enqueueRequest(request);
        else {
            notifyRequest(request, uri);
        }
    }

    public void enqueueLoad(int id, Resource key, Listener listener, boolean removeExisted) {
        // Only queues a command for the worker; it differs from cancel below in that it also sets
        // the resource.
        LoadCommand loadCommand = new LoadCommand(this, false);
        loadCommand.id = id;
        loadCommand.resource = key;
        loadCommand.listener = listener;
        loadCommand.releaseUnused = removeExisted;
        taskQueue.add(loadCommand);
        startWorker();
    }

    public void cancel(int id, Listener listener, boolean removeExisted) {
        // Builds the same kind of command as enqueueLoad but leaves resource unset.
        LoadCommand loadCommand = new LoadCommand(this, false);
        loadCommand.id = id;
        loadCommand.listener = listener;
        loadCommand.releaseUnused = removeExisted;
        taskQueue.add(loadCommand);
        startWorker();

    }

    /**
     * Runs under the lock so the wait set and the loader start stay in step. The first request for
     * a resource creates and starts its Downloader; later ones only join the set.
     */
    void addRequest(Request r) {
        Resource key = r.resource;
        synchronized (this) {
            HashSet waitList = (HashSet) requests.get(key);
            if (waitList == null) {
                waitList = new HashSet();
                requests.put(key, waitList);
            }
            waitList.add(r);
            Downloader loader = (Downloader) loaders.get(key);
            if (loader == null) {
                loader = new Downloader(context, this, key, r.locale);
                loaders.put(key, loader);
                loader.start();
            }
        }
    }

    public void setLoader(Fetcher loader) {
        this.loader = loader;
    }

    void notifyResult(Resource resource, Object result) {
        deliverToAll(resource, result);
    }

    /**
     * The locale is not used; delivery is the same as in notifyResult.
     */
    void notifyResultWithLocale(final Resource key, Object result, Locale locale) {
        deliverToAll(key, result);
    }

    public void cancel(final Listener listener) {
        // ANY_TYPE as the id makes the command cover requests of every id for this listener.
        cancel(ANY_TYPE, listener, false);
    }


    public void cancel(final Listener listener, boolean releaseUnused) {
        cancel(ANY_TYPE, listener, releaseUnused);
    }

    static {

        supportedSchemes.add("http");
        supportedSchemes.add("ftp");
        supportedSchemes.add("https");
    }

    /**
     * Declared after the static block, but still set during class initialization, before any
     * instance builds its queue.
     */
    private static final Comparator priorityComparator = new RequestComparator();

    {
        // Runs before the constructor body. 10 is only the initial capacity: the queue grows
        // without bound and orders commands with RequestComparator.
        taskQueue = new PriorityBlockingQueue(10, priorityComparator);
    }
}
