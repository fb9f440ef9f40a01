/*
 * A daemon thread named CacheManager that blocks on the task queue and executes each command in
 * turn. Being a daemon, it never keeps the process alive.
 */
package com.calnera.api.cache;

/**
 * Takes the commands of the manager's task queue in order and executes them.
 */
final class WorkerThread extends Thread {

    private final CacheManager manager;

    WorkerThread(CacheManager manager) {
        super("CacheManager");
        this.manager = manager;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                ((LoadCommand) manager.taskQueue.take()).execute();
            } catch (InterruptedException e) {
                // An interrupt while waiting is the only way out of the loop.
                return;
            }
        }
    }
}
