/*
 * Converts byte arrays into uppercase hexadecimal text, two digits per byte, optionally separated
 * by single spaces.
 */
package printer;

public class HexEncoder {
	public static final char[] hexDigits = {'0','1','2','3','4','5','6','7','8',
             '9','A','B','C','D','E','F'};

	private static final char[] spaces = {' ',' ',' ',' ',' ',' ',' ',' '};
	
	public HexEncoder() {
	}

	private static void appendHexByte( StringBuffer sb, byte by ) {
		sb.append( hexDigit(by >> 4));
		sb.append( hexDigit(by));
	}

	/**
	 * Spaces go between bytes but not after the last, so {0x0A, 0xFF} spaced gives "0A FF". Null
	 * data yields null, and an empty array yields an empty string.
	 */
	public static String toHexString( byte[] data, int offset, int length,
            boolean spaced ) {
		if ( data == null ) return null;
		if ( data.length == 0 ) return "";
		StringBuffer sb = new StringBuffer();
		appendHexByte( sb, data[offset]);
		for ( int i = offset + 1; i<offset + length; ++i ) {
			if ( spaced ) sb.append( ' ');
			appendHexByte( sb, data[i]);
		}
		return sb.toString();
	}

	/**
	 * Only the low four bits count: (byte)0xA5 >> 4 is -6, and -6 & 0xf is 10, giving 'A'.
	 */
	public static char hexDigit(int x) {
	    return hexDigits[x & 0xf];
	}

    public static String toSpacedHexString( byte[] data ) {
            if ( data == null )
                    return null;

            return toHexString( data, 0, (data.length), true);
    }
    
}
