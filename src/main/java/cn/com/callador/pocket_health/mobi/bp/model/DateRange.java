/*
 * Holds a labeled pair of dates. Nothing checks that the start comes before the end, and the
 * getters return the stored Date objects themselves.
 */
package cn.com.callador.pocket_health.mobi.bp.model;

import java.util.Date;

/**
 * 日期范围
 */
public final class DateRange {
    private String label;
    private Date startDate;
    private Date endDate;
    public final String getLabel() {
        return label;
    }
    public final void setLabel(String label) {
        this.label = label;
    }
    public final void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    public final Date getStartDate() {
        return startDate;
    }
    public final void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    public final Date getEndDate() {
        return endDate;
    }

    
    
    
}
