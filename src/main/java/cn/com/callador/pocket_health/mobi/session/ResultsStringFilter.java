/*
 * The NameResolver that loadResults gives to JsonMapper; it resolves every name to an empty
 * string.
 */
package cn.com.callador.pocket_health.mobi.session;

import cn.com.callador.pocket_health.mobi.util.NameResolver;

final class ResultsStringFilter implements NameResolver {
    @Override
    public final String resolve(String name) {
        return "";
    }
}
