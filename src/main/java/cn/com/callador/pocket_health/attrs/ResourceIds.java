/*
 * Groups fixed integer resource identifiers into public static arrays, one array per set. Nothing
 * in this class computes or changes them at runtime.
 */
package cn.com.callador.pocket_health.attrs;

public final class ResourceIds {
	public static final int[] extSpinnerAttrs = {2130771970, 2130771971, 2130771972};

	public static final int[] healthChartViewAttrs = {2130771973, 2130771974};

	public static final int[] htmlTextViewAttrs = {2130771977};

	public static final int[] iconButtonAttrs = {2130771968, 2130771969};

	public static final int[] imageViewExAttrs = {2130771978};

	public static final int[] letterIndexViewAttrs = {2130771975, 2130771976};
}
