// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

import br.com.zenlalin.protocols.vetti.data.VettiProgrammerData;

import java.nio.charset.StandardCharsets;

/**
 * Reads one frame of a Vetti panel as VettiProtocol.readInput cuts it.
 *
 * Wire format (fixed by the callers: the keep-alive byte, the lead/length framing, the programmer frames; the rest
 * is this stand-in's own plain design):
 * - Keep-alive: the single byte 0xF7, both ways.
 * - Every other frame: lead, length L (bytes after the lead, L included), type, payload, CRC. CRC = CRC-8 poly 0x07,
 *   init 0, over the bytes from L to the last payload byte (the rule of ProgrammerVettiSocket's three constants).
 * - Lead 0x02: programmer frames, passed through untouched (VettiProgrammerData).
 * - Lead 0x01: monitoring frames. The server's answer to a panel frame repeats its type with one status byte:
 *   0x80 = accepted, 0x00 = refused. Types:
 *   0x10 connection request  panel: account (2 bytes, 4 hex digits), MAC (6 bytes), means (0 Ethernet, 1 GPRS, 2 Wi-Fi)
 *                            server: status
 *   0x11 Contact ID event    panel: the 16 ASCII digits ACCT MT QXYZ GG CCC S (digit 0 as '0' or 'A', S checked)
 *                            server: status
 *   0x12 login               server: password, 4 ASCII chars (0x00 when there is none)   panel: status
 *   0x13 general status      server: no payload   panel: flags, partitions, PGMs, model (ASCII, rest of the frame)
 *                            flags bit 0 siren on, 1 sensor open, 2 sensor battery low, 3 silent panic,
 *                            4 panic with siren, 5 alarm with dialing, 6 alarm with siren, 7 panel armed;
 *                            partitions bit i = partition i+1 armed; PGMs bit i = PGM i+1 on
 *   0x14 arm/disarm          server: wanted armed bitmap (bit i = partition i+1)   panel: status
 *   0x15 PGM control         server: PGM number (1-8), state (1 on, 0 off)   panel: status
 * Frames that do not follow this are returned as null.
 */
public class CommandParser {

	private static final int KEEP_ALIVE = 0xF7;
	private static final int PROGRAMMER_LEAD = 0x02;

	static final int CONNECTION = 0x10;
	static final int CONTACT_ID = 0x11;
	static final int LOGIN = 0x12;
	static final int STATUS = 0x13;
	static final int ARM_DISARM = 0x14;
	static final int PGM = 0x15;

	public PanelCommand parse(byte[] frame) {
		if (frame == null || frame.length == 0) {
			return null;
		}
		if (frame.length == 1) {
			return (frame[0] & 0xFF) == KEEP_ALIVE ? new KeepAlive() : null;
		}
		if (frame[0] == PROGRAMMER_LEAD) {
			return new VettiProgrammerData();
		}
		if (frame[0] != ServerCommand.LEAD || frame.length < 4 || frame[frame.length - 1] != ServerCommand.crc8(frame)) {
			return null;
		}
		byte[] payload = new byte[frame.length - 4];
		System.arraycopy(frame, 3, payload, 0, payload.length);
		try {
			switch (frame[2]) {
			case CONNECTION:
				return new ConnectionRequest(payload);
			case CONTACT_ID:
				return ContactIdEvent.parse(new String(payload, StandardCharsets.US_ASCII));
			case LOGIN:
				return new LoginResponse(payload[0] == (byte) ServerCommand.OK);
			case STATUS:
				return new StatusResponse(payload);
			case ARM_DISARM:
				return new ArmDisarmPartitionResponse(payload[0] == (byte) ServerCommand.OK);
			case PGM:
				return new PGMControlResponse(payload[0] == (byte) ServerCommand.OK);
			default:
				return null;
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
}
