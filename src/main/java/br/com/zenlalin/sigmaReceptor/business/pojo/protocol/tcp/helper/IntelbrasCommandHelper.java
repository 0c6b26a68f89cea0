/*
 * Builds hex-string command frames for alarm panels and wraps them in Command objects. getData and
 * generateMobileCommand assemble length-prefixed frames, and getData also adds the two bytes
 * computed by the inner CRC class. The 8000 builders append their payloads to fixed hex prefixes.
 * Every frame ends with the single byte from calcularCheckSum, computed over all the hex before
 * it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper;

import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class IntelbrasCommandHelper {


	/**
	 * create8000ArmCommand compares arm types against these with equals, so any Integer with the
	 * same value matches.
	 */
	public static Integer INTELBRAS_8000_NORMAL_ARM = 0;
	public static Integer INTELBRAS_8000_STAY_ARM = 1;
	public static Integer INTELBRAS_8000_FORCEL_ARM = 2;

	/**
	 * Monta comando em hexa decimal e faz o calculo do checksum.
	 * 
	 * @param cmd
	 *            - 1 byte da operacao desejada
	 * @param dados
	 *            - dados em hexadecimal
	 * @return
	 */
	public String getData(String cmd, String dados) {
		// Lengths count bytes, two hex digits each; for getData("17", "") they are 0, 1 and 5, so
		// the frame is "05E70117", then the two CRC bytes, then the checksum.
		int numBytesDados = dados.length() / 2;
		int numBytesISECProgram = numBytesDados + 1;
		int numBytesISECnet = numBytesISECProgram + 4;
		CRC crc = calcularCRC(cmd, toHex(numBytesISECProgram), dados);

		StringBuilder frame = new StringBuilder();
		frame.append(toHex(numBytesISECnet));
		frame.append("E7");
		frame.append(toHex(numBytesISECProgram));
		frame.append(cmd);
		frame.append(dados);
		frame.append(crc.getCRCHI());
		frame.append(crc.getCRCLO());
		frame.append(calcularCheckSum(frame.toString()));

		return frame.toString();
	}

	/**
	 * Calcula o CRC utilizado.
	 * 
	 * @param cmd
	 * @param numBytes
	 * @param dados
	 * @return
	 */
	public CRC calcularCRC(String cmd, String numBytes, String dados) {
		CRC crc = new CRC();
		// Feeds the program length, the command and each data byte in order, then two zero bytes
		// so the last real bytes are shifted up through the register before the result is read.
		crc.exec(numBytes);
		crc.exec(cmd);
		for (int i = 0; i < dados.length(); i += 2) {
			crc.exec(dados.substring(i, i + 2));
		}
		crc.exec("0");
		crc.exec("0");
		return crc;
	}

	public class CRC {
		/**
		 * Área de trabalho do cálculo de CRC-16: os bits 8 a 23 guardam o
		 * CRC-16 atual e os 8 bits da direita recebem o próximo byte
		 */
		long full;

		/**
		 * Contador de bytes.
		 */
		int count;

		/**
		 * O processo se inicia deslocando o byte mais significativo para o
		 * caractere
		 * 
		 * @param param
		 *            byte para ser calculado
		 */
		public void exec(String param) {
			// Counts 0 and 1 place the first two bytes in bits 16-23 and 8-15 without processing
			// them; each later byte replaces bits 0-7 and then runs eight shift rounds, XORing the
			// constant whenever bit 24 is set.
			long l = Long.parseLong(param, 16);
			switch (count) {
			case 0:
				l <<= 16;
				l = l & 0x00FF0000;
				break;
			case 1:
				l <<= 8;
				l = l & 0x0000FF00;
				break;
			default:
				full = full & 0xFFFFFF00;
				break;
			}
			full = full | l;

			// A partir do terceiro byte, cada byte recebido é processado no CRC
			if (count < 2) {
				count++;
			} else {
				for (int i = 0; i < 8; i++) {
					full <<= 1;
					if ((full & 0x01000000) == 0x01000000) {
						full ^= 0x00800500;
					}
				}
			}
		}

		public String getCRCHI() {
			// Takes bits 16 to 23 of full as two uppercase hex digits; getCRCLO does the same for
			// bits 8 to 15.
			String crcHi = Long.toHexString(((full & 0x00FF0000) >> 16) & 0x000000FF).toUpperCase();
			if (crcHi.length() < 2)
				crcHi = "0" + crcHi;
			return crcHi;
		}

		public String getCRCLO() {
			String crcLo = Long.toHexString(((full & 0x0000FF00) >> 8) & 0x000000FF).toUpperCase();
			if (crcLo.length() < 2)
				crcLo = "0" + crcLo;
			return crcLo;
		}
	}

	/**
	 * Pads to at least two digits, so 10 gives "0A" while 300 gives "12C" unpadded.
	 */
	public String toHex(int i) {
		String hex = Integer.toHexString(i).toUpperCase();
		if (hex.length() < 2)
			hex = "0" + hex;
		return hex;
	}

	public static String calcularCheckSum(String frame) {
		String binary = Utils.hexToBinary(frame);
		List<BitSet> bytes = new ArrayList<>();
		int j = 0;
		BitSet oneByte = null;

		// Separa o binary em Bytesets
		for (int i = 0; i < binary.length(); i++) {
			// Every eighth bit starts a new group, and the leftmost bit of each group is stored at
			// index 0.
			if (i % 8 == 0) {
				j = 0;
				oneByte = new BitSet(8);
				bytes.add(oneByte);
			}

			if (binary.charAt(i) == '0')
				oneByte.set(j++, false);
			else
				oneByte.set(j++, true);
		}
		// Executa xor
		BitSet result = bytes.get(0);
		// XORs every byte into the first, then inverts all eight bits to give the one checksum
		// byte.
		for (int i = 1; i < bytes.size(); i++) {
			result.xor(bytes.get(i));
		}
		// inverte
		result.flip(0, 8);
		// Formata para binary novamente
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (result.get(i))
				sb.append("1");
			else
				sb.append("0");
		}

		return Utils.binaryToHex(sb.toString());
	}

	public Command createInhibtStatusCommand() {
		return new Command(MySecurityCommandType.STATUS_INHIBIT.name(), getData("1D", ""));
	}

	public Command createStatusCommand() {
		return new Command(MySecurityCommandType.STATUS.name(), getData("17", ""));
	}
	
	public Command create8000StatusCommand() {
		String command = "0000000000020B4A";
		return new Command(MySecurityCommandType.STATUS.name(), command + calcularCheckSum(command));
	}
	

	public Command create8000OInhibitCommand(int[] zonesToInhibit) {

		StringBuilder zones = new StringBuilder();
		// Starts with 64 zero bytes as 128 hex digits.
		for (int i = 0; i < 64; i++) {
			zones.append("00");
		}

		for (int i : zonesToInhibit) {
			// Zone i sets the low digit of byte i to 1, so zone 1 writes index 1 and zone 3 writes
			// index 5.
			zones.setCharAt((i*2)-1, '1');
		}
		

		String command = "000000000043401FFF" + zones.toString();
		return new Command(MySecurityCommandType.INHIBT_ARM_ZONE.name(), command + calcularCheckSum(command));
	}
	
	public Command create8000ArmCommand(Integer armType, Integer partition) {
		String arm = "";
		// Any armType other than these three leaves arm empty, so nothing follows the partition
		// byte.
		if(INTELBRAS_8000_NORMAL_ARM.equals(armType)){
			arm = "01";
		}else if(INTELBRAS_8000_STAY_ARM.equals(armType)){
			arm = "02";
		}else if(INTELBRAS_8000_FORCEL_ARM.equals(armType)){
			arm = "03";
		}
		
		String command = "000000000004401E" + getPartitionToArm(partition) + arm;
		return new Command(MySecurityCommandType.ARM.name(), command + calcularCheckSum(command));
	}
	
	public Command create8000DisarmCommand(Integer partition) {
		String command = "000000000004401E" + getPartitionToArm(partition) + "00";
		return new Command(MySecurityCommandType.DISARM.name(), command + calcularCheckSum(command));
	}
	
	private String getPartitionToArm(Integer partition){
		// Zero or a negative partition becomes "FF"; positive values go through Utils.toHex.
		if(partition <= 0){
			return "FF";
		}
		
		return Utils.toHex(partition);
	}

	public String generateMobileCommand(String command, String password) {
		// The password's bytes, in the platform default charset, are hex-encoded and placed with
		// the command between two "21" markers.
		String mobileCommand = "21" + Utils.toHexString(password.getBytes()) + command + "21";
		
		int numBytesDados = mobileCommand.length() / 2;
		// The length byte is the data bytes plus one, and the checksum covers the length, "E9" and
		// the body.
		int numBytesISECProgram = numBytesDados + 1;

		StringBuilder frame = new StringBuilder();
		frame.append(toHex(numBytesISECProgram));
		frame.append("E9");
		frame.append(mobileCommand);
		frame.append(calcularCheckSum(frame.toString()));

		return  frame.toString();
	}
}
