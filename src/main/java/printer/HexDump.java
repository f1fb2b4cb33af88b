package printer;

public class HexDump {
    /** Uppercase hex digits used for printing. */
    public static final char[] hexDigits = {'0','1','2','3','4','5','6','7',
             '8','9','A','B','C','D','E','F'};

    /**
     * Generates a multi-line hex dump of the whole array <i>buf</i>, 16 bytes
     * per line, each byte in uppercase hex followed by a space.
     * <br>Each line starts with a decimal line number, modulo 10000, and ends
     * with the ASCII equivalent of its bytes.
     * @param buf the array to extract the dump from
     * @return a String containing the dump, or an empty string for a null or
     * empty array.
     */
    public static String hexDump(byte[] buf) {
        if (buf == null || buf.length == 0)
            return "";
        return hexDumpRange(buf, 0, buf.length, true);
    }

    public static String formatHexDump(byte[] buf, int offs, int eOffs,
            boolean space, boolean chars, boolean offNum, int startOff) {
        StringBuffer sb, ASCII;
        if (buf == null || buf.length == 0)
            return "";

        String all = "";
        // The loop allows one extra pass for a partial last line. When the range is an exact
        // multiple of 16, the break at the top ends it, e.g. 32 bytes run two lines.
        int nLines = (eOffs - offs) / 16, lineOff = 0, col;
        int lineSz = 6 + (space ? 48 : 32);
        sb = new StringBuffer(lineSz);
        ASCII = new StringBuffer();
        // Negative start numbers become 0, and each later line adds 1.
        int baseOff = startOff < 0 ? 0 : startOff % 10000;
        for (int line = 0, tmp, i; line <= nLines; ++line) {
            if (offs >= eOffs)
                break;
            sb.delete(0, sb.length());
            ASCII.delete(0, ASCII.length());
            if (offNum) {                   //step 1: compute offset
                sb.append("0000: ");
                // Decimal digits are written right to left into the "0000" placeholder, keeping
                // leading zeros. Only the lowest four digits fit, so 12345 shows as 2345.
                for (i = 3, lineOff = baseOff; i >= 0; --i) {
                    // Multiplying and shifting stands in for division by ten, since 52429/2^19 is
                    // just over 0.1. For 123 the quotient is 12 and the digit is 123 - 120 = 3.
                    tmp = (52429 * lineOff) >>> 19;     // /10
                    sb.setCharAt(i, HexDump.hexDigit(
                            lineOff - ((tmp << 3) + (tmp << 1))));
                    if (tmp == 0)
                        break;
                    lineOff = tmp;
                }
            }
            for (col = 0; col < 16; ++col, ++offs) {//step 2: convert each byte
                if (offs < eOffs) {
                    // The byte is sign-extended, so 0x80-0xFF fail the printable test and show as
                    // '.'. hexDigit masks, so their hex digits are still correct.
                    int by = buf[offs];
                    sb.append(HexDump.hexDigit(by >> 4));
                    sb.append(HexDump.hexDigit(by));
                    if (space)
                        sb.append(' ');
                    if (chars) {
                        if (by >= 0x20 && by <= 0x7E)
                            ASCII.append((char)by);
                        else
                            ASCII.append('.');
                    }
                } else {            // past the end of the range, pad with blanks
                    // Blank padding keeps the ASCII column aligned on a short last line.
                    sb.append(' ');sb.append(' ');
                    if (space) sb.append(' ');
                }
            }
            String logline = !chars ? sb.toString() :
                    new StringBuilder( sb.toString()).append("; ").append(ASCII.toString()).toString();
            // Every line, including the last, ends with '\n'.
            all = new StringBuilder( all ).append(logline).append("\n").toString();
            ++baseOff;
        }
        return all;
    }

    /**
     * Generates a multi-line hexdump of bytes in range[offs,eOffs), 16 bytes
     * per line, all in uppercase hex; plus the equivalent ASCII range.
     * @param buf contains bytes to dump from
     * @param offs start offset to dump from.
     * @param eOffs end offset for dump
     * @param addSpaces true to insert a space after each byte's hex digits.
     * @return a string of tabulated values. May be costly to build
     * @throws ArrayIndexOutOfBoundsException if either offset is out-of-bounds.
     */
    public static String hexDumpRange(byte[] buf, int offs, int eOffs,
            boolean addSpaces) {
        // Line numbering starts at 0 whatever offs is.
        return formatHexDump(buf, offs, eOffs, addSpaces, true, true, 0);
    }

    public static char hexDigit(int x) {
            return hexDigits[x & 0xf];
    }

}
