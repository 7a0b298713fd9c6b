package cn.com.callador.pocket_health.mobi.sports.model;

/**
 * Adds systemId, sports and minutes to the summary; they are serialized along with the inherited
 * SportsSummary fields.
 */
public class SportsItem extends SportsSummary {

	private int systemId;
	private String sports;
	private String minutes;

	public final String getSports() {
		return sports;
	}

	public final void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public final void setSports(String sports) {
		this.sports = sports;
	}

	public final String getMinutes() {
		return minutes;
	}

	public final void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public final int getSystemId() {
		return systemId;
	}

}
