package cn.com.callador.pocket_health.mobi.bp.widget;

/**
 * Callbacks carry only int indexes; receivers find the matching point or record themselves.
 */
public interface SelectionListener {
	
	/**
	 * 选择一个点触发的事件
	 * 
	 * @param index 点的索引
	 */
	public void onItemSelected(int index);
	
	
	/**
	 * 选择一个范围的事件
	 * 
	 * @param start 起始点的索引
	 * @param end 最后一个点的索引
	 */
	public void onRangeSelected(int start, int end);
}
