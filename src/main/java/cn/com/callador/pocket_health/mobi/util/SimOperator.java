/*
 * Mutable holder for one operator entry, which SimOperatorChecker fills from the sim_operators XML
 * resource and filters by its id bits.
 */
package cn.com.callador.pocket_health.mobi.util;

public final class SimOperator {
    /**
     * Treated as a bit set and matched bitwise against the avail_sim_operator mask.
     */
    private int id;
    private String name;
    private String shortName;
    private String cardName;
    /**
     * Comma-split prefixes: codes are matched against subscriber identifiers and phoneNums against
     * phone numbers, both with startsWith.
     */
    private String[] codes;
    private String[] phoneNums;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setCodes(String[] codes) {
        this.codes = codes;
    }

    public final String getName() {
        return name;
    }

    public final void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public final void setPhoneNums(String[] phoneNums) {
        this.phoneNums = phoneNums;
    }

    public final void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public final String[] getCodes() {
        return codes;
    }


    public final String[] getPhoneNums() {
        return phoneNums;
    }

    public final String getCardName() {
        return cardName;
    }
}
