package com.quaronex.smarttown.server;

import java.security.MessageDigest;

public class SecurityUtils {

    /**
     * Hashes the input string using the given algorithm and returns a hex string of the hash.
     * 使用MessageDigest建立安全訊息雜湊函數
     */
    public static String hash(String alg, String string) {

        String result;
        try {
            // Hash the data
            MessageDigest digest = MessageDigest.getInstance(alg);
            // getBytes uses the platform default charset, so non-ASCII input hashes alike only
            // under the same charset.
            byte[] hash = digest.digest(string.getBytes());

            // Create a hex string
            StringBuilder hexString = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Pads bytes below 0x10, so 0x0a becomes "0a" rather than "a".
                if ((b & 0xff) < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(b & 0xff));
            }

            // Result is the hashed data in a hex string
            result = hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = "";
        }
        return result;
    }
}
