/* Host stand-in: runs a task on a pool thread with the caller's request context (here taken from the
 * host settings on every thread). The caller waits for the task, so a run is repeatable. */
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        Thread thread = new Thread(task, taskName);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
