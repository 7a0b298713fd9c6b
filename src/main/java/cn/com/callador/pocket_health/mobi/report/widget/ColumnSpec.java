/*
 * Describes one CommonGrid column: a header name and a width ratio that GridAdapter multiplies by
 * the screen width, so 0.25 on 1080 px gives 270 px.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

public final class ColumnSpec {
	private String name;
	private float widthRatio;

	final CommonGrid grid;

	public ColumnSpec(CommonGrid grid) {
		this.grid = grid;
	}

	public final String getName() {
		return name;
	}

	public final void setWidthRatio(float widthRatio) {
		this.widthRatio = widthRatio;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final float getWidthRatio() {
		return this.widthRatio;
	}
}
