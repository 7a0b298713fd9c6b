/*
 * Lets JsonMapper callers map a JSON "class" value to the class name that is actually loaded.
 */
package cn.com.callador.pocket_health.mobi.util;

public interface NameResolver {

    String resolve(String name);

}
