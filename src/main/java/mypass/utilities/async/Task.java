/*
 * Runs work on a private executor, with an optional prepare step run synchronously on the caller's
 * thread before the work is queued. complete runs on the worker right after background; the
 * four-argument form runs onError instead when either throws an Exception.
 */
package mypass.utilities.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Task implements AutoCloseable {

    private final ExecutorService executorService;

    public Task() {
        this(false);
    }

    /**
     * true gives a cached pool that may run jobs in parallel; false gives one thread that runs
     * them in submission order.
     */
    public Task(boolean cacheable) {
        if (cacheable)
            this.executorService = Executors.newCachedThreadPool();
        else
            this.executorService = Executors.newSingleThreadExecutor();
    }

    public void execute(Runnable background) {
        executorService.execute(background);
    }

    public void execute(Runnable prepare, Runnable background) {
        prepare.run();
        executorService.execute(background);
    }

    public void execute(Runnable prepare, Runnable background, Runnable complete) {
        prepare.run();
        executorService.execute(() -> {
            background.run();

            complete.run();
        });
    }

    public void execute(Runnable prepare, Runnable background, Runnable complete, Runnable onError) {
        prepare.run();
        executorService.execute(() -> {
            try {
                background.run();

                complete.run();
            } catch (Exception ex) {
                onError.run();
            }
        });
    }

    @Override
    public void close() {
        executorService.shutdown();
    }
}
