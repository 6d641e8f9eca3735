/*
 * Background work that downloads the timeline through the app's downloader. forceBackgroundUpdate
 * enqueues a one-off run under a single unique name, so a new request replaces any pending or
 * running one. doWork logs the outcome, and when the download throws an IOException it asks
 * WorkManager to retry.
 */
package com.altero.pugpigbolt.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.altero.pugpigbolt.App;

import java.io.IOException;

/**
 * Downloads the timeline into the cache in the background.
 */
public class BoltWorker extends Worker {
    private static final String NAME = "BoltWorker";

    public BoltWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            App.getDownloader().download(App.getTimelineUrl());
            App.getLog().i("BoltWorker: timeline downloaded");
            return Result.success();
        } catch (IOException e) {
            App.getLog().w("BoltWorker: timeline download failed: %s", e.toString());
            // On a retry, WorkManager schedules another attempt with its backoff. Exceptions other
            // than IOException are not caught here.
            return Result.retry();
        }
    }

    /** Runs the worker now. */
    public static void forceBackgroundUpdate() {
        WorkManager.getInstance(App.getContext()).enqueueUniqueWork(NAME, ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(BoltWorker.class));
    }
}
