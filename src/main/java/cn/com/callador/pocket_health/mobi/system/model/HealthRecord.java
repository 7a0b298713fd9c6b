/*
 * Carries seventeen values between callers as one object: three floats, ten ints, two longs and
 * two Strings, each with one getter and one setter. Because the class is final, no subclass can
 * add checks to these accessors.
 */
package cn.com.callador.pocket_health.mobi.system.model;

/**
 * Plain mutable holder: each setter stores its argument unchecked and each getter hands it back,
 * so no field is validated or clamped here. Numeric fields start at 0 and btAddress and deviceSid at null
 * until set, so readers must treat null as unset. Nothing relates tempEmvCorrect to tempKValue or tempBodyCorrect, or
 * onlineUserId to usedSeconds; any such rule lives with the callers.
 */
public final class HealthRecord
{
    private float tempKValue;
    /**
     * Plain int assigned only through setId; no identifier is generated here.
     */
    private int id;
    /**
     * This and the other int fields keep any int they are given; nothing limits them to 0 and 1.
     */
    private int tempCorrected;
    private int showTempCorrectAlert;
    private int playSportsSound;
    /**
     * Stored as given with no format check; getBtAddress returns the same String reference.
     */
    private String btAddress;
    private String deviceSid;
    /**
     * The three temperature values are independent floats with float precision, so repeated small
     * corrections can round.
     */
    private float tempEmvCorrect;
    private float tempBodyCorrect;
    private int playHelpAudio;
    /**
     * Declared long, so values beyond the int range are stored without truncation.
     */
    private long onlineUserId;
    /**
     * long keeps totals above 2,147,483,647 seconds that an int could not hold.
     */
    private long usedSeconds;
    private int lockDevice;
    private int receiveOnlineMessage;
    private int showCheckHelp;
    private int rememberUserSelection;
    private int netConnectionPrompt;

    public final int getTempCorrected() {
        return tempCorrected;
    }
    
    /**
     * final on a parameter only stops reassignment inside the setter; it does not change what
     * callers see.
     */
    public final void setTempKValue(final float tempKValue) {
    	this.tempKValue = tempKValue;
    }

    public final void setTempCorrected( int tempCorrected ) {
        this.tempCorrected = tempCorrected;
    }
    
    public final void setOnlineUserId(final long onlineUserId) {
    	this.onlineUserId = onlineUserId;
    }

    public final void setBtAddress(final String btAddress) {
    	this.btAddress = btAddress;
    }

    public final int getShowCheckHelp() {
        return showCheckHelp;
    }

    public final void setTempBodyCorrect(final float tempBodyCorrect) {
    	this.tempBodyCorrect = tempBodyCorrect;
    }

    public final void setShowCheckHelp( int showCheckHelp ) {
        this.showCheckHelp = showCheckHelp;
    }
    public final void setUsedSeconds(final long usedSeconds) {
    	this.usedSeconds = usedSeconds;
    }

    public final void setDeviceSid(final String deviceSid) {
    	this.deviceSid = deviceSid;
    }

    public final float getTempKValue() {
        return tempKValue;
    }
    
    public final void setTempEmvCorrect(final float tempEmvCorrect) {
    	this.tempEmvCorrect = tempEmvCorrect;
    }

    public final void setShowTempCorrectAlert( int showTempCorrectAlert ) {
        this.showTempCorrectAlert = showTempCorrectAlert;
    }

    public final float getTempBodyCorrect() {
        return tempBodyCorrect;
    }

    public final void setId( int id ) {
        this.id = id;
    }

    public final float getTempEmvCorrect() {
        return tempEmvCorrect;
    }

    public final void setLockDevice( int lockDevice ) {
        this.lockDevice = lockDevice;
    }

    public final int getShowTempCorrectAlert() {
        return showTempCorrectAlert;
    }
    
    public final void setRememberUserSelection( int rememberUserSelection ) {
        this.rememberUserSelection = rememberUserSelection;
    }

    public final int getId() {
        return id;
    }

    public final void setNetConnectionPrompt( int netConnectionPrompt ) {
        this.netConnectionPrompt = netConnectionPrompt;
    }

    public final String getBtAddress() {
        return btAddress;
    }

    public final void setPlaySportsSound(final int playSportsSound ) {
       this.playSportsSound = playSportsSound;
    }

    public final long getOnlineUserId() {
        return onlineUserId;
    }

    public final void setPlayHelpAudio(final int playHelpAudio) {
    	this.playHelpAudio = playHelpAudio;
    }

    public final long getUsedSeconds() {
        return usedSeconds;
    }

    public final void setReceiveOnlineMessage(final int receiveOnlineMessage) {
    	this.receiveOnlineMessage = receiveOnlineMessage;
    }

    public final int getLockDevice() {
        return lockDevice;
    }

    public final int getRememberUserSelection() {
        return rememberUserSelection;
    }

    public final int getNetConnectionPrompt() {
        return netConnectionPrompt;
    }

    public final int getPlaySportsSound() {
        return playSportsSound;
    }

    public final int getPlayHelpAudio() {
        return playHelpAudio;
    }

    public final int getReceiveOnlineMessage() {
        return receiveOnlineMessage;
    }

    public final String getDeviceSid() {
        return deviceSid;
    }
}
