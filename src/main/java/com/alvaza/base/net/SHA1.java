package com.alvaza.base.net;

import com.alvaza.base.http.MD5;

public class SHA1 {

    /**
     * Lower-case hex SHA-1 (40 characters) of the text's UTF-8 bytes.
     */
    public static String toSHA1(String text) {
        return MD5.hexDigest("SHA-1", text);
    }
}
