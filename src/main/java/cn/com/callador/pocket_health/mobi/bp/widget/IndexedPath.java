/*
 * A Path that also carries an int index and the WeveFormView it belongs to.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.graphics.Path;

final class IndexedPath extends Path {
	private int index;

	final WeveFormView view;

	private IndexedPath(WeveFormView view) {
		super();
		this.view = view;
	}

	/**
	 * The byte argument is ignored.
	 */
	IndexedPath(WeveFormView view, byte unused) {
		this(view);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
