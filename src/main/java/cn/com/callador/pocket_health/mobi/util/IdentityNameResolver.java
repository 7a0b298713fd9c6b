/*
 * Default resolver that returns each class name unchanged, so JsonMapper loads exactly the named
 * class.
 */
package cn.com.callador.pocket_health.mobi.util;

final class IdentityNameResolver implements NameResolver {

    @Override
    public final String resolve(String name) {
        return name;
    }

}
