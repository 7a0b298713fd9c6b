package cn.com.callador.pocket_health.mobi.system.model;

/**
 * Unvalidated holder for one update offer: url stays null until set, and fileSize and validNum are
 * stored as given, with no sign or range check.
 */
public final class UpdateInfo
{
    private int versionCode;
    private int fileSize;
    private String url;
    private int  validNum;

    public final int getVersionCode() {
        return versionCode;
    }

    public final void setUrl( String url ) {
        this.url = url;
    }

    public final void setVersionCode( int versionCode ) {
        this.versionCode = versionCode;
    }

    public final int getFileSize() {
        return fileSize;
    }

    public final void setFileSize( int fileSize ) {
        this.fileSize = fileSize;
    }

    public final String getUrl() {
        return url;
    }

    public final void setValidNum(int validNum) {
        this.validNum = validNum;
    }

    public final int getValidNum() {
        return validNum;
    }
}
