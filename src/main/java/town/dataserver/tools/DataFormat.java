package town.dataserver.tools;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers that read values out of a byte array. "Moto" means big-endian: the most
 * significant byte comes first. No bounds are checked beyond Java's own.
 */
public class DataFormat {

    /** The byte at offset as 0..255. */
    public static int getUCHAR(byte[] data, int offset) {
        // The mask undoes sign extension, so byte 0xFF gives 255, not -1.
        return 0x000000ff & data[offset];
    }

    /** Two big-endian bytes as an unsigned value, 0..65535. */
    public static int getValueAsShortMoto(byte[] data, int offset) {
        return (getUCHAR(data, offset) << 8) | getUCHAR(data, offset + 1);
    }

    /** Four big-endian bytes as an unsigned value. */
    public static long getValueAsIntMoto(byte[] data, int offset) {
        // The cast to long comes before the shift, so FF FF FF FF gives 4294967295 rather than a
        // negative int.
        return ((long) getValueAsShortMoto(data, offset) << 16) | getValueAsShortMoto(data, offset + 2);
    }

    /** Eight big-endian bytes. */
    public static long getValueAsLongMoto(byte[] data, int offset) {
        // A first byte of 0x80 or more gives a negative result. Eight 0xFF bytes give -1.
        return (getValueAsIntMoto(data, offset) << 32) | getValueAsIntMoto(data, offset + 4);
    }

    /** Two upper-case hex digits, such as "0A". */
    public static String getHEXCHAR(byte b) {
        // The value is masked so a negative byte prints as two digits, "AB", not "FFFFFFAB".
        return String.format("%02X", 0x000000ff & b);
    }

    /** Four lower-case hex digits of the two-byte big-endian value. */
    public static String getSHORTMotoHEX(byte[] data, int offset) {
        return String.format("%04x", getValueAsShortMoto(data, offset));
    }

    /** Sixteen lower-case hex digits of the eight-byte big-endian value. */
    public static String getULONGLONGMotoHEX(byte[] data, int offset) {
        // %x prints a negative long as its two's complement, so the sixteen digits still match the
        // bytes.
        return String.format("%016x", getValueAsLongMoto(data, offset));
    }

    /** A fixed-length text field, read as ISO-8859-1 and trimmed of its padding blanks and NULs. */
    public static String getFixedString(byte[] data, int offset, int length) {
        // ISO-8859-1 maps each byte to one char. trim removes every char up to U+0020, NUL
        // included.
        return new String(data, offset, length, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * Four big-endian bytes as unsigned seconds since 1970-01-01 00:00:00 UTC, plus addSeconds,
     * as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public static String getValueAsTimeSince1970(byte[] data, int offset, long addSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Without this, the date prints in the JVM's default zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Seconds become milliseconds as a long. For example, 0x0E10 = 3600 gives 1970-01-01
        // 01:00:00.
        return format.format(new Date((getValueAsIntMoto(data, offset) + addSeconds) * 1000L));
    }

    /**
     * The bytes as getHEXCHAR gives them, one blank between two, sixteen to a line, the lines
     * joined by "§". A length of 0 or less gives "".
     */
    public static String getHexDump(byte[] data, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                // The separator goes before bytes 16, 32 and so on. Seventeen bytes give one full
                // line, "§", then the last byte.
                sb.append(i % 16 == 0 ? "§" : " ");
            }
            sb.append(getHEXCHAR(data[offset + i]));
        }
        return sb.toString();
    }
}
