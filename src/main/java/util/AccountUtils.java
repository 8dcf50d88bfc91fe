package util;

import android.content.Context;
import android.util.Base64;

import com.quaroza.mojatv.Start;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Credentials as the app stores them and the uadcm requests send them: Base64 of the UTF-8 text.
 */
public class AccountUtils {

    public static String encode(String plain) {
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * User names are sent without surrounding blanks and in lower case, " Ana@Mail.ba " gives
     * "ana@mail.ba".
     */
    public static String cleanUsername(String username) {
        return username.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The stored (encoded) user name with all but the first two characters before the "@" masked,
     * "ana.k@mail.ba" gives "an***@mail.ba".
     */
    public static String formatUsername(String encoded) {
        String username = decode(encoded);
        int at = username.indexOf('@');
        String local = at < 0 ? username : username.substring(0, at);
        String domain = at < 0 ? "" : username.substring(at);
        return local.substring(0, Math.min(2, local.length())) + (local.length() > 2 ? "***" : "") + domain;
    }

    /**
     * SHA-256 of the device id that Start keeps, as lower-case hex.
     */
    public static String getDeviceHash(Context context) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Start.getDeviceId(context).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
