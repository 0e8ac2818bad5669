import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Form encoding (application/x-www-form-urlencoded) of text,
 * for request values and draft fields.
 */
public class Codec {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Letters and digits stay, a space becomes '+', every other
     * byte of the text's UTF-8 becomes %XX.
     */
    public static String encode(String text) {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
                    || (b >= '0' && b <= '9')) {
                encoded.append((char)b);
            } else if (b == ' ') {
                encoded.append('+');
            } else {
                encoded.append('%');
                encoded.append(HEX.charAt(b >> 4));
                encoded.append(HEX.charAt(b & 0x0f));
            }
        }
        return encoded.toString();
    }

    /**
     * Undoes encode: '+' becomes a space, %XX its byte, and the
     * bytes are read back as UTF-8.
     */
    public static String decode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%') {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        try {
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
} // EOF
