/*
 * Contract exposing a uuid string and an untyped map of values.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import java.util.Map;

public interface SyncDataSource {
	public String getUuid();

	public Map getValues();
}
