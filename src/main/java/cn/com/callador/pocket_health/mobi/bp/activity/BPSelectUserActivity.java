/*
 * Sets up the shared user-selection screen for blood pressure trend analysis. It names
 * BPTrendActivity as the class returned from refreshUserList, turns off both anonymous-user flags,
 * and takes the prompt text from string resources.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

//血压趋势分析前的用户选择界面
public class BPSelectUserActivity extends BaseBPSelectUserActivity
{
    @Override
    protected final Class refreshUserList()
    {
        return BPTrendActivity.class;
    }

    @Override
    protected final boolean isAnonymousOnly()
    {
        return false;
    }
    
    @Override
    protected final boolean supportsAnonymous()
    {
    	return false;
    }
    
    @Override
    protected final String getTipText()
    {
        return getResources().getString(R.string.bp_select_user_tip);
    }
}
