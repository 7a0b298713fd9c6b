/*
 * Starts each given class in array order by passing an explicit Intent to context.startService;
 * the results of startService are not checked.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.content.Intent;

/**
 * 启动后台服务
 */
public final class ServiceStarter {
    private ServiceStarter() {
    }

    /**
     * 依次启动给出的服务，空列表什么也不做。
     */
    public static void startServices(Context context, Class... services) {
        for (int i = 0; i < services.length; i++) {
            context.startService(new Intent(context, services[i]));
        }
    }
}
