/*
 * Provides one shared client for the cloud report server calls. Each method builds a URL from the
 * configured base plus a cloudsReport.action method name and posts the given parameters through
 * the inherited post.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.api;

import cn.com.callador.pocket_health.mobi.net.ServerApi;

import java.util.List;
import java.util.Map;

/**
 * 云报告单例访问类
 *
 */
public final class CloudsReportApi extends ServerApi {

	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object.
	 */
	private static CloudsReportApi instance = new CloudsReportApi();

	private CloudsReportApi() {
	}

	public static CloudsReportApi getInstance() {
		return instance;
	}

	public Object querySymptoms(Map<String, ?> params) {

		// The base URL comes from appConfig.getSubtitle(), so every request follows that
		// configured value.
		String url = appConfig.getSubtitle()
		        + "/cloudsReport.action?method=querySymptoms";
		// The cast makes a non-List response fail with ClassCastException here instead of at the
		// caller.
		return (List<?>) post(url, params);
	}

	public Object queryDiseaseBySymptomId(Map<String, ?> params) {

		String url = appConfig.getSubtitle()
		        + "/cloudsReport.action?method=queryDiseaseBySymptomId";
		return (List<?>) post(url, params);
	}

	public Object queryDiseaseById(Map<String, ?> params) {

		String url = appConfig.getSubtitle()
		        + "/cloudsReport.action?method=queryDiseaseById";
		// Unlike the two list queries, this result and those of the methods below are returned
		// without a cast.
		Object result = post(url, params);

		return result;
	}

	public Object queryHotKeywords(Map<String, ?> params) {

		String url = appConfig.getSubtitle()
		        + "/cloudsReport.action?method=queryHotKeywords";
		return post(url, params);
	}

	public Object queryBodyParts(Map<String, ?> params) {

		String url = appConfig.getSubtitle()
		        + "/cloudsReport.action?method=queryBodyParts";
		return post(url, params);
	}
}
