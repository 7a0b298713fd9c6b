/*
 * Decides whether this device and its SIM may use the app, based on settings held in string and
 * XML resources. checkSimOperator reads fixed fields of the device SID from CheckDataHolder and
 * returns either "success" or a message filled from a template. getSimOperators parses the
 * sim_operators XML once, keeps the operators allowed by the avail_sim_operator bit mask and
 * caches them in simOperators. isPhoneNumberAvailable and isSimCodeAvailable then match that list
 * by prefix.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SIM卡信息检验 类
 */
public final class SimOperatorChecker {
    /**
     * Filled lazily by getSimOperators and never rebuilt; both availability checks read it
     * directly after calling that method.
     */
    private List simOperators;

    public static String checkSimOperator(Context context) {
        // 根据客户配置,判断此客户是否可在此平台上使用?可使用,即表示成功,不可用则返回信息
        String strResult = "";
        String guestUser = CheckDataHolder.getInstance().getSettings().getDeviceSid();

        // A missing or empty SID passes every check.
        if (guestUser == null || guestUser.length() == 0) {
            strResult = "success";
        } else {
            strResult = "";
            // The SID has fixed positions: characters 5-6 are the province, 7 is the operator
            // digit and 8-9 are the dealer; a SID shorter than 10 characters makes substring
            // throw.
            String provinceId = guestUser.substring(5, 7);
            // Province "99" is always accepted, and so is any province when the comma list
            // province_ids contains "0" or the exact id.
            boolean availProvince = provinceId.equals("99");
            String[] canProvinceStrs = context.getString(R.string.province_ids).split(",");
            for (int i = 0; i < canProvinceStrs.length; i++) {
                if (canProvinceStrs[i].equals("0") || canProvinceStrs[i].equals(provinceId)) {
                    availProvince = true;
                    break;
                }
            }

            int simOperatorId = 0X10000;// 未匹配到卡类型时的默认值
            String simOperatorStr = guestUser.substring(7, 8);
            boolean availOperator = false;
            // avail_sim_operator is a bit mask of operator ids; 0 accepts any operator, and a
            // non-numeric value makes parseInt throw.
            int availSimOperator = Integer.parseInt(context.getResources().getString(R.string.avail_sim_operator));

            if (simOperatorStr.equals("9") || availSimOperator == 0)
                availOperator = true;

            // Digits 1, 2, 3 and 4 map to bits 1, 4, 2 and 8; any other digit keeps 0x10000, which
            // passes the mask test only if the mask has that bit.
            if (simOperatorStr.equals("1"))
                simOperatorId = 0X01;
            else if (simOperatorStr.equals("2"))
                simOperatorId = 0X04;
            else if (simOperatorStr.equals("3"))
                simOperatorId = 0X02;
            else if (simOperatorStr.equals("4")) {
                simOperatorId = 0X08;
                availProvince = true;  // 不判断省份
            }

            // E.g. mask 3 with digit "3" gives id 2, and 3 & 2 == 2, so it is allowed; digit "2"
            // gives id 4, and 3 & 4 == 0, so it is refused.
            if (!availOperator && (availSimOperator & simOperatorId) == simOperatorId)
                availOperator = true;

            String dealer = guestUser.substring(8, 10);
            String dealerStrs = context.getResources().getString(R.string.dealer_ids);
            // Wrapping both sides in commas lets only whole list entries match; e.g. dealer "23"
            // is found in "23,45" but not in "123,45".
            boolean availDealer = dealerStrs.length() == 0 || dealerStrs.equals("00") || ("," + dealerStrs + ",").indexOf("," + dealer + ",") != -1;//如果配置为空，或是全部（00）就是可用的,

            // 客商编码配置为99时，此用户编码直接放行
            if (dealerStrs.equalsIgnoreCase("99") && availSimOperator == 8 && guestUser.indexOf("QR101231011300209100101") == 0)
                strResult = "success";
            else if (availProvince && availOperator && availDealer)
                strResult = "success";
            else {

                // Reached when neither the hard-coded SID prefix rule nor all three checks pass.
                // ${SIM_OPERATOR} then gets the matching operator's short_name. ${PROVINCE} gets
                // the matching province name, a gift text for operator id 8, or the
                // device_sid_public text when no province matches.
                strResult = context.getResources().getString(R.string.device_sid_alert);
                String tmpStr = "";

                XmlResourceParser xmlParser = context.getResources().getXml(R.xml.sim_operators);
                try {
                    // Walks the XML start tags, and the break on the matching province ends the
                    // whole walk, so sim_operator tags after it are never read. A non-numeric id
                    // makes parseInt throw; the catch only prints it, and the template keeps
                    // whatever was replaced so far.
                    while (xmlParser.getEventType() != (XmlResourceParser.END_DOCUMENT)) {

                        if (xmlParser.getEventType() == XmlResourceParser.START_TAG) {
                            String name = xmlParser.getName();
                            if (name.equals("sim_operator")) {
                                if (Integer.parseInt(xmlParser.getAttributeValue(null, "id")) == simOperatorId)
                                    strResult = strResult.replace("${SIM_OPERATOR}", xmlParser.getAttributeValue(null, "short_name"));// 设备使用的运营商名称
                            }
                            if (name.equals("province")) {
                                int thisProvinceId = Integer.parseInt(xmlParser.getAttributeValue(null, "id"));
                                if (Integer.parseInt(provinceId) == thisProvinceId) {//找到省份
                                    if (tmpStr.length() > 0)
                                        tmpStr += context.getResources().getString(R.string.color_vision_result_spliter);
                                    tmpStr += xmlParser.getAttributeValue(null, "name");
                                    break;
                                }
                            }
                        }
                        xmlParser.next();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // For id 8, ${PROVINCE} is replaced here, so the later replacement finds nothing
                // to change.
                if (simOperatorId == 8)// 不显示运营商信息
                {
                    strResult = strResult.replace("${SIM_OPERATOR}", "");
                    strResult = strResult.replace("${PROVINCE}", context.getResources().getString(R.string.device_sid_gift));
                } else if (simOperatorId == 0) // 不显示运营商信息
                    strResult = strResult.replace("${SIM_OPERATOR}", "");

                if (tmpStr.length() > 0) {
                    strResult = strResult.replace("${PROVINCE}", tmpStr);// 省份名称
                } else
                    strResult = strResult.replace("${PROVINCE}", context.getResources().getString(R.string.device_sid_public));

            }
        }

        return strResult;
    }

    public final List getSimOperators(Context context) {
        List result;
        if (simOperators != null) {
            result = simOperators;
        } else {
            int availSimOperator = Integer.parseInt(context.getResources().getString(R.string.avail_sim_operator));
            SimOperator simOperator;

            XmlResourceParser xmlParser = context.getResources().getXml(R.xml.sim_operators);

            // The list is assigned to the field before parsing, so a parse error still caches the
            // entries read up to that point.
            simOperators = new ArrayList();
            try {
                while (xmlParser.getEventType() != (XmlResourceParser.END_DOCUMENT)) {

                    if (xmlParser.getEventType() == XmlResourceParser.START_TAG) {
                        String name = xmlParser.getName();
                        if (name.equals("sim_operator")) {
                            simOperator = new SimOperator();

                            simOperator.setId(Integer.parseInt(xmlParser.getAttributeValue(null, "id")));
                            simOperator.setName(xmlParser.getAttributeValue(null, "name"));
                            simOperator.setShortName(xmlParser.getAttributeValue(null, "short_name"));
                            simOperator.setCardName(xmlParser.getAttributeValue(null, "card_name"));

                            // A sim_operator tag without codes or phone_nums yields null here; the
                            // NullPointerException ends parsing in the catch.
                            simOperator.setCodes(xmlParser.getAttributeValue(null, "codes").split(","));
                            simOperator.setPhoneNums(xmlParser.getAttributeValue(null, "phone_nums").split(","));

                            // An operator is kept when the mask is 0 or less, or when all its id
                            // bits are in the mask; e.g. mask 3 keeps ids 1 and 2 but drops 4 and
                            // 8.
                            if (availSimOperator <= 0 || (simOperator.getId() & availSimOperator) == simOperator.getId())
                                this.simOperators.add(simOperator);

                        }
                    }
                    xmlParser.next();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result = this.simOperators;
        }
        return result;
    }

    public final boolean isPhoneNumberAvailable(Context context, String phoneNumber) {
        boolean isAvail = false;
        String availSimOperatorStr = context.getResources().getString(R.string.avail_sim_operator);

        int availSimOperator = Integer.parseInt(availSimOperatorStr);
        // A mask of 0 or less, or exactly 8, accepts any number without loading operators.
        if (availSimOperator <= 0) {
            isAvail = true;
        } else if (availSimOperator == 8) {
            isAvail = true;
        } else {
            getSimOperators(context);
            Iterator iter = simOperators.iterator();
            loop:
            while (iter.hasNext()) {
                SimOperator simOperator = (SimOperator) iter.next();
                int i = 0;
                while (i < simOperator.getPhoneNums().length) {
                    String phoneNum = simOperator.getPhoneNums()[i];
                    // Returns true on the first phone prefix of any kept operator that the number
                    // starts with; the labelled break leaves both loops.
                    if (phoneNumber.startsWith(phoneNum)) {
                        isAvail = true;
                        break loop;
                    }
                    i++;
                }
            }
        }
        return isAvail;
    }

    public final boolean isSimCodeAvailable(Context context) {
        boolean isAvail = false;
        String availSimOperatorStr = context.getResources().getString(R.string.avail_sim_operator);

        int availSimOperator = Integer.parseInt(availSimOperatorStr);
        if (availSimOperator <= 0) {
            isAvail = true;
        } else if (availSimOperator == 8) {
            isAvail = true;
        } else {
            getSimOperators(context);

            // 获得电信运营商信息
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List subscriberIdList = new ArrayList();
            // The default subscriber id comes first. getSimOperatorGemini is looked up by
            // reflection for slots 0 and 1; if it is absent or fails, the empty catch leaves only
            // the default entry.
            subscriberIdList.add(telephonyManager.getSubscriberId());
            try {
                Method getSimOperatorGeminiMethod = TelephonyManager.class.getMethod("getSimOperatorGemini", int.class);
                Object simOperatorCard1 = getSimOperatorGeminiMethod.invoke(telephonyManager, 0);
                Object simOperatorCard2 = getSimOperatorGeminiMethod.invoke(telephonyManager, 1);
                if (simOperatorCard1 != null && simOperatorCard1.toString().length() > 0)
                    subscriberIdList.add(simOperatorCard1.toString());
                if (simOperatorCard2 != null && simOperatorCard2.toString().length() > 0)
                    subscriberIdList.add(simOperatorCard2.toString());
            } catch (Exception e) {
            }
            outer:
            for (Iterator iter1 = subscriberIdList.iterator(); iter1.hasNext(); ) {

                String subscriber = (String) iter1.next();
                for (Iterator iter2 = simOperators.iterator(); iter2.hasNext(); ) {
                    SimOperator simOperator = (SimOperator) iter2.next();
                    for (int i = 0; i < simOperator.getCodes().length; i++) {
                        String code = simOperator.getCodes()[i];
                        // A null subscriber id is skipped; any collected value that starts with
                        // any kept operator code makes the SIM acceptable.
                        if (subscriber != null
                                && subscriber.startsWith(code)) {
                            isAvail = true;
                            break outer;
                        }
                    }
                }
            }
        }
        return isAvail;
    }

}
