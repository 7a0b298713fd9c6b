/*
 * Helpers for user display and input: choosing an avatar drawable by sex and age bracket, and
 * checking a phone number.
 */
package cn.com.callador.pocket_health.mobi.user.util;

import android.content.Context;

import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.SimOperatorChecker;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Calendar;

public final class UserUtils {

    public static final int getAvatarResId(UserInfo user) {
        // Age counts the current year inclusively, so someone born in the previous calendar year
        // gets 2 and falls in the first bracket.
        int userAge = Calendar.getInstance().get(Calendar.YEAR)
                - user.getYearOfBirth() + 1;

        // Sex 0 selects the _0 drawables and any other value the _1 ones. Brackets end at ages 3,
        // 15, 40 and 60, with everything older in the last.
        if (user.getSex() == 0) {
            if (userAge <= 3)
                return R.drawable.user_3_0;
            if (userAge <= 15)
                return R.drawable.user_15_0;
            if (userAge <= 40)
                return R.drawable.user_30_0;
            if (userAge <= 60)
                return R.drawable.user_40_0;
            return R.drawable.user_60_0;
        }

        if (userAge <= 3)
            return R.drawable.user_3_1;
        if (userAge <= 15)
            return R.drawable.user_15_1;
        if (userAge <= 40)
            return R.drawable.user_30_1;
        if (userAge <= 60)
            return R.drawable.user_40_1;
        return R.drawable.user_60_1;
    }

    /**
     * Returns true only when every character is a digit, SimOperatorChecker accepts the number,
     * and it has exactly 11 characters. bValid is set whenever a test fails, so an empty string
     * returns false.
     */
    public static boolean isValidPhone(String num, Context ctx) {
        boolean bValid = false;

        for (int i = 0; i < num.length(); i++) {
            if ("0123456789".indexOf(num.charAt(i)) == -1){
                bValid = true;
            }
        }

        if (!(new SimOperatorChecker()).isPhoneNumberAvailable(ctx, num)) {
            bValid = true;
        }

        if (!bValid && num.length() != 11){
        	bValid = true;
        }
        
        return !bValid;
    }
}
