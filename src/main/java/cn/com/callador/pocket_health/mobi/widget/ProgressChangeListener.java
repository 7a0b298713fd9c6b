/*
 * ScrollLayout calls it with the new page only when the page number actually changes.
 */
package cn.com.callador.pocket_health.mobi.widget;

/**
 * 进度改变监听器
 */
public interface ProgressChangeListener {
    void onProgressChanged(int index);
}
