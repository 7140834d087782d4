package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Decodes base64 text (RFC 4648 alphabet). Characters outside the alphabet, such as line breaks,
 * are skipped, and '=' ends the data.
 */
public final class Base64Codec {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                break;
            }
            int v = ALPHABET.indexOf(c);
            if (v < 0) {
                continue;
            }
            // At most 13 bits are pending at once, so the 16-bit mask never drops unread ones.
            bits = (bits << 6 | v) & 0xffff;
            count += 6;
            if (count >= 8) {
                count -= 8;
                // For example, "TW" is 19 and 22: that leaves 12 bits pending, writes byte 0x4D
                // and keeps 4 bits.
                out.write(bits >> count & 0xff);
            }
        }
        // Fewer than 8 leftover bits are padding and are never written.
        return out.toByteArray();
    }
}
