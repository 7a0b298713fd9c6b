/*
 * Counts 20 down in 250 ms steps on its own thread. When the count reaches exactly zero, five
 * seconds after the last reset, it sends 101 to the owner's handler.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

final class CountdownThread extends Thread {
	final FadeViewController owner;

    private CountdownThread(FadeViewController owner) {
    	super();
    	this.owner = owner;
	}

    CountdownThread(FadeViewController owner, byte unused) {
        this(owner);
    }

	public final int getCountdown() {
        return countdown;
    }

	public final void setRunning(boolean running) {
        this.running = running;
    }

    public final synchronized void resetCountdown() {
        countdown = 20;
    }

    public final void run() {
        while (running) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int value;
            // Shares the lock with resetCountdown so no reset is lost. Past zero the count goes
            // negative, so 101 goes out once per reset.
            synchronized (this) {
                countdown -= 1;
                value = countdown;
            }
            if (value != 0)
                continue;
            owner.handler.sendEmptyMessage(101);
        }
    }

    private volatile boolean running;
    private volatile int countdown = 20;
}
