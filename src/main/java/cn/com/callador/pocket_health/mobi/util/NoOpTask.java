/*
 * An empty Runnable that takeNextTask returns when pendingTasks is empty, so callers can run the
 * result without a null check.
 */
package cn.com.callador.pocket_health.mobi.util;

// Null task which does nothing
final class NoOpTask implements Runnable {
    final NetworkPrompt owner;

    NoOpTask(NetworkPrompt owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
    }

}
