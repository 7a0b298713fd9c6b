/*
 * Pairs an int index with a name; both start at zero and null and are stored as given.
 */
package cn.com.callador.pocket_health.mobi.sports.model;

public final class NamedIndex {
	private int index;
	private String name;
	public final int getIndex() {
		return index;
	}
	public final void setIndex(int index) {
		this.index = index;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final String getName() {
		return name;
	}
	
	
}
