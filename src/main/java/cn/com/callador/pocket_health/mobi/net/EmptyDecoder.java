/*
 * A NameResolver that ignores its input and returns an empty string for every value; ServerApi
 * uses it when no other resolver is set.
 */
package cn.com.callador.pocket_health.mobi.net;

import cn.com.callador.pocket_health.mobi.util.NameResolver;

final class EmptyDecoder implements NameResolver
{

    final ServerApi owner;

    EmptyDecoder(ServerApi serverapi)
    {
        super();
        owner = serverapi;
    }

    @Override
    public final String resolve(String value)
    {
        return "";
    }
}
