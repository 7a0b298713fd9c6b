package cn.com.callador.pocket_health.mobi.system.model;

/**
 * Holds id, hardwareSoftVersion and hardwareVersion with no checks; AboutSystemActivity fills hardwareSoftVersion and hardwareVersion from a summary
 * and saves it.
 */
public final class DeviceInfo
{
    private int id;
    private int hardwareSoftVersion;
    private int hardwareVersion;

    public final int getId() {
        return id;
    }

    public final void setId( int id ) {
        this.id = id;
    }

    public final int getHardwareVersion() {
        return hardwareVersion;
    }

    public final void setHardwareVersion( int hardwareVersion ) {
        this.hardwareVersion = hardwareVersion;
    }

    public final int getHardwareSoftVersion() {
        return hardwareSoftVersion;
    }

    public final void setHardwareSoftVersion( int hardwareSoftVersion ) {
        this.hardwareSoftVersion = hardwareSoftVersion;
    }
}
