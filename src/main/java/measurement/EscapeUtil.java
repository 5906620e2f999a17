/*
 * Turns a protobuf ByteString into text one byte at a time, keeping printable ASCII as is and
 * putting a backslash before double quotes, single quotes and backslashes. Other bytes are written
 * as three-digit octal escapes.
 */
package measurement;

import com.google.protobuf.ByteString;

final class EscapeUtil {
    /**
     * Escapes the bytes so that they can be read without ambiguity.
     */
    static String escapeBytes(ByteString bytes) {
        // The capacity is only the unescaped length; the builder grows when escapes make the
        // output longer.
        StringBuilder sb = new StringBuilder(bytes.size());
        for (int i = 0; i < bytes.size(); i++) {
            byte b = bytes.byteAt(i);
            if (b == 34) {
                sb.append("\\\"");
            } else if (b == 39) {
                sb.append("\\'");
            } else if (b == 92) {
                sb.append("\\\\");
            } else if (b == 7) {
                sb.append("");
            } else if (b == 8) {
                sb.append("");
            } else if (b == 9) {
                sb.append("");
            } else if (b == 10) {
                sb.append("");
            } else if (b == 11) {
                sb.append("");
            } else if (b == 12) {
                sb.append("");
            } else if (b == 13) {
                sb.append("");
            } else if (b < 32 || b > 126) {
                // octal escape
                sb.append('\\');
                // Reached by bytes below 32 other than 7 through 13, which have their own branches
                // above, and by 127 or negative bytes, since a Java byte never exceeds 127; the
                // digits are bits 6–7, 3–5 and 0–2, so 127 gives \177 and -1 (0xFF) gives \377.
                sb.append((char) (((b >>> 6) & 3) + 48));
                sb.append((char) (((b >>> 3) & 7) + 48));
                sb.append((char) ((b & 7) + 48));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }
}
