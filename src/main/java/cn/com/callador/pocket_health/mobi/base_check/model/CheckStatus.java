/*
 * Tracks the state of one check run: a mode, a label, a total and a progress count, start and end
 * times as longs, a priority, and a set of int status markers. Most markers are written only by a
 * mark method that sets them to 1. They therefore move one way, from 0 to 1, and cannot be cleared
 * through this class. A marker reading 1 means its mark method was called at least once.
 */
package cn.com.callador.pocket_health.mobi.base_check.model;

public final class CheckStatus
{
    private int mode;
    private String label;
    /**
     * Nothing keeps progress within total: with total 10, setProgress(12) stores 12, and total may
     * stay 0 while progress grows.
     */
    private int total;
    private int progress;
    /**
     * startTime and endTime are stored as given, and endTime is not checked against startTime;
     * both read 0 until set.
     */
    private long startTime;
    private long endTime;
    /**
     * Each marker is an int rather than a boolean, but the mark methods only ever write 1, so
     * through this class every marker holds 0 or 1.
     */
    private int done;
    private int paused;
    private int skipped;
    private int failed;
    private int retries;
    private int verified;
    private int cancelled;
    private int reviewed;
    private int printed;
    private int exported;
    private int archived;
    private int synced;
    private int uploaded;
    private int priority;
    
    public final int getPriority()
    {
        return this.priority;
    }
    
    public final void setPriority(int priority)
    {
        this.priority = priority;
    }
    
    public final int getUploaded()
    {
        return this.uploaded;
    }
    
    /**
     * Calling it again leaves uploaded at 1, so repeated calls are harmless.
     */
    public final void markUploaded()
    {
        this.uploaded = 1;
    }
    
    public final int getSynced()
    {
        return this.synced;
    }
    
    public final void markSynced()
    {
        this.synced = 1;
    }
    
    public final int getArchived()
    {
        return this.archived;
    }
    
    public final int getExported()
    {
        return this.exported;
    }
    
    public final void markExported()
    {
        this.exported = 1;
    }
    
    public final int getPrinted()
    {
        return this.printed;
    }
    
    public final void markPrinted()
    {
        this.printed = 1;
    }
    
    public final int getReviewed()
    {
        return this.reviewed;
    }
    
    public final void markReviewed()
    {
        this.reviewed = 1;
    }
    
    public final int getCancelled()
    {
        return this.cancelled;
    }
    
    public final void markCancelled()
    {
        this.cancelled = 1;
    }
    
    public final int getVerified()
    {
        return this.verified;
    }
    
    public final void markVerified()
    {
        this.verified = 1;
    }
    
    public final int getRetries()
    {
        return this.retries;
    }
    
    public final int getFailed()
    {
        return this.failed;
    }
    
    /**
     * Setting failed clears no other marker, so a status can read both done and failed, or both
     * cancelled and done.
     */
    public final void markFailed()
    {
        this.failed = 1;
    }
    
    public final int getSkipped()
    {
        return this.skipped;
    }
    
    public final void markSkipped()
    {
        this.skipped = 1;
    }
    
    public final int getPaused()
    {
        return this.paused;
    }
    
    public final void markPaused()
    {
        this.paused = 1;
    }
    
    public final int getDone()
    {
        return this.done;
    }
    
    /**
     * Marks the run as done without touching progress or endTime; those need their own setters.
     */
    public final void markDone()
    {
        this.done = 1;
    }
    
    public final void setMode(int mode)
    {
        this.mode = mode;
    }
    
    public final int getMode()
    {
        return this.mode;
    }
    
    public final void setLabel(String label)
    {
        this.label = label;
    }
    
    public final String getLabel()
    {
        return this.label;
    }
    
    public final void setProgress(int progress)
    {
        this.progress = progress;
    }
    
    public final int getProgress()
    {
        return this.progress;
    }
    
    public final void setTotal(int total)
    {
        this.total = total;
    }
    
    public final int getTotal()
    {
        return this.total;
    }
    
    public final void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    
    public final long getStartTime()
    {
        return this.startTime;
    }
    
    public final void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }
    
    public final long getEndTime()
    {
        return this.endTime;
    }
}
