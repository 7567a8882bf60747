/*
 * Checks a device's reply against the MAC bytes and the int stored in CCGameApplication, so both
 * must be set before the reply arrives; a null MAC always fails.
 */
package com.quavidex.ccgame.utils;

import com.quavidex.ccgame.CCGameApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class BleAuth {

    /**
     * Checks the device's 20-byte answer to the challenge of ProtocolBtAudio.getAuth: all bytes
     * sum to 0 mod 256, and bytes 3 to 18 are the MD5 of the device's MAC followed by the
     * challenge byte.
     */
    public static boolean getAuth(byte[] values) {
        byte[] mac = CCGameApplication.getInstance().getMac();
        if (values == null || values.length != 20 || mac == null) {
            return false;
        }
        int sum = 0;
        for (byte value : values) {
            // Masking with 0xFF adds each byte as 0 to 255. For example, two bytes 0x80 and the
            // rest 0 sum to 256 and pass.
            sum += value & 0xFF;
        }
        if (sum % 256 != 0) {
            return false;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(mac);
            md5.update((byte) CCGameApplication.getInstance().getRandom());
            // copyOfRange excludes its end, so 3 to 19 takes exactly the 16 bytes of an MD5
            // digest, and isEqual compares them all.
            return MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(values, 3, 19));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
