package protocol;

/**
 * Frames of the BlueBamboo P25 link: 0xC0, command, payload length (two bytes, low first),
 * payload, XOR of the payload, 0xC1.
 */
public class PacketCodec {

	public static byte[] pack(byte command, byte[] data, int offset, int length) {
		byte[] packet = new byte[length + 6];
		packet[0] = (byte) 0xC0;
		packet[1] = command;
		packet[2] = (byte) (length & 0xFF);
		packet[3] = (byte) (length >> 8);
		byte check = 0;
		for (int i = 0; i < length; i++) {
			packet[4 + i] = data[offset + i];
			check ^= data[offset + i];
		}
		packet[4 + length] = check;
		packet[5 + length] = (byte) 0xC1;
		return packet;
	}

	/** The command byte followed by the payload of one frame. */
	public static byte[] unpack(byte[] packet, int offset, int length) {
		int size = Math.max(0, Math.min(length - 6, (packet[offset + 2] & 0xFF) | (packet[offset + 3] & 0xFF) << 8));
		byte[] response = new byte[size + 1];
		response[0] = packet[offset + 1];
		System.arraycopy(packet, offset + 4, response, 1, size);
		return response;
	}

	/** Text payload: alignment, size and the x and y scale, then the characters. */
	public static byte[] buildTextPacket(String text, int offset, int length, byte align, byte size, byte scaleX, byte scaleY) {
		byte[] chars = text.substring(offset, offset + length).getBytes();
		byte[] content = new byte[chars.length + 4];
		content[0] = align;
		content[1] = size;
		content[2] = scaleX;
		content[3] = scaleY;
		System.arraycopy(chars, 0, content, 4, chars.length);
		return content;
	}
}
