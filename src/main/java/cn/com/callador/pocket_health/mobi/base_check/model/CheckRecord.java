/*
 * Groups one check record: the user it belongs to, a Record from the bp model and an EcgRecord,
 * plus a record type, a sequence number, a time string, a float score, a name, a note and a
 * remark. Setters assign the references they are given, so this object shares the UserInfo, Record
 * and EcgRecord instances with the caller instead of copying them, and getters return those same
 * instances.
 */
package cn.com.callador.pocket_health.mobi.base_check.model;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

public final class CheckRecord
{
    private UserInfo user;
    /**
     * bpRecord and ecgRecord are independent fields; both, either or neither may be set, and
     * nothing ties them to recordType.
     */
    private Record bpRecord;
    private EcgRecord ecgRecord;
    private int recordType;
    private int sequence;
    /**
     * time is kept as a String and is never parsed or validated, so its format is whatever the
     * caller stores.
     */
    private String time;
    /**
     * No range is enforced on score; it reads 0 until set.
     */
    private float score;
    private String name;
    private String note;
    private String remark;
    
    public final void setUser(UserInfo user)
    {
        this.user = user;
    }
    
    public final UserInfo getUser()
    {
        return this.user;
    }
    
    public final void setBpRecord(Record bpRecord)
    {
        this.bpRecord = bpRecord;
    }
    
    public final Record getBpRecord()
    {
        return this.bpRecord;
    }
    
    public final void setEcgRecord(EcgRecord ecgRecord)
    {
        this.ecgRecord = ecgRecord;
    }
    
    public final EcgRecord getEcgRecord()
    {
        return this.ecgRecord;
    }
    
    public final void setRecordType(int recordType)
    {
        this.recordType = recordType;
    }
    
    public final int getRecordType()
    {
        return this.recordType;
    }
    
    public final void setSequence(int sequence)
    {
        this.sequence = sequence;
    }
    
    public final int getSequence()
    {
        return this.sequence;
    }
    
    public final void setTime(String time)
    {
        this.time = time;
    }
    
    public final String getTime()
    {
        return this.time;
    }
    
    public final void setScore(float score)
    {
        this.score = score;
    }
    
    public final float getScore()
    {
        return this.score;
    }
    
    public final void setName(String name)
    {
        this.name = name;
    }
    
    public final String getName()
    {
        return this.name;
    }
    
    public final void setNote(String note)
    {
        this.note = note;
    }
    
    public final String getNote()
    {
        return this.note;
    }
    
    public final void setRemark(String remark)
    {
        this.remark = remark;
    }
    
    public final String getRemark()
    {
        return this.remark;
    }
}
