/*
 * Checks that the reference SQLite databases bundled with the app can be unpacked and then read
 * through SportsDatabase, HealthTipDatabase and FoodDatabase. setUp unpacks them before every
 * test. Each test then opens one reader, runs its queries and closes it before asserting on the
 * returned lists.
 */
package cn.com.callador.pocket_health.mobi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckNote;
import cn.com.callador.pocket_health.mobi.sports.model.BodyMeasure;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * 随应用发布的参考数据库(res/raw 中的压缩 SQLite)：解压后由各读取类读出
 */
@RunWith(AppTestRunner.class)
public class ReferenceDatabasesTest {

	@Before
	public void setUp() {
		// Runs before every test, so each reader below opens files that are already unpacked.
		new DatabaseFileLoader(RuntimeEnvironment.getApplication()).initDatabases();
	}

	@Test
	public void sportsListPutsWalkRunRestFirstThenSortsByPinyin() {
		SportsDatabase db = new SportsDatabase();
		List<SportsSummary> sports = db.querySports();
		// Closed before the asserts run, so a failing assertion cannot leave the database open.
		db.close();

		assertTrue(sports.size() > 3);
		assertEquals("walk", sports.get(0).getNote());
		assertEquals("run", sports.get(1).getNote());
		assertEquals("rest", sports.get(2).getNote());
		// From index 3 on, rows must have an empty note and a positive rate. The order check
		// compares each summary with the one before it, so it starts at i = 4 and never compares
		// against the fixed walk, run and rest rows.
		for (int i = 3; i < sports.size(); i++) {
			assertEquals("", sports.get(i).getNote());
			if (i > 3)
				assertTrue(sports.get(i - 1).getSummary().compareTo(sports.get(i).getSummary()) <= 0);
			assertTrue(sports.get(i).getRate() > 0);
		}
	}

	@Test
	public void healthTipsAreSelectedByItem() {
		HealthTipDatabase db = new HealthTipDatabase();
		List<CheckNote> bp = db.queryTipsByItems(new String[] { "bp" });
		// With two items, every tip returned must belong to one of them, and each item must appear
		// at least once.
		List<CheckNote> two = db.queryTipsByItems(new String[] { "heartRate", "ecg" });
		db.close();

		assertTrue(bp.size() > 0);
		for (CheckNote n : bp)
			assertEquals("bp", n.getName());
		boolean heartRate = false, ecg = false;
		for (CheckNote n : two) {
			heartRate |= "heartRate".equals(n.getName());
			ecg |= "ecg".equals(n.getName());
			assertTrue("heartRate".equals(n.getName()) || "ecg".equals(n.getName()));
		}
		assertTrue(heartRate && ecg);
	}

	@Test
	public void foodsOfOneTypeComeSortedByPinyin() {
		FoodDatabase db = new FoodDatabase();
		List types = db.queryFoodTypes();
		// Type 0 must return more foods than type 1, so it serves as the full list. Ids are passed
		// as one comma-separated string, and "1,2" must give exactly two rows.
		List<BodyMeasure> all = db.queryFoodsByType(0);
		List<BodyMeasure> staples = db.queryFoodsByType(1);
		List<BodyMeasure> byIds = db.queryFoodsByIds("1,2");
		db.close();

		assertTrue(types.size() > 1);
		assertTrue(staples.size() > 1 && staples.size() < all.size());
		for (int i = 1; i < staples.size(); i++)
			assertTrue(staples.get(i - 1).getUnit().compareTo(staples.get(i).getUnit()) <= 0);
		assertEquals(2, byIds.size());
		assertTrue(byIds.get(0).getWeight() > 0 && byIds.get(0).getHeight() > 0);
	}
}
