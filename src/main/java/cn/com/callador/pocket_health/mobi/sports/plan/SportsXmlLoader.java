/*
 * Reads two bundled XML resources with a pull parser. loadSports turns each sports element into a
 * SportsItem. Its minutes and sports fields are comma lists built from the element's section
 * children in document order, so the two lists stay index-aligned. loadPlanTemplates keeps only
 * the plan_template elements whose apply attribute occurs in the catalog string, and copies their
 * attributes into SportsDetail fields. In both methods, an exception stops parsing and the entries
 * collected so far are returned, and the parser is closed in every case.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.content.Context;
import android.content.res.XmlResourceParser;

import cn.com.callador.pocket_health.mobi.sports.model.SportsDetail;
import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class SportsXmlLoader {
	public static List loadSports(Context context) {
		List<SportsItem> data = new ArrayList<SportsItem>();

		XmlResourceParser xmlParser = context.getResources().getXml(
				R.xml.custom_sports);
		try {
			SportsItem item = null;
			// getEventType reads the current event and next() at the bottom of the loop advances,
			// so every branch must fall through to next().
			while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = xmlParser.getName();
					if (tagName.equals("sports")) {
						item = new SportsItem();
						item.setSystemId(Integer.parseInt(xmlParser
								.getAttributeValue(null, "code")));
						// The xml code is the system id (code and count were one field).
						item.setSystemId(item.getSystemId());

						item.setName(xmlParser.getAttributeValue(null, "name"));
						item.setMinutes("");
						item.setSports("");

					} else if (tagName.equals("section")) {
						// Example: sections (10, A) and (5, B) give minutes "10,5" and sports
						// "A,B". The comma is skipped for the first section.
						item.setMinutes(item.getMinutes()
								+ (item.getMinutes().length() == 0 ? "" : ",")
								+ xmlParser.getAttributeValue(null, "minutes"));

						item.setSports(item.getSports()
								+ (item.getSports().length() == 0 ? "" : ",")
								+ xmlParser.getAttributeValue(null, "type"));
					}
				} else if (xmlParser.getEventType() == XmlPullParser.END_TAG
						&& xmlParser.getName().equals("sports")) {
					// An item is added only at its closing tag, so a sports element interrupted by
					// an exception is not returned.
					data.add(item);
				}
				xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xmlParser.close();
		}
		return data;
	}

	/**
	 * 装入系统内置运动方案
	 */
	public static List loadPlanTemplates(Context context, String catalog) {
		List data = new ArrayList();
		XmlResourceParser xmlParser = context.getResources().getXml(
				R.xml.sports_plan_template);
		try {
			SportsDetail detail = null;

			while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = xmlParser.getName();
					if (tagName.equals("plan_template")) {
						String applicable = xmlParser.getAttributeValue(null,
								"apply");
						// This is a substring test: apply "3" matches the catalog "1,3", but it
						// also matches "13".
						if (catalog.indexOf(applicable) != -1) {
							detail = new SportsDetail();
							// The attributes land in fields with other names: level goes to total,
							// name to avatarUrl, minMinutes to best, maxMinutes to streak, days to
							// rank and sports to nickname.
							detail.setTotal(Integer.parseInt(xmlParser
									.getAttributeValue(null, "level")));
							detail.setAvatarUrl(xmlParser.getAttributeValue(
									null, "name"));
							detail.setBest(Integer.parseInt(xmlParser
									.getAttributeValue(null, "minMinutes")));
							detail.setStreak(Integer.parseInt(xmlParser
									.getAttributeValue(null, "maxMinutes")));
							detail.setRank(Integer.parseInt(xmlParser
									.getAttributeValue(null, "days")));
							detail.setNickname(xmlParser.getAttributeValue(null,
									"sports"));
							detail.setRemark(applicable);
							data.add(detail);
						}
					}
				}
				xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xmlParser.close();
		}
		return data;
	}
}
