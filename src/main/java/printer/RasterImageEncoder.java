/*
 * Packs an int pixel array into a one-bit-per-pixel raster, eight pixels per byte, with the
 * leftmost pixel of each group in the highest bit. It prefixes the raster with a fixed three-byte
 * command header, then one byte for the row width in bytes and one for the height.
 */
package printer;

public class RasterImageEncoder {
	public RasterImageEncoder() {
	}
	
	public static final byte[] hexDigits = {'0','1','2','3','4','5','6','7',
							'8','9','A','B','C','D','E','F'};
							//byte values of text chars for 0..9 and A..F
	public final static byte[] bitMasks = {
		(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01
	};
	
		
	public static byte[] encodeRaster( int[] pixels, int width, int height ) {
		if ( pixels == null ) return null;
		if (pixels.length < 1) {
			return null;
		}
		int wd,ht;
		wd = width;		ht = height;
		
		// Each row is rounded up to whole bytes: width 10 gives 2 bytes per row, and pixel column
		// 9 lands in byte 1 of its row under mask 0x40.
		int bpl = wd % 8 == 0 ? wd / 8 : wd/8+1;
		byte[] bits = new byte[ bpl * ht];
		int k;				//index
		int bytem;
		byte by;
		int curPx;

//		转换成单色的点阵数据
		for (int i=0; i < height; i++) {
			for (int j=0; j < width; j++) {
				k = (i * bpl) + j / 8;
				bytem = j % 8;
				by = bits[ k ];
				curPx = pixels[ i*width + j ];
				// Only pixel values above 1 set a bit; 0 and 1 leave it clear.
				if (curPx > 1)  {
					by = setBit( by, bytem, true, true);
				}
				bits[ k ] = by;
			}
		}
		
		
		byte[] arc = LoaderFragment.intToBytes( bpl);
		byte wdh = arc[1];
		byte[] ahc = LoaderFragment.intToBytes( ht);
		byte hth = ahc[1];
		byte[] whts = {wdh, hth};
		byte[] heads = { 0x1B, 0x58, 0x31};
		byte[] data = new byte[  heads.length + whts.length + bits.length];
		System.arraycopy( heads, 0, data, 0, heads.length);
		System.arraycopy( whts, 0, data, heads.length, whts.length);
		System.arraycopy( bits, 0, data, heads.length + whts.length, bits.length);
		return data;
	}



	public static byte setBit(byte bb, int bitNo, boolean lsb, boolean set ) {
		int bi;
		if (set) {
			if ( !lsb ) bitNo = 7 - bitNo & 7;
			else    bitNo = bitNo & 7;
			bi = bb | bitMasks[ bitNo ];
		} else {
			if ( !lsb ) bitNo = 7 - bitNo & 7;
			else    bitNo = bitNo & 7;
			bi = bb & ~bitMasks[ bitNo ];			
		}
		return (byte)(bi & 0xFF);
	}


}//class
