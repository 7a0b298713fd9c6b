/*
 * Mutable record for one OTA flag row: each setter stores its argument unchanged and each getter
 * returns it. Java's zero and null are the only defaults.
 */
package cn.com.callador.pocket_health.mobi.system.model;

/**
 * 在线更新标记(ota_flag_table 的一行)。Unvalidated holder: nothing ties id, fileSize and validNum
 * together, and downloadUrl stays null until set.
 */
public final class OtaFlag
{
    private int   otaFlag;
    private int   id;
    private String downloadUrl;
    /**
     * Held as an int, so sizes above 2147483647 cannot be stored here.
     */
    private int   fileSize;
    private int  validNum;

    public final int getId() {
        return id;
    }

    public final void setDownloadUrl( String downloadUrl ) {
        this.downloadUrl = downloadUrl;
    }

    public final void setOtaFlag( int otaFlag ) {
        this.otaFlag = otaFlag;
    }

    public final String getDownloadUrl() {
        return downloadUrl;
    }

    public final void setId( int id ) {
        this.id = id;
    }

    public final int getFileSize() {
        return fileSize;
    }

    public final void setFileSize( int fileSize ) {
        this.fileSize = fileSize;
    }

    public final int getValidNum() {
        return validNum;
    }

    public final void setValidNum( int validNum ) {
        this.validNum = validNum;
    }
}
