/*
 * Receives the index of the newly chosen item and answers with a boolean.
 */
package cn.com.callador.pocket_health.mobi.widget;

/**
 * 选项切换监听器
 */
public interface ItemSelectListener {
    boolean onItemSelect(int index);
}
