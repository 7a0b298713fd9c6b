/*
 * Holds one astigmatism test result for saving and syncing. In the shown code, AstigmatismTest
 * sets leftEyeOk and rightEyeOk to 1 for a passing eye and 0 for a failing one. AstigmatismReport
 * sets healthLevel to 0 when both eyes pass and 1 otherwise. id has a getter but no setter in this
 * class.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.model;

import java.util.Date;

public final class AstigmatismRecord
{
    private int id;
    private int leftEyeOk;
    private int rightEyeOk;
    private int userId;
    private Date testDate;
    private int healthLevel;
    private String remark;

    public final int getId()
    {
        return id;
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

    public final void setUserId(int userId)
    {
        this.userId = userId;
    }

    public final int getUserId()
    {
        return userId;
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
