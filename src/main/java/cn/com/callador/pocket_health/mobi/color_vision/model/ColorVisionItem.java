/*
 * Holds one color vision plate: its database and test ids, the itemId that names its image, and up
 * to four answer choices, each paired with a remark. ColorVisionTestActivity fills it from the
 * remote item list and shows each non-empty option text. It tags each row with the matching
 * remark, which is what gets recorded when that row is chosen.
 */
package cn.com.callador.pocket_health.mobi.color_vision.model;

/**
 * Bean: ColorVisionItem
 * 
 */
public final class ColorVisionItem {
    
    private int id;
    
    /**
     * Copied into the report bundle from the first item when the test ends.
     */
    private int testId;
    
    /**
     * Key into the downloaded bitmap map and suffix of the bundled image asset path.
     */
    private String itemId;
    
    /**
     * Text shown for choice A; a null or empty value leaves the choice out.
     */
    private String optionA;
    
    /**
     * Remark for choice A. On selection it is compared with the normal remark string and added to
     * the result if it differs.
     */
    private String remarkA;
    
    private String optionB;
    
    private String remarkB;
    
    private String optionC;
    
    private String remarkC;
    
    private String optionD;
    
    private String remarkD;

    public final int getTestId() {
        return testId;
    }

    public final void setId(int value) {
        this.id = value;
    }

    public final void setItemId(String value) {
        this.itemId = value;
    }

    public final String getItemId() {
        return itemId;
    }

    public final void setTestId(int value) {
        this.testId = value;
    }

    public final void setOptionA(String value) {
        this.optionA = value;
    }

    public final String getOptionA() {
        return optionA;
    }

    public final void setRemarkA(String value) {
        this.remarkA = value;
    }

    public final String getRemarkA() {
        return remarkA;
    }

    public final void setOptionB(String value) {
        this.optionB = value;
    }

    public final String getOptionB() {
        return optionB;
    }

    public final void setRemarkB(String value) {
        this.remarkB = value;
    }

    public final String getRemarkB() {
        return remarkB;
    }

    public final void setOptionC(String value) {
        this.optionC = value;
    }

    public final String getOptionC() {
        return optionC;
    }

    public final void setRemarkC(String value) {
        this.remarkC = value;
    }

    public final String getRemarkC() {
        return remarkC;
    }

    public final void setOptionD(String value) {
        this.optionD = value;
    }

    public final String getOptionD() {
        return optionD;
    }

    public final void setRemarkD(String value) {
        this.remarkD = value;
    }

    public final String getRemarkD() {
        return remarkD;
    }
    
}
