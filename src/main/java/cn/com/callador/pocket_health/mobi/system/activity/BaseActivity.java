package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * Frame for pages. onCreate wraps the subclass layout in base_layout. Navigation keeps a
 * newline-separated return chain of class names in the "returnClassName" extra.
 */
public abstract class BaseActivity extends CustomDialogActivity
{
    private ExitReceiver switchUserReceiver;

    /**
     * Returns the layout resource ID of the main contents for this system.
     * 
     * @return the layout resource ID of the main contents for this system
     */
    protected abstract int getLayoutId();
    
    /**
     * Setup the UI controls for this system.
     */
    protected abstract void setupViews();
    
    /**
     * Fill the return bundle when the activity is complete.
     * 
     * @param bnd the bundle to be returned to the previous level
     */
    protected abstract void fillReturnBundle(Bundle bnd);

    /**
     * Prepare for exit whether by pressing the back button or not.
     */
    protected abstract void prepareExit();
    
    /**
     * Set the title of the system in head bar.
     * 
     * @param resId the resource ID of the title text
     */
    protected final void setHeaderTitle(int resId)
    {
        this.setHeaderTitle(this.getResources().getString(resId));
    }
    
    /**
     * Set the title of the system in head bar.
     * 
     * @param title the title text to be displayed
     */
    protected final void setHeaderTitle(String title)
    {
        TextView txtTitle1 = (TextView) this.findViewById(R.id.txtCommonTitle1);
        TextView txtTitle2 = (TextView) this.findViewById(R.id.txtCommonTitle2);
        
        txtTitle1.setText(title);
        txtTitle2.setText(title);
    }

    /**
     * Set the loading progress of the system.
     * 
     * @param resId the description text resource ID
     */
    protected final void setLoadingText(int resId)
    {
        TextView txtLoading = (TextView) this.findViewById(R.id.txtLoading);
        txtLoading.setText(resId);
    }
    
    /**
     * 初始化页面
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // baseLayout：主页面的div
        this.setContentView(R.layout.base_layout);
        
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            LinearLayout vwRoot = (LinearLayout) this.findViewById(R.id.vw_root);
            vwRoot.setBackgroundResource(R.drawable.sub_page_bg_horizontal);
        }

        CharSequence systemTitle = this.getTitle();
        this.setHeaderTitle(systemTitle.toString());
        
        // vw_main：mainlayout的div，子页面只是成为vw_main的子view
        LinearLayout vwMainLayout = (LinearLayout) this.findViewById(R.id.vw_main);
        LinearLayout vwMain = new LinearLayout(BaseActivity.this);
        // A layout ID of 0 or less leaves the content area empty.
        if (this.getLayoutId() > 0)
        {
        	getLayoutInflater().inflate(this.getLayoutId(), vwMain);
        }
        LayoutParams layoutParam = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        //将子页面添加到mainlayout
        vwMain.setLayoutParams(layoutParam);
        vwMainLayout.addView(vwMain);

        // Without settings the page closes at once and setupViews never runs. The switch-user
        // receiver is registered only on this path, hence the null check in onDestroy.
        if (CheckDataHolder.getInstance() != null && CheckDataHolder.getInstance().getSettings() != null)
        {
            this.switchUserReceiver = new ExitReceiver(this, (byte) 0);
            
            IntentFilter filter = new IntentFilter();
            filter.addAction(this.getPackageName() + ".SWITCH_USER");
            this.registerReceiver(this.switchUserReceiver, filter);
            
        	setupViews();
        }
        else
        {
        	finish();
        }
    }
    
    /**
     * 注销切换用户的广播接收器
     */
    @Override
    protected void onDestroy()
    {
        if (this.switchUserReceiver != null)
        {
            this.unregisterReceiver(this.switchUserReceiver);
        }
        
    	super.onDestroy();
    }

    /**
     * 按返回键回退到上一页
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bHandled = false; // should we handle key action
        // Back is always consumed and routed through the back-button logic.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.btnBack_onClick(null);
            bHandled = true;
        }
        else
        {
            bHandled = super.onKeyDown(keyCode, event);
        }

        return bHandled;
    }

    /**
     * 返回上一层页面
     * 
     * @param view the back button
     */
    public void btnBack_onClick(View view)
    {
        
        Intent intent = getIntent();
    	// A page started for result just finishes, without fillReturnBundle. With no chain and no
    	// result request, back does nothing.
    	if (intent.getBooleanExtra("isForResult", false))
    	{
    		this.prepareExit();
    		this.finish();
    	}
    	else
    	{
    		// get the referrer to the system
            String callerClassName = this.getIntent().getStringExtra("returnClassName");
            // callerClassName format: ClassA\nClassB
            if (callerClassName != null)
            {
            	Class clsReturn = null;
                // The last line names the page to return to and the rest is passed on. Example:
                // "a.Main\nb.List" returns to b.List with chain "a.Main"; a single name returns to
                // it with an empty bundle.
                int callerClassSeparator = callerClassName.lastIndexOf("\n");
                Bundle bndNew = new Bundle();
                if (callerClassSeparator != -1)
                {
                	bndNew.putString("returnClassName", callerClassName.substring(0, callerClassSeparator));
                    
                    callerClassName = callerClassName.substring(callerClassSeparator + 1);
                }
                try
    			{
    				clsReturn = Class.forName(callerClassName);
    			} 
    			catch (ClassNotFoundException e)
    			{
    				e.printStackTrace();
    			}
    			
    			// A missing or unknown class falls back to MainActivity.
    			if(clsReturn == null)
    			{
    				clsReturn = MainActivity.class;
    			}
                
                // prepareExit runs before fillReturnBundle and before the next page starts.
                this.prepareExit();
                this.fillReturnBundle(bndNew);
                Intent returnIntent = new Intent(this, clsReturn);
                returnIntent.putExtras(bndNew);
                BaseActivity.this.startActivity(returnIntent);
                BaseActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                BaseActivity.this.finish();
            }
    	}
    }

    /**
     * 返回主页面
     * 
     * @param view the back button
     */
    public void btnHome_onClick(View view)
    {
    	this.prepareExit();
    	this.finish();
    	
		// finish only schedules the close, so starting MainActivity afterwards still takes effect.
		BaseActivity.this.startActivity(new Intent(this, MainActivity.class));
    }
    
    public void showContent()
    {
    	this.findViewById(R.id.vw_loading).setVisibility(View.GONE);
    	this.findViewById(R.id.vw_main).setVisibility(View.VISIBLE);
    	this.findViewById(R.id.vw_main).postInvalidate();
    }

	public final void showLoading() 
	{
		this.findViewById(R.id.vw_loading).setVisibility(View.VISIBLE);
	}
	
    /**
     * Set the value and tag to the view specified by ID.
     * 
     * @param viewId the ID of the view
     * @param value the value to be selected or set
     * @param tag the tag to be set
     */
    public final void setViewValue(int viewId, Object value, Object tag)
    {
        // A null value is shown as empty text.
        if (value == null)
        {
            value = "";
        }
        
        View view = this.findViewById(viewId);
        view.setTag(tag);
        // CheckBox is tested before TextView because CheckBox is itself a TextView.
        if (view instanceof CheckBox)
        {
            CheckBox checkBox = (CheckBox) view;
            checkBox.setChecked((Boolean) value);
        }
        else if (view instanceof ExtSpinner)
        {
            ExtSpinner spnText = (ExtSpinner) view;
            spnText.selectValue(value.toString());
        }
        else if (view instanceof TextView)
        {
            TextView txtText = (TextView) view;
            txtText.setText(value.toString());
        }
    }
    
    /**
     * Navigate from the current page by starting another activity.
     * 
     * @param page the page to be navigated to
     * @param bnd the bundle to be included
     */
    public final void navigate(Class page, Bundle bnd) 
    {
    	this.navigate(page, bnd, false);
    }
    
    /**
     * Navigate from the current page by starting another activity.
     * 
     * @param page the page to be navigated to
     * @param bnd the bundle to be included
     * @param resultCode the request code; a positive value starts the activity for result
     */
    public final void navigate(Class page, Bundle bnd, int resultCode) 
    {
        this.navigate(page, bnd, false, resultCode);
    }

    /**
     * Navigate from the current page by starting another activity.
     * 
     * @param page the page to be navigated to
     * @param bnd the bundle to be included
     * @param copyCurrent whether the return chain is passed on without adding the current page
     */
    public final void navigate(Class page, Bundle bnd, boolean copyCurrent)
    {
    	this.navigate(page, bnd, copyCurrent, 0);
    }
    
    /**
     * Navigate from the current page by starting another activity.
     * 
     * @param page the page to be navigated to
     * @param bnd the bundle to be included
     * @param copyCurrent whether the return chain is passed on without adding the current page
     * @param resultCode the request code; a positive value starts the activity for result
     */
    public final void navigate(Class page, Bundle bnd, boolean copyCurrent, int resultCode)
    {
        String callerClassName = this.getIntent().getExtras().getString("returnClassName");
        // Call a new activity named by page.class
        Intent intent = new Intent(this, page);

        // Example: chain "a.Main" from page b.List gives "a.Main\nb.List"; an empty or absent
        // chain gives just "b.List". copyCurrent passes the chain on unchanged.
        if (!copyCurrent)
        {
            // before navigate to the next page, append the current class name to the return chain
            callerClassName = (callerClassName == null ? "" : callerClassName)
                    + (((callerClassName == null || callerClassName.length() == 0) ? "" : "\n") + this.getClass().getName());
        }
        // Writes into the caller's bundle, which must not be null.
        bnd.putString("returnClassName", callerClassName);
        
        // Only a positive code marks the start as for result, which makes back just finish that
        // page.
        if(resultCode>0)
        {
        	bnd.putBoolean("isForResult", true);
        }

        intent.putExtras(bnd);
        if(resultCode>0)
        {
        	this.startActivityForResult(intent,resultCode);
        }
        else
        {
	        // Plain navigation closes this page after prepareExit; for-result navigation keeps it
	        // open underneath.
	        this.prepareExit();
	        this.startActivity(intent);
	        this.finish();
        }
    }
}
