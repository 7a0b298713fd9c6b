package cn.com.callador.pocket_health.mobi.system.model;

/**
 * Unvalidated holder for one help_conf row (a screen's hide-help flag per user): className stays null until set, and hideHelp and userId are
 * stored as given, with no sign or range check.
 */
public final class HelpConf
{
    private int id;
    private int hideHelp;
    private String className;
    private int  userId;

    public final int getId() {
        return id;
    }

    public final void setClassName( String className ) {
        this.className = className;
    }

    public final void setId( int id ) {
        this.id = id;
    }

    public final int getHideHelp() {
        return hideHelp;
    }

    public final void setHideHelp( int hideHelp ) {
        this.hideHelp = hideHelp;
    }

    public final String getClassName() {
        return className;
    }

    public final void setUserId(int userId) {
        this.userId = userId;
    }

    public final int getUserId() {
        return userId;
    }
}
