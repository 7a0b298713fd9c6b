package cn.com.callador.pocket_health.mobi.system.model;

/**
 * Holds code, mode and size with no checks; AboutSystemActivity fills mode and size from a summary
 * and saves it.
 */
public final class DeviceInfo
{
    private int code;
    private int mode;
    private int size;

    public final int getCode() {
        return code;
    }

    public final void setCode( int code ) {
        this.code = code;
    }

    public final int getSize() {
        return size;
    }

    public final void setSize( int size ) {
        this.size = size;
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode( int mode ) {
        this.mode = mode;
    }
}
