package com;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** The shared executor for generation tasks; TtsHelper imports it as TtsTaskExecutor. */
public class a {
    /** The one instance, null until TtsHelper makes it. */
    public static a c;

    /** Runs the tasks, one at a time on one worker thread. */
    public final ExecutorService a = Executors.newSingleThreadExecutor();

    /** True once the pool is shut down. */
    public final AtomicBoolean b = new AtomicBoolean(false);
}
