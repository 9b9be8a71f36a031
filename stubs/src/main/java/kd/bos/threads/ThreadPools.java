/*
 * Stand-in of the host platform: runs a task once on a thread of its own, named as given.
 */
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        new Thread(task, name).start();
    }
}
