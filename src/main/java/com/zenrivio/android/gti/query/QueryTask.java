/*
 * Runs one rating job over a collection of contents and reports each result through a GtiCallback
 * between onStart and onFinish. run() first calls resolveCached, which reports unqueryable,
 * score-0 and cached items at once and returns the rest for a ProcessingWorker on a background
 * executor. The worker turns each item into a RatingRequest, may answer it from the cache, and
 * queues the others in batches of up to 8; run() waits on queueLock, sends each batch to RawQuery,
 * caches the successes and reports every request. batches, finished and the worker's counters are
 * shared under queueLock, the done counter under countLock.
 */
package com.zenrivio.android.gti.query;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.GtiCallback;
import com.zenrivio.android.gti.GtiContent;
import com.zenrivio.android.gti.GtiContentType;
import com.zenrivio.android.gti.GtiRating;
import com.zenrivio.android.gti.GtiScorer;
import com.zenrivio.android.gti.GtiTag;
import com.zenrivio.android.gti.cache.RatingCache;
import com.zenrivio.android.gti.model.RatingRequest;
import com.zenrivio.android.gti.report.IoUtils;
import com.zenrivio.android.gti.resolve.Processor;
import com.zenrivio.android.gti.resolve.UrlLookupProcessor;
import com.zenrivio.android.gti.result.GtiError;
import com.zenrivio.android.gti.result.RatingResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * One Task Manager
 * 
 */
public class QueryTask implements GtiTag, Runnable {
    private Context context = null;
    private GtiCallback callback = null;
    private static String tag = "QueryTaskImpl";
    private GtiScorer ratingPolicy = null;
    private Processor ratingSource = null;
    private RawQuery localQuery = null;
    /**
     * Guards batches, finished and the worker's remaining count and pending batch, and is the
     * monitor run() waits on for new batches.
     */
    private final Object queueLock = new Object();
    private final Object countLock = new Object();
    private boolean finished = false;
    private Progress progress = null;
    /**
     * Hand-off queue from the worker threads to run(); each element is a batch of at most 8
     * requests, possibly empty on the final flush.
     */
    private LinkedList<LinkedList<RatingRequest>> batches = new LinkedList<LinkedList<RatingRequest>>();
    private LinkedList<GtiContent> pending = null;
    /**
     * total is the item count at construction and done counts reported results; progress is done /
     * total, so 3 of 4 gives 0.75.
     */
    private int total = 0;
    private int done = 0;
    /**
     * Checked by the worker and by run(); when true, processing stops and the final state becomes
     * 2.
     */
    private boolean cancelled = false;


    public QueryTask(Context context, Collection<GtiContent> list, GtiScorer policy, GtiCallback callback) {

        this.context = context;
        this.callback = callback;
        // Without a scorer every item scores 1, the score that lets both resolveCached and the
        // worker answer from the cache.
        if (policy == null) {
            // Set a default scorer
            this.ratingPolicy = new GtiScorer() {
                @Override
                public int score(GtiContent queryObj) {
                    return 1;
                }
            };
        } else {
            this.ratingPolicy = policy;
        }

        // The input is copied, so later changes to the caller's collection don't affect the task.
        if (list != null) {
            this.pending = new LinkedList<GtiContent>(list);
        } else {
            this.pending = new LinkedList<GtiContent>();
        }

        this.progress = new Progress();

        ratingSource = new UrlLookupProcessor(this.context);
        localQuery = new RawQuery(this.context);
        initProgress();
    }

    /**
     * set the query listener
     * 
     * @param listener
     */
    public void setListener(QueryListener listener) {
        this.listener = listener;
    }

    private QueryListener listener = null;

    public interface QueryListener {}

    /**
     * Check the cache to find out if there are results present
     * 
     * @param list
     * @return
     */
    private LinkedList<GtiContent> resolveCached(List<GtiContent> list) {
        // Items failing isQueryable or scoring 0 are collected as ignored; the rest are looked up
        // in the cache, and a score of 3 or a miss puts them in the returned list, while a hit is
        // reported immediately.
        LinkedList<GtiContent> quried = new LinkedList<GtiContent>();
        LinkedList<GtiContent> ignored = new LinkedList<GtiContent>();
        for (GtiContent gtiContent : list) {
            if (isQueryable(gtiContent)) {
                int localPolicy = ratingPolicy.score(gtiContent);
                if (localPolicy == 0) {
                    ignored.add(gtiContent);
                } else {
                    GtiRating cached = RatingCache.getInstance(context).getRating(gtiContent.getUrl(), gtiContent.getContentType());
                    // Score 3 skips the cached result even when one exists, though the lookup has
                    // already run.
                    if (ratingPolicy.score(gtiContent) == 3 || null == cached) {
                        quried.add(gtiContent);
                    } else {
                        // report the cached items right away
                        if (Log2.isLoggable(tag, Log.DEBUG)) {
                            Log2.debug(tag, "Found cached result of " + gtiContent.getUrl());
                        }
                        reportResult(gtiContent, cached);
                    }
                }
            } else {
                ignored.add(gtiContent);
            }
        }
        // move on the ignored items
        for (GtiContent gq : ignored) {
            // Ignored items still get a result so the done count can reach total: null or untyped
            // content gets null, URL content gets a RawRating carrying the GtiError(1, -102)
            // status, and other types get null.
            if (null == gq || null == gq.getContentType()) {
                reportResult(gq, null);
            } else if (gq.getContentType() == GtiContentType.URL) {
                RawRating ud = new RawRating(gq.getUrl());
                ud.setStatus(new GtiError(1, -102));
                reportResult(gq, ud);
            } else {
                reportResult(gq, null);
            }
        }
        return quried;
    }

    private void initProgress() {
        // total must be fixed before anything is reported, since reportResult divides by it.
        total = pending.size();
        progress.setState(0);
        progress.setStartTime(System.currentTimeMillis());
        progress.setProgress(0.0f);
        progress.setCompleted(0);
    }

    private void reportResult(GtiContent gtiContent, GtiRating result) {
        int curDone;
        synchronized (countLock) {
            // The counter is bumped under countLock because results are reported both from run()
            // and from worker threads; the callback runs outside that lock, on whichever thread
            // reported.
            curDone = ++done;
        }
        float curProgress = (curDone * 1.0f) / total;
        progress.setProgress(curProgress);
        progress.setCompleted(curDone);
        if (null != callback) {
            callback.onResult(gtiContent, result);
        }
    }

    /**
     * Save all the successful ratings to a cache
     * 
     * @param allResults
     * @param content
     */
    private void storeResults(List<GtiRating> allResults, List<RatingRequest> content) {
        // Pairs results and requests by index, so allResults must not be longer than content and
        // each result must line up with its request. Requests scoring 3 are not cached, and only
        // URL results whose error type is 0 are saved; the cast assumes every URL result is a
        // RawRating.
        Collection<GtiRating> successes = new ArrayList<GtiRating>();
        for (int i = 0; i < allResults.size(); i++) {
            GtiRating r = allResults.get(i);
            RatingRequest o = content.get(i);
            int policy = ratingPolicy.score(o);
            // if caching is not explicitly disabled
            if (policy != 3) {
                // if it is URL type
                if (r.getContentType() == GtiContentType.URL) {
                    // were there any errors when fetching the result
                    if (((RawRating) r).getError().getType() == 0) {
                        // Add only those that were fetched without any errors
                        successes.add(r);
                    }
                }
            }
        }
        if (successes.size() > 0) {
            RatingCache.getInstance(context).storeAll(successes);
        }
    }

    /**
     * Check if the content is a queryable URL
     * 
     * @param gtiContent
     * @return
     */
    private boolean isQueryable(GtiContent gtiContent) {
        // Null content, an empty url or a non-URL type is never queryable; otherwise
        // IoUtils.isValidUrl decides.
        return (null == gtiContent || TextUtils.isEmpty(gtiContent.getUrl()) || gtiContent.getContentType() != GtiContentType.URL) ? false : IoUtils.isValidUrl(gtiContent.getUrl() );
    }

    
    /**
     * check if there is Rating cached for this request. Return true, if there is
     * 
     * @param req
     * @return
     */
    private boolean loadCachedRating(final RatingRequest req) {
        // Only URL requests look up their first query url; for other types the source stays empty,
        // getRating returns null, and the method reports nothing and returns false.
        boolean res = false;
        //try to get the rep result from local server first;
        String src = "";
        if (req.getContentType() == GtiContentType.URL) {
            src = req.getUrls().get(0);
        }
        GtiRating gtiRating = RatingCache.getInstance(context).getRating(src, req.getContentType());
        if (null != gtiRating) {
            if (req.getContentType() == GtiContentType.URL) {
                //set the cached flag for cached item
                RawRating info = new RawRating(req.getUrl());
                info.setReference(req.getUrls().get(0));
                info.setPendingFlag(true);
                info.setCategories(((RawRating) gtiRating).getCategories());
                info.setGeo(((RawRating) gtiRating).getHost());
                info.setScore(((RawRating) gtiRating).getScore());
                info.setTimestamp(((RawRating) gtiRating).getTimestamp());
                info.setPendingFlag(true);
                RatingCache.getInstance(context).store(info);
                gtiRating = info;//update the new Rating
            }
            reportResult(req, gtiRating);
            res = true;
        }
        return res;
    }

    /**
     * Feeds batches to run() from background executor threads; remaining counts unprocessed items
     * across every sub-task sharing this worker, so whichever item is processed last sets finished
     * and flushes the final batch.
     */
    private class ProcessingWorker implements Runnable {
        private List<GtiContent> queries = null;
        private LinkedList<RatingRequest> pendingResults = new LinkedList<RatingRequest>();
        private int remaining = 0;

        ProcessingWorker(List<GtiContent> input) {
            this.queries = input;
        }

        /**
         * Called either directly or from two parallel sub-tasks; all shared state is touched only
         * inside queueLock, while ratingSource.process runs outside it so the sub-tasks can
         * convert items concurrently.
         */
        private void processQueries(List<GtiContent> qs) {
            // The processor turns each content into a request;
            // requests are collected into batches for the raw query
            for (GtiContent q : qs) {
                RatingRequest req = null;
                if (!cancelled) {
                    req = ratingSource.process(q);
                }
                synchronized (queueLock) {
                    remaining--;
                    if (cancelled) {
                        finished = true;
                        // Setting finished and notifying ends run()'s wait when the job is
                        // cancelled.
                        queueLock.notify();
                    } else {
                        int localPolicy = ratingPolicy.score(req);
                        // Score 0 drops the request with no result reported.
                        // Only score 1 consults the cache; other scores always query.
                        boolean loaded = (localPolicy == 1) ? (loadCachedRating(req)) : false;
                        if (!loaded && localPolicy != 0) {
                            pendingResults.add(req);
                        }
                        // Example: with 5 items, remaining reaches 0 on the fifth decrement, which
                        // sets finished so the partial batch is flushed even with fewer than 8
                        // requests.
                        if (remaining <= 0) {
                            finished = true;
                        }
                        // Each flush replaces pendingResults with a new list and wakes run(); a
                        // final flush can hand over an empty list when every request was dropped
                        // or served from the cache.
                        if (pendingResults.size() >= 8 || finished) {
                            batches.add(pendingResults);
                            pendingResults = new LinkedList<RatingRequest>();
                            queueLock.notify();
                        }
                    }
                }

                // Once finished is set every item has been counted, or the job was cancelled, so
                // this sub-task has nothing left to do.
                if (finished) {
                    break;
                }
            }
        }

        @Override
        public void run() {
            // remaining must be set before any sub-task starts, since each processed item
            // decrements it.
            remaining = queries.size();

            // If there is only one right now,
            // do not split the job
            if (queries.size() == 1) {
                processQueries(queries);
            } else {
                // go parallel
                int batchCount = 2;
                ArrayList<List<GtiContent>> distributions = new ArrayList<List<GtiContent>>();
                for (int i = 0; i < batchCount; i++) {
                    distributions.add(new LinkedList<GtiContent>());
                }
                int dCount = 0;
                for (GtiContent gtiContent : queries) {
                    distributions.get(dCount++ % batchCount).add(gtiContent);
                }

                // distribute batches to tasks
                for (int i = 0; i < batchCount; i++) {
                    final int itask = i;
                    TaskExecutor.getBackgroundExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            processQueries(distributions.get(itask));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void run() {
        // State codes used here: 1 while running, 2 when cancelled, 4 when completed.
        progress.setState(1);
        if (null != callback) {
            callback.onStart();
        }

        // Cached and ignored items are reported here, on this thread, before any network work;
        // pending is cleared afterwards because nothing reads it again.
        LinkedList<GtiContent> toQuery = resolveCached(pending);
        pending = null;
        if (toQuery.size() > 0) {
            ProcessingWorker worker = new ProcessingWorker(toQuery);
            TaskExecutor.getBackgroundExecutor().execute(worker);

            // Consumer loop: it waits only while no batch is queued and the worker hasn't
            // finished, and after waking an empty queue ends the loop. processBatch runs outside
            // queueLock so workers can keep queuing meanwhile.
            while (!cancelled) {
                LinkedList<RatingRequest> nextBatch = null;
                synchronized (queueLock) {
                    if (batches.isEmpty() && !finished) {
                        try {
                            queueLock.wait();
                        } catch (InterruptedException e) {}
                    }

                    if (batches.isEmpty()) {
                        break;
                    }
                    nextBatch = batches.poll();

                }
                processBatch(nextBatch);
            }
        }

        if (cancelled) {
            progress.setState(2);
        } else {
            progress.setState(4);
        }
        // Progress is forced to 1.0 on both paths, including cancellation.
        progress.setProgress(1.0f);
        if (null != callback) {
            callback.onFinish();
        }
    }

    /**
     * Query the raw list of GtiContent & report result
     * 
     * @param qList
     */
    private void processBatch(List<RatingRequest> qList) {
        // Null or empty batches, such as an empty final flush, are skipped. Each request is
        // matched to the URL result whose source equals its url; a request with no match is
        // reported with null, so every request in the batch is reported exactly once.
        if (null != qList && qList.size() != 0) {
            List<GtiRating> allResults = (List) localQuery.query(qList);
            // Successful results are written to the cache before any of them is reported.
            storeResults(allResults, qList);
            // serve the caller
            for (RatingRequest o : qList) {
                GtiRating s = null;
                for (GtiRating r : allResults) {
                    if (r.getContentType() == GtiContentType.URL && o.getUrl().equals(((RatingResult) r).getSource())) {
                        s = r;
                        break;
                    }
                }
                reportResult(o, s);
            }
        }
    }

}
