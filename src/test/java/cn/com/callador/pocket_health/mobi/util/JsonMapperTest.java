/*
 * Round-trips a request map through JsonMapper.toJson and fromJson and checks that a UserInfo
 * inside a list comes back as a UserInfo with every set field equal. It also checks that JSON
 * naming a class outside the app's model packages in its "class" key fails with JSONException
 * instead of being loaded.
 */
package cn.com.callador.pocket_health.mobi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 与服务器交换的JSON：对象写成JSON再读回，各字段不变
 */
@RunWith(AppTestRunner.class)
public class JsonMapperTest {

	@Test
	public void userSurvivesTheRoundTripInsideARequestMap() throws Exception {
		UserInfo user = new UserInfo();
		user.setId(3);
		// A remote id above the int range checks that long fields are not cut to int.
		user.setRemoteUserId(9876543210L);
		// Quotes, a backslash and a newline in the nickname check that the writer escapes them and
		// the reader undoes it.
		user.setNickName("小\"明\"\\家\n二");
		user.setLoginName("13800138000");
		user.setLoginPassword("e14fcd72fc01736928c70c08a0328de5");
		user.setSex(1);
		user.setYearOfBirth(1980);
		user.setTempCorrect(0.3f);
		user.setUserType(5);
		user.setPasswordQuestion("出生地？");
		user.setOwnerPhoneNum("13900139000");
		user.setRegisteredDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2013-05-17 08:30:00"));

		List<UserInfo> users = new ArrayList<UserInfo>();
		users.add(user);
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("users", users);
		// The Long comes back as the string "12", so a plain number directly in a map does not
		// keep its Java type.
		request.put("userId", Long.valueOf(12));

		Map back = (Map) JsonMapper.fromJson(JsonMapper.toJson(request));
		assertEquals("12", back.get("userId"));
		// The list element comes back typed as UserInfo, from the class name the writer stores
		// with each model object.
		UserInfo copy = (UserInfo) ((List) back.get("users")).get(0);

		assertEquals(3, copy.getId());
		assertEquals(9876543210L, copy.getRemoteUserId());
		assertEquals("小\"明\"\\家\n二", copy.getNickName());
		assertEquals("13800138000", copy.getLoginName());
		assertEquals("e14fcd72fc01736928c70c08a0328de5", copy.getLoginPassword());
		assertEquals(1, copy.getSex());
		assertEquals(1980, copy.getYearOfBirth());
		assertEquals(0.3f, copy.getTempCorrect(), 0f);
		assertEquals(5, copy.getUserType());
		assertEquals("出生地？", copy.getPasswordQuestion());
		// passwordAnswer was never set, so it must come back null, not empty.
		assertNull(copy.getPasswordAnswer());
		assertEquals("13900139000", copy.getOwnerPhoneNum());
		// The date was parsed to the second, so equals checks that the instant survives unchanged.
		assertEquals(user.getRegisteredDate(), copy.getRegisteredDate());
	}

	@Test
	public void classOutsideTheAppsModelPackagesIsNotLoaded() throws Exception {
		// 应用自己写出的JSON只带model包里的类名；别的类名不载入
		try {
			// The JSON uses the same "class" key form the writer emits for model objects, but
			// names a platform class.
			Object read = JsonMapper.fromJson("{\"class\":\"java.util.Date\",\"time\":\"0\"}");
			fail("loaded " + read);
		} catch (JSONException expected) {
		}
	}
}
