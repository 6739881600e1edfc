// Stand-in for the server's scheduler: one main thread ("Server thread") running due tasks in order
// (1 tick = 50 ms), and a thread pool for asynchronous tasks.
package org.bukkit.craftbukkit.v1_0_R1;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftScheduler implements BukkitScheduler {
    /**
     * Ticks are wall-clock time in this stub: a delay of 20 waits 20 × 50 = 1000 ms however busy
     * the main thread is, while the real scheduler counts server ticks, which fall behind when the
     * server lags.
     */
    static final long TICK_MILLIS = 50;

    private final Object lock = new Object();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final Set<Task> asyncTasks = new HashSet<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final ExecutorService async;
    private final Thread mainThread;
    private final Consumer<String> print;
    private boolean running = true;
    private boolean mainBusy;

    CraftScheduler(Consumer<String> print) {
        this.print = print;
        async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    private void loop() {
        while (true) {
            Task task;
            synchronized (lock) {
                while (true) {
                    if (!running)
                        return;
                    Task head = queue.peek();
                    long now = now();
                    if (head != null && head.due <= now) {
                        task = queue.poll();
                        mainBusy = true;
                        break;
                    }
                    try {
                        lock.wait(head == null ? 0 : head.due - now);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            try {
                if (task.sync)
                    task.execute();
                else
                    startAsync(task);
            } finally {
                synchronized (lock) {
                    mainBusy = false;
                    lock.notifyAll();
                }
            }
        }
    }

    private void checkOwner(Plugin plugin) {
        // A null plugin is accepted in this stub (callSync queues its actions with one), unlike
        // Bukkit's scheduler, which rejects a null plugin with IllegalArgumentException.
        if (plugin != null && !plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return runTaskLater(plugin, runnable, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        checkOwner(plugin);
        Task task = new Task(plugin, runnable, true);
        synchronized (lock) {
            task.due = now() + Math.max(0, delay) * TICK_MILLIS;
            queue.add(task);
            lock.notifyAll();
        }
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        checkOwner(plugin);
        Task task = new Task(plugin, runnable, false);
        startAsync(task);
        return task;
    }

    /** Queued like a main-thread task; when due, it starts on the thread pool. */
    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable runnable, long delay) {
        checkOwner(plugin);
        Task task = new Task(plugin, runnable, false);
        synchronized (lock) {
            task.due = now() + Math.max(0, delay) * TICK_MILLIS;
            queue.add(task);
            lock.notifyAll();
        }
        return task;
    }

    private void startAsync(Task task) {
        synchronized (lock) {
            if (task.cancelled)
                return;
            asyncTasks.add(task);
        }
        try {
            async.execute(() -> {
                try {
                    task.execute();
                } finally {
                    synchronized (lock) {
                        asyncTasks.remove(task);
                        lock.notifyAll();
                    }
                }
            });
        } catch (RuntimeException e) {
            synchronized (lock) {
                asyncTasks.remove(task);
            }
            throw e;
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            queue.removeIf(t -> {
                if (t.owner == plugin)
                    t.cancelled = true;
                return t.cancelled;
            });
            asyncTasks.forEach(t -> {
                if (t.owner == plugin)
                    t.cancelled = true;
            });
            lock.notifyAll();
        }
    }

    /** Runs the action on the main thread (directly if already on it) and waits for it. */
    void callSync(Runnable action) {
        if (isMainThread()) {
            action.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        runTask(null, () -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get(120, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("The main thread did not finish the action in 120 s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until no main-thread task is due within about 1 s, none runs and no asynchronous task
     * runs; gives up after about 30 s.
     */
    void drain() {
        if (isMainThread())
            throw new IllegalStateException("drain() can't be called on the main thread");
        long end = now() + 30_000;
        synchronized (lock) {
            while (busy()) {
                long left = end - now();
                if (left <= 0) {
                    print.accept("WARN drain: tasks still running or due after 30 s");
                    return;
                }
                try {
                    lock.wait(Math.min(left, 20));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private boolean busy() {
        if (mainBusy || !asyncTasks.isEmpty())
            return true;
        long soon = now() + 1000;
        for (Task t : queue) {
            if (!t.cancelled && t.due <= soon)
                return true;
        }
        return false;
    }

    /** Stops the main thread (dropping what is queued) and waits up to 10 s for asynchronous tasks. */
    void shutdown() {
        synchronized (lock) {
            running = false;
            queue.clear();
            lock.notifyAll();
        }
        if (!isMainThread()) {
            try {
                mainThread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        async.shutdown();
        try {
            if (!async.awaitTermination(10, TimeUnit.SECONDS))
                async.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        volatile boolean cancelled;
        long due;

        Task(Plugin owner, Runnable runnable, boolean sync) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
        }

        void execute() {
            if (cancelled)
                return;
            try {
                runnable.run();
            } catch (Throwable e) {
                // The real scheduler logs this at WARNING through the owning plugin's logger, with
                // the stack trace; this stub sends the line through print and the stack trace to
                // standard error.
                print.accept("WARN Task #" + id + " for " + (owner == null ? "the server" : owner.getDescription().getFullName())
                        + " generated an exception: " + e);
                e.printStackTrace();
            }
        }

        @Override
        public void cancel() {
            synchronized (lock) {
                cancelled = true;
                queue.remove(this);
                lock.notifyAll();
            }
        }
    }
}
