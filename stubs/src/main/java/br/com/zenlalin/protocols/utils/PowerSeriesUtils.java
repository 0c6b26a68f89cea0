package br.com.zenlalin.protocols.utils;

import br.com.zenlalin.protocols.powerseries.Ack;
import br.com.zenlalin.protocols.powerseries.ApplicationLayer;
import br.com.zenlalin.protocols.powerseries.CommandError;
import br.com.zenlalin.protocols.powerseries.EncapsulatedPackets;
import br.com.zenlalin.protocols.powerseries.KeepAlive;
import br.com.zenlalin.protocols.powerseries.OpenSession;
import br.com.zenlalin.protocols.powerseries.Packet;
import br.com.zenlalin.protocols.powerseries.Partition;
import br.com.zenlalin.protocols.powerseries.PartitionsStatus;
import br.com.zenlalin.protocols.powerseries.PowerSeries;
import br.com.zenlalin.protocols.powerseries.RequestAccess;
import br.com.zenlalin.protocols.powerseries.TransportLayer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * Stand-in for the maker's PowerSeries (DSC ITv2 over UDP) library: written from this program's calls.
 * The callers fix the message classes, the 2-hex-digit sequence strings and the hex keys; the wire below is
 * this stand-in's own plain design (DSC's ITv2 is not public), so it talks to a simulator, not to a real module.
 *
 * Datagram:   7E | flags(1) | B(2, big endian) | body(B) | CRC(2, big endian)
 *   flags     bit 0 = body encrypted
 *   body      seq(1) | remote seq(1) | [application layer]
 *             seq = the sender's transport sequence, remote seq = the last sequence it got from the other side.
 *             Without application layer the datagram is a low ack (transport acknowledgement only).
 *   encrypted AES-128/ECB/PKCS5Padding of the body. Key = the first 32 hex digits of the hex key: IMEI x4 while
 *             the session opens, then the keys swapped in RequestAccess. A null key sends plain.
 *   CRC       CRC-16/CCITT-FALSE (poly 1021, init FFFF) of every byte before it.
 * Application layer:  command(2, big endian) | app seq(1) | data
 *   0001 Ack                  app seq = that of the acknowledged command
 *   0002 CommandError         data: error code
 *   0003 KeepAlive
 *   0004 EncapsulatedPackets  data: { length(1) | application layer }...
 *   0010 OpenSession          data from the panel: its IMEI in ASCII; from the receptor: none
 *   0011 RequestAccess        data from the panel: its 16-byte key, which datagrams to it are encrypted with;
 *                             from the receptor: its own 16-byte key, AES-128/ECB encrypted with the access code x4
 *   0020 partition status request (receptor), no data = all partitions
 *   0021 PartitionsStatus     data: one byte per partition from 1: bit 0 enabled, bit 1 armed
 *   0030 arm / 0031 disarm partition (receptor): partition(1) | user code in ASCII
 *   Other commands are read as a plain ApplicationLayer.
 * Reading: an encrypted datagram needs the key; a plain one is refused when a key is given, except while
 * the session opens (Packet's handshake flag), when the panel may still acknowledge plain datagrams.
 */
public final class PowerSeriesUtils {

	private static final byte START = 0x7E;
	private static final int ENCRYPTED = 0x01;

	private static final int ACK = 0x0001;
	private static final int COMMAND_ERROR = 0x0002;
	private static final int KEEP_ALIVE = 0x0003;
	private static final int ENCAPSULATED_PACKETS = 0x0004;
	private static final int OPEN_SESSION = 0x0010;
	private static final int REQUEST_ACCESS = 0x0011;
	private static final int PARTITION_STATUS_REQUEST = 0x0020;
	private static final int PARTITIONS_STATUS = 0x0021;
	private static final int ARM_PARTITION = 0x0030;
	private static final int DISARM_PARTITION = 0x0031;

	private static final HexFormat HEX = HexFormat.of();

	private PowerSeriesUtils() {
	}

	/** Reads one datagram; throws on anything that does not decode. */
	public static PowerSeries parse(Packet packet) throws GeneralSecurityException {
		ByteBuffer in = ByteBuffer.wrap(packet.getData());
		if (in.get() != START) {
			throw new IllegalArgumentException("No start byte");
		}
		int flags = in.get();
		byte[] body = new byte[in.getShort() & 0xFFFF];
		in.get(body);
		if ((in.getShort() & 0xFFFF) != crc16(packet.getData(), in.position() - 2)) {
			throw new IllegalArgumentException("Bad CRC");
		}
		if ((flags & ENCRYPTED) != 0) {
			if (packet.getKey() == null) {
				throw new IllegalArgumentException("Encrypted datagram without key");
			}
			body = aes(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", packet.getKey(), body);
		} else if (packet.getKey() != null && !packet.isHandshake()) {
			throw new IllegalArgumentException("Plain datagram in an encrypted session");
		}

		ByteBuffer b = ByteBuffer.wrap(body);
		String sequence = hex(b.get());
		String remoteSequence = hex(b.get());
		ApplicationLayer applicationLayer = null;
		String imei = null;
		if (b.hasRemaining()) {
			applicationLayer = readApplicationLayer(b);
			if (applicationLayer instanceof OpenSession) {
				imei = new String(body, 5, body.length - 5, StandardCharsets.US_ASCII);
			}
		}
		return new PowerSeries(new TransportLayer(sequence, remoteSequence, applicationLayer), imei);
	}

	private static ApplicationLayer readApplicationLayer(ByteBuffer in) {
		int command = in.getShort() & 0xFFFF;
		String appSequence = hex(in.get());
		byte[] data = new byte[in.remaining()];
		in.get(data);
		switch (command) {
		case ACK:
			return new Ack(appSequence);
		case COMMAND_ERROR:
			return new CommandError();
		case KEEP_ALIVE:
			return new KeepAlive();
		case ENCAPSULATED_PACKETS:
			List<ApplicationLayer> layers = new ArrayList<>();
			ByteBuffer d = ByteBuffer.wrap(data);
			while (d.hasRemaining()) {
				int length = d.get() & 0xFF;
				layers.add(readApplicationLayer(d.slice(d.position(), length)));
				d.position(d.position() + length);
			}
			return new EncapsulatedPackets(layers);
		case OPEN_SESSION:
			return new OpenSession(appSequence);
		case REQUEST_ACCESS:
			if (data.length != 16) {
				throw new IllegalArgumentException("Key of " + data.length + " bytes");
			}
			return new RequestAccess(appSequence, HEX.formatHex(data));
		case PARTITIONS_STATUS:
			List<Partition> partitions = new ArrayList<>();
			for (int i = 0; i < data.length; i++) {
				partitions.add(new Partition(i + 1, (data[i] & 1) != 0, (data[i] & 2) != 0));
			}
			return new PartitionsStatus(partitions);
		default:
			return new ApplicationLayer();
		}
	}

	/** s repeated n times (an 8-digit code x4 = a 32-digit AES-128 key). */
	public static String replicate(String s, int n) {
		return s.repeat(n);
	}

	public static byte[] getOpenSessionCommand(String panelSequence, String mySequence, String appSequence) throws GeneralSecurityException {
		return datagram(panelSequence, mySequence, null, command(OPEN_SESSION, appSequence));
	}

	public static byte[] getAckCommand(String panelSequence, String mySequence, String appSequence) throws GeneralSecurityException {
		return getAckCommand(panelSequence, mySequence, appSequence, null);
	}

	public static byte[] getAckCommand(String panelSequence, String mySequence, String appSequence, String panelKey)
			throws GeneralSecurityException {
		return datagram(panelSequence, mySequence, panelKey, command(ACK, appSequence));
	}

	public static byte[] getLowAckCommand(String panelSequence, String mySequence, String panelKey) throws GeneralSecurityException {
		return datagram(panelSequence, mySequence, panelKey, new byte[0]);
	}

	public static byte[] getRequestAccessCommand(String panelSequence, String mySequence, String appSequence, String panelKey,
			String myKey, String accessKey) throws GeneralSecurityException {
		byte[] sealedKey = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", accessKey, HEX.parseHex(myKey.substring(0, 32)));
		return datagram(panelSequence, mySequence, panelKey, command(REQUEST_ACCESS, appSequence, sealedKey));
	}

	public static byte[] getPartitionStatusCommandRequest(String panelSequence, String mySequence, String appSequence, String panelKey)
			throws GeneralSecurityException {
		return datagram(panelSequence, mySequence, panelKey, command(PARTITION_STATUS_REQUEST, appSequence));
	}

	public static byte[] getArmPartitionControlCommand(String panelSequence, String mySequence, String appSequence, String panelKey,
			String partition, String userCode) throws GeneralSecurityException {
		return datagram(panelSequence, mySequence, panelKey, command(ARM_PARTITION, appSequence, partitionControl(partition, userCode)));
	}

	public static byte[] getDisarmPartitionControlCommand(String panelSequence, String mySequence, String appSequence, String panelKey,
			String partition, String userCode) throws GeneralSecurityException {
		return datagram(panelSequence, mySequence, panelKey, command(DISARM_PARTITION, appSequence, partitionControl(partition, userCode)));
	}

	private static byte[] partitionControl(String partition, String userCode) {
		byte[] code = (userCode == null ? "" : userCode).getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[1 + code.length];
		data[0] = (byte) Integer.parseInt(partition);
		System.arraycopy(code, 0, data, 1, code.length);
		return data;
	}

	private static byte[] command(int command, String appSequence, byte... data) {
		ByteBuffer b = ByteBuffer.allocate(3 + data.length);
		b.putShort((short) command).put((byte) Integer.parseInt(appSequence, 16)).put(data);
		return b.array();
	}

	private static byte[] datagram(String panelSequence, String mySequence, String key, byte[] applicationLayer)
			throws GeneralSecurityException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(Integer.parseInt(mySequence, 16));
		body.write(Integer.parseInt(panelSequence, 16));
		body.writeBytes(applicationLayer);
		byte[] payload = key == null ? body.toByteArray() : aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", key, body.toByteArray());

		ByteBuffer out = ByteBuffer.allocate(6 + payload.length);
		out.put(START).put((byte) (key == null ? 0 : ENCRYPTED)).putShort((short) payload.length).put(payload);
		out.putShort((short) crc16(out.array(), out.position()));
		return out.array();
	}

	private static byte[] aes(int mode, String transformation, String hexKey, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, new SecretKeySpec(HEX.parseHex(hexKey.substring(0, 32)), "AES"));
		return cipher.doFinal(data);
	}

	private static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private static String hex(byte b) {
		return HEX.toHexDigits(b);
	}
}
