/*
 * Turns a line of text into a printer packet that always ends in a newline, so null or empty text
 * prints one blank line.
 */
package printer;

import android.util.Log;

import protocol.PacketCodec;

public class TextPrintCommand {
	public TextPrintCommand() {
	}
	
	public static byte[] encodeText( String text, byte sz, byte szx, byte szy, byte alg) {
		if ( text == null || text.length() < 1 ) text="\n"; else {

			Log.i("print==",text);
			text = text+"\n";
		}
		return PacketCodec.buildTextPacket( text, 0, text.length(), alg, sz, szx, szy);
	}
	
}
