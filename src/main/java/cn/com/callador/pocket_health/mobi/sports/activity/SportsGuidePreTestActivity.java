/*
 * Lists the pre-tests from a string array and chains each finished test into plan creation.
 * startTest launches the test screen for a code under request codes 4 (heart_rate), 3 (BMI), 1
 * (short_of_breath) and 2 (small_amount_of_exercise). onActivityResult turns a result of 1 into
 * CreateBMIPlanActivity for BMI, or into CreateSportsPlanActivity for the others, both under
 * request 11. A RESULT_OK from request 11 closes this screen with RESULT_OK.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportsGuidePreTestActivity extends SportsGuideActivity {

    @Override
    protected final int getLayoutId() {
        return R.layout.sports_guide_pre_test;
    }

    @Override
    protected final void fillReturnBundle(Bundle extras) {

    }

    ListView testListView;

    @Override
    protected final void setupViews() {
        testListView = (ListView) findViewById(R.id.lstPreTest);
        List<Map<String, String>> testData = new ArrayList<Map<String, String>>();
        String[] tests = getResources().getStringArray(R.array.sports_guide_pre_tests);
        // Each entry is "name,code,remark". The list shows the name and remark, while the code is
        // kept under testCode in the row map.
        for (int i = 0; i < tests.length; i++) {
            String[] cols = tests[i].split(",");
            Map<String, String> row = new HashMap<String, String>();
            row.put("testName", cols[0]);
            row.put("testCode", cols[1]);
            row.put("testRemark", cols[2]);
            testData.add(row);
        }

        SimpleAdapter testAdapter = new SimpleAdapter(this, testData,
                R.layout.sports_guide_pre_test_item, new String[] { "testName", "testRemark" },
                new int[] { R.id.txtSportsPreTestName, R.id.txtSportsPreTestRemark });
        testListView.setAdapter(testAdapter);
        testListView.setOnItemClickListener(new PreTestItemClickListener(
                SportsGuidePreTestActivity.this));
        // Any playing audio is stopped before the pre-test narration is queued.
        stopMusic();
        queue("audios/sports_pre_test");
    }

    @Override
    public boolean handleMessage(Message msg) {

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3 && resultCode == 1) { // BMI 测试结果回调
            Intent intent = new Intent(this, CreateBMIPlanActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("isForResult", true);
            b.putInt("planType", 2);
            // Weight and height both default to 50 when the test's result intent lacks them.
            b.putFloat("weight", data.getFloatExtra("weight", 50));
            b.putFloat("height", data.getFloatExtra("height", 50));
            intent.putExtras(b);
            startActivityForResult(intent, 11);
        } else if ((requestCode == 2 || requestCode == 1 || requestCode == 4) && resultCode == 1) {
            Intent intent = new Intent(this, CreateSportsPlanActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("isForResult", true);
            b.putInt("planType", 1);
            intent.putExtras(b);
            startActivityForResult(intent, 11);
        } else if (requestCode == 11 && resultCode == android.app.Activity.RESULT_OK) {
            // A plan saved under request 11 passes RESULT_OK on to this screen's caller before
            // going back.
            setResult(RESULT_OK);
            btnBack_onClick(null);
        } else if (requestCode == 4 && resultCode == 2) {
            startTest("heart_rate");
        }
        // The parent class sees every result, whether or not a branch above handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    final void startTest(String code) {
        // "heart_rate" must match exactly, the other codes match ignoring case, and an unknown
        // code starts nothing.
        if (code.equals("heart_rate")) { // 休息心率
            Intent intent = new Intent(this, HeartRatePreTestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isForResult", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, 4);

        } else if (code.equalsIgnoreCase("BMI")) {// BMI
            Intent intent = new Intent(this, BMITestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isForResult", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, 3);
        } else if (code.equalsIgnoreCase("short_of_breath")) { // 气短
            Intent intent = new Intent(this, ShortOfBreathTestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isForResult", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        } else if (code.equalsIgnoreCase("small_amount_of_exercise")) { // 小运动量
            Intent intent = new Intent(this, SmallAmountExerciseActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isForResult", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, 2);
        }
    }
}
