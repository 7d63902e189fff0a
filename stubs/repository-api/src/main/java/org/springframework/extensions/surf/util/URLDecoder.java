/*
 * Stand-in: the webscript framework's URL decoder (the webscript framework is not served). Decodes %XX escapes as
 * UTF-8 and leaves '+' as it is.
 */
package org.springframework.extensions.surf.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class URLDecoder {

    private URLDecoder() {
    }

    public static String decode(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
