/*
 * hash and matches meet in derive: matches takes the salt from the stored value's prefix and
 * derives again, so a stored value verifies only against the same text.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 密码的单向散列: PBKDF2(HmacSHA1, 10000 次), 每次随机 16 字节盐,
 * 存为 "盐:散列"(Base64); 比对用 matches.
 */
public final class PasswordHasher {
    private static final int ITERATIONS = 10000;
    /**
     * No padding or wrapping: 16 salt bytes and 16 hash bytes become 22 characters each, so a
     * stored value is 45 characters long.
     */
    private static final int FLAGS = Base64.NO_PADDING | Base64.NO_WRAP;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    public static String hash(String text) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        // A fresh salt on each call makes two hashes of the same text differ, so compare through
        // matches and not with equals.
        return Base64.encodeToString(salt, FLAGS) + ":" + Base64.encodeToString(derive(text, salt), FLAGS);
    }

    /** text 是否为散列 stored 的原文; stored 为空时为 false. */
    public static boolean matches(String text, String stored) {
        int sep = stored == null ? -1 : stored.indexOf(':');
        if (sep < 0) {
            return false;
        }
        byte[] salt = Base64.decode(stored.substring(0, sep), FLAGS);
        return MessageDigest.isEqual(Base64.decode(stored.substring(sep + 1), FLAGS), derive(text, salt));
    }

    private static byte[] derive(String text, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(text.toCharArray(), salt, ITERATIONS, 128)).getEncoded();
        } catch (GeneralSecurityException e) {
            // Turns the checked exception into an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
