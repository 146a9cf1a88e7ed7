/*
 * Runs callables, callbacks and file tasks on one shared cached thread pool. The first two forms
 * post their outcome to the main thread through a Handler on the main looper, while IoTask runs
 * only log failures.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.function.IoTask;
import app.function.ResultConsumer;
import app.telemetry.AppLogger;
import callback.Callback;

/**
 * Runs work on a background thread and hands the outcome back on the main thread.
 */
public final class AsyncRunner {

    /**
     * Creates threads as needed and reuses idle ones, so concurrent tasks never wait for each
     * other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private AsyncRunner() {
    }

    /**
     * The consumer gets the task's result, or null when the task throws.
     */
    public static <T> void execute(final Callable<T> task, final ResultConsumer<T> consumer) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null if the task throws, so the consumer cannot tell a failure from a null
                // result.
                T result = null;
                try {
                    result = task.call();
                } catch (Exception e) {
                    AppLogger.getInstance().error("AsyncRunner", "Background task failed: " + e);
                }
                // Final copy so the main-thread runnable can capture it.
                final T delivered = result;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        consumer.accept(delivered);
                    }
                });
            }
        });
    }

    /**
     * Runs work in the background, then onDone on the main thread.
     */
    public static void execute(final Callback work, final Callback onDone) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Exceptions from work are not caught here, so onDone is then never posted.
                work.run();
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        onDone.run();
                    }
                });
            }
        });
    }

    public static void execute(final IoTask task) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    // Failures are only logged; no callback reaches the main thread.
                    AppLogger.getInstance().error("AsyncRunner", "Background file task failed: " + e);
                }
            }
        });
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
