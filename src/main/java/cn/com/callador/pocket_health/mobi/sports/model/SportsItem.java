package cn.com.callador.pocket_health.mobi.sports.model;

/**
 * Adds count, title and subtitle to the summary; they are serialized along with the inherited
 * SportsSummary fields.
 */
public class SportsItem extends SportsSummary {

	private int count;
	private String title;
	private String subtitle;

	public final String getTitle() {
		return title;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final int getCount() {
		return count;
	}

}
