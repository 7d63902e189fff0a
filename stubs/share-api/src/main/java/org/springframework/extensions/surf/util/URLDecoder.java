/*
 * Stand-in: the web UI framework's URL decoder (the web UI server is not served). Decodes %XX escapes as UTF-8 and
 * leaves '+' as it is, since it decodes URL paths rather than form data.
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
