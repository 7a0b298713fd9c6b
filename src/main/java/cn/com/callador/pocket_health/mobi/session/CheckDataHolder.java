/*
 * Keeps the state of one check session in a process-wide singleton created at class load. It
 * covers the step and two bundles, settings, the user and guest user, titles, age and sex, the
 * report, history and measured values, and the rule and result lists. Setters store the reference
 * they are given and getters return it, so all callers share the same objects. Each field reads as
 * null or 0 until it is set, and CheckRulesLoader fills the rules and results and reads them back
 * in its lookups.
 */
package cn.com.callador.pocket_health.mobi.session;

import android.os.Bundle;

import java.util.List;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.system.model.HealthRecord;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

public final class CheckDataHolder {
	private static CheckDataHolder instance = new CheckDataHolder();

	private int step;
	private Bundle extras;
	private Bundle savedState;
	private HealthRecord settings;
	private String code;
	private String label;

	private UserInfo user;

	private String title;
	private String subtitle;
	private int sex;
	private int age;

	private String remark;
	private CheckRecord report;
	private List history;
	private float[] values;
	/**
	 * A raw List of CheckData, replaced by CheckRulesLoader.loadRules or parseCloudData and read
	 * by findRulesFor.
	 */
	private List rules;
	/**
	 * A raw List of CheckResult; findResultsFor and findResultsByIds iterate over it, so it must
	 * be set before they are called.
	 */
	private List results;
	private UserInfo guestUser;

	private CheckDataHolder() {
	}

	public static CheckDataHolder getInstance() {
		return instance;
	}

	public final CheckRecord getReport() {
		return report;
	}

	public final void setStep(int step) {
		this.step = step;
	}

	public final void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public final void setReport(CheckRecord report) {
		this.report = report;
	}

	public final void setSettings(HealthRecord settings) {
		this.settings = settings;
	}

	public final void setUser(UserInfo user) {
		this.user = user;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setRules(List rules) {
		this.rules = rules;
	}

	public final void setValues(float[] values) {
		this.values = values;
	}

	public final void setAge(int age) {
		this.age = age;
	}

	public final void setSavedState(Bundle savedState) {
		this.savedState = savedState;
	}

	public final void setGuestUser(UserInfo guestUser) {
		this.guestUser = guestUser;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final void setResults(List results) {
		this.results = results;
	}

	/**
	 * Returns the live list, so any change a caller makes is seen by every later lookup.
	 */
	public final List getRules() {
		return rules;
	}

	public final void setSex(int sex) {
		this.sex = sex;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final void setHistory(List history) {
		this.history = history;
	}

	public final List getResults() {
		return results;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final HealthRecord getSettings() {
		return settings;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final Bundle getExtras() {
		return extras;
	}

	public final int getStep() {
		return step;
	}

	public final String getTitle() {
		return title;
	}

	public final Bundle getSavedState() {
		return savedState;
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final String getRemark() {
		return remark;
	}

	public final List getHistory() {
		return history;
	}

	public final float[] getValues() {
		return values;
	}

	public final UserInfo getUser() {
		return user;
	}

	public final int getAge() {
		return age;
	}

	public final int getSex() {
		return sex;
	}

	public final UserInfo getGuestUser() {
		return guestUser;
	}

	public final String getCode() {
		return code;
	}

	public final String getLabel() {
		return label;
	}
}
