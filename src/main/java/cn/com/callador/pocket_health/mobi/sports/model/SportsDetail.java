/*
 * Carries one participant's standing for display: nickname, avatar URL and remark, plus
 * participant count, rank, best result and streak. Getters and setters pass values straight
 * through, and rank and total are independent fields with no link kept between them.
 */
package cn.com.callador.pocket_health.mobi.sports.model;

/**
 *  会话数据详情<br>
 * 
 * 
 */
public final class SportsDetail {
	/**
	 * These three strings start null until set; avatarUrl is held as plain text, not parsed.
	 */
	private String nickname;
	private String avatarUrl;
	private String remark;
	/** 参与人数 */
	private int total;
	/** 会话排名 */
	private int rank;
	/** 历史最佳 */
	private int best;
	/** 连胜记录 */
	private int streak;

	public final int getTotal() {
		return total;
	}

	public final void setTotal(int total) {
		this.total = total;
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final int getBest() {
		return best;
	}

	public final void setBest(int best) {
		this.best = best;
	}

	public final void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public final int getStreak() {
		return streak;
	}

	public final void setStreak(int streak) {
		this.streak = streak;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final int getRank() {
		return rank;
	}

	public final void setRank(int rank) {
		this.rank = rank;
	}

	public final String getNickname() {
		return nickname;
	}

	public final String getAvatarUrl() {
		return avatarUrl;
	}

	public final String getRemark() {
		return remark;
	}

}
