package com;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** The shared executor for generation tasks. */
public class TtsTaskExecutor {
    /** The one instance, null until TtsHelper makes it. */
    public static TtsTaskExecutor instance;

    /** Runs the tasks, one at a time on one worker thread. */
    public final ExecutorService pool = Executors.newSingleThreadExecutor();

    /** True once the pool is shut down. */
    public final AtomicBoolean isShutdown = new AtomicBoolean(false);
}
