/*
 * A serializable pair of a name and a parameter map; Java serialization succeeds only if the map
 * and its values are serializable too.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import java.io.Serializable;
import java.util.Map;

final class SyncPayload implements Serializable {
	private String name;
	
	public final String getName() { return name; }
	
	public final void setName(String name) { this.name = name; }
	
	public SyncPayload() {}
	
	public final void setParams(Map params) { this.params = params; }
	
	public final Map getParams() { return params; }
	
	private Map params;
}
