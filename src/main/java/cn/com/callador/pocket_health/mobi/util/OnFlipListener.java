package cn.com.callador.pocket_health.mobi.util;

/**
 * 翻页监听器接口
 */
public interface OnFlipListener{
}
