package cn.com.callador.pocket_health.mobi.astigmatism.model;

import java.util.Date;

public final class AstigmatismRecord
{
    private int recordId;
    private int leftEyeOk;
    private int rightEyeOk;
    private int localUserId;
    private Date testDate;
    private int healthLevel;
    private String remark;

    public final int getRecordId()
    {
        return recordId;
    }

    public final void setLeftEyeOk(int leftEyeOk)
    {
        this.leftEyeOk = leftEyeOk;
    }

    public final void setRemark(String remark)
    {
        this.remark = remark;
    }

    public final void setTestDate(Date testDate)
    {
        this.testDate = testDate;
    }

    public final int getLeftEyeOk()
    {
        return leftEyeOk;
    }

    public final void setRightEyeOk(int rightEyeOk)
    {
        this.rightEyeOk = rightEyeOk;
    }

    public final int getRightEyeOk()
    {
        return rightEyeOk;
    }

    public final void setLocalUserId(int localUserId)
    {
        this.localUserId = localUserId;
    }

    public final int getLocalUserId()
    {
        return localUserId;
    }

    public final void setHealthLevel(int healthLevel)
    {
        this.healthLevel = healthLevel;
    }

    public final Date getTestDate()
    {
        return testDate;
    }

    public final int getHealthLevel()
    {
        return healthLevel;
    }

    public final String getRemark()
    {
        return remark;
    }
}
