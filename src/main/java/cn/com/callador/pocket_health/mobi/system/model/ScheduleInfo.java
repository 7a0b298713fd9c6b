package cn.com.callador.pocket_health.mobi.system.model;

/**
 * Unvalidated holder: nothing ties step, total and remaining together, so remaining may exceed
 * total, and title stays null until set.
 */
public final class ScheduleInfo
{
    private int   kind;
    private int   step;
    private String title;
    private int   total;
    private int  remaining;

    public final int getStep() {
        return step;
    }

    public final void setTitle( String title ) {
        this.title = title;
    }

    public final void setKind( int kind ) {
        this.kind = kind;
    }

    public final String getTitle() {
        return title;
    }

    public final void setStep( int step ) {
        this.step = step;
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal( int total ) {
        this.total = total;
    }

    public final int getRemaining() {
        return remaining;
    }

    public final void setRemaining( int remaining ) {
        this.remaining = remaining;
    }
}
