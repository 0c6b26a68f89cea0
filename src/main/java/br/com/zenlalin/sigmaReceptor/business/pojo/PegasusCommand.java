/*
 * Builds binary command frames from semicolon-separated text messages and keeps the result for
 * callers. The parsing constructor reads the message fields and picks an identifier byte and a
 * text payload by command type. It then lays out a frame of start byte, identifier, two length
 * bytes, payload and two check bytes, and the check bytes come from the table-driven crc16 over
 * everything before them. The static table is filled once when the class loads, and crc16 reads it
 * at index and at index + 256. calculateCRC and main are separate bitwise and comparison routines
 * that the constructor does not call.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.util.CRC16;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PegasusCommand {

    /**
     * Command type codes read from the first message field; the constructor's switch turns each
     * handled code into an identifier byte and payload text, e.g. ONLINE_OUTPUT_PULSE (3) gives
     * identifier 0A and payload "0;" followed by the time.
     */
    public static final int AUTOMATIC_CONTROL = 0;
    public static final int CONNECT_TO_PHONE_LINE = 1;
    public static final int CONNECT_TO_VIRTUAL_LINE = 2;
    public static final int ONLINE_OUTPUT_PULSE = 3;
    public static final int LINE_FAILURE_OUTPUT_PULSE = 4;
    public static final int SET_REMOTE_DEBUGGER = 5;
    public static final int DISABLE_REMOTE_DEBUGGER = 6;
    public static final int RESTART_PANEL = 7;
    public static final int DOWNLOAD = 8;
    public static final int DOWNLOAD_AND_REBOOT = 9;
    public static final int UPLOAD = 10;

    /**
     * Type code from field 0 of the message, or whatever setCommandType last stored; changing it
     * later does not rebuild commandBytes.
     */
    private int commandType;
    /**
     * Complete frame built by the parsing constructor; stays null for instances made with the
     * no-argument constructor.
     */
    private byte[] commandBytes;
    /**
     * Payload text before encoding; for types 6 and 7 it is the empty string, which gives a
     * zero-length payload and a six-byte frame.
     */
    private String commandString;
    /**
     * Taken from field 8 only when the message has more than five fields; otherwise null unless
     * the setter stores one.
     */
    private Long bufferCommandId;

    /**
     * Leaves every field at its default, so getCommandBytes and getCommandString return null and
     * getCommandType returns 0; no frame is built on this path.
     */
    public PegasusCommand() {

    }

    /**
     * Expects at least four ';'-separated fields (type, line-cut flag, time, host); a fifth is the
     * port, and any field past the fifth requires fields 5 through 8 as well. For example
     * "1;true;30;h" yields type 1, detectLineCut true and time 30. A non-numeric type, time, port
     * or id throws NumberFormatException, and too few fields throw ArrayIndexOutOfBoundsException.
     */
    public PegasusCommand(String message) {

        // MONTA COMANDO
        String[] command = message.split(";");

        // Parsed before the type, so a bad time field fails even for types whose payload never
        // uses it.
        int time = Integer.valueOf(command[2]);
        commandType = Integer.valueOf(command[0]);
        // Boolean.valueOf is true only for "true" in any letter case; any other text, such as "1",
        // reads as false.
        boolean detectLineCut = Boolean.valueOf(command[1]);
        String host = command[3];

        String fileName = null;
        String fileSize = null;
        String fileCrc = null;

        // Stays 0 when no fifth field is present, so SET_REMOTE_DEBUGGER then sends the host
        // followed by ":0".
        int port = 0;

        if (command.length > 4) {
            port = Integer.valueOf(command[4]);

            // Once a sixth field exists, fields 5 to 8 are all read, so such a message needs at
            // least nine fields.
            if (command.length > 5) {
                fileName = command[5];
                fileSize = command[6];
                fileCrc = command[7];
                bufferCommandId = Long.valueOf(command[8]);
            }
        }

        // Two hex digits, parsed below into frame byte 1.
        String identifier = "";

        // Types 0 to 2 share identifier 01 and differ by the leading payload digit, 3 and 4 share
        // 0A, and 5 and 6 share 02, with 6 sending an empty payload. For CONNECT_TO_PHONE_LINE
        // with time 30 and the flag set, the payload is "2;30;1".
        switch (commandType) {
            case AUTOMATIC_CONTROL:
                commandString = "0;0;0";
                identifier = "01";
                break;
            case CONNECT_TO_PHONE_LINE:
                identifier = "01";
                commandString = "2;" + time + ";" + (detectLineCut ? "1" : "0");
                break;
            case CONNECT_TO_VIRTUAL_LINE:
                identifier = "01";
                commandString = "3;" + time + ";" + (detectLineCut ? "1" : "0");
                break;
            case ONLINE_OUTPUT_PULSE:
                identifier = "0A";
                commandString = "0;" + time;
                break;
            case LINE_FAILURE_OUTPUT_PULSE:
                identifier = "0A";
                commandString = "1;" + time;
                break;
            case SET_REMOTE_DEBUGGER:
                identifier = "02";
                commandString = host + ":" + port;
                break;
            case DISABLE_REMOTE_DEBUGGER:
                identifier = "02";
                commandString = "";
                break;
            case RESTART_PANEL:
                identifier = "03";
                commandString = "";
                break;
            // File fields are null when the message had five or fewer fields, and string
            // concatenation then embeds the text "null" in the payload.
            case DOWNLOAD:
                identifier = "08";
                commandString = fileName + ";" + fileSize + ";" + fileCrc;
                break;
            case DOWNLOAD_AND_REBOOT:
                identifier = "09";
                commandString = fileName + ";" + fileSize + ";" + fileCrc;
                break;
        }

        // String.getBytes() uses the platform default charset, so non-ASCII host or file names can
        // encode to more bytes than characters; the length header counts these bytes, not
        // characters.
        byte[] commandStringBytes = commandString.getBytes();

        // Layout: byte 0 is the start marker, byte 1 the identifier, bytes 2 and 3 the length, the
        // payload starts at byte 4, and the last two bytes hold the check value; "2;30;1" gives 4
        // + 6 + 2 = 12 bytes.
        commandBytes = new byte[4 + commandStringBytes.length + 2];

        // INÍCIO DA TRANSMISSÃO
        commandBytes[0] = new Integer(Integer.valueOf("04", 16)).byteValue();
        // IDENTIFICAÇÃO DO COMANDO
        commandBytes[1] = new Integer(Integer.valueOf(identifier, 16)).byteValue();

        // TAMANHO DA MENSAGEM INSERIDA
        String numBytes = String.valueOf(commandStringBytes.length);
        // The length is written in decimal, two digits per byte, low pair first: 6 becomes "0006",
        // giving byte 2 = 6 and byte 3 = 0, and 123 becomes "0123", giving byte 2 = 23 and byte 3
        // = 1. The split assumes at most four digits, that is, payloads of up to 9999 bytes.
        while (numBytes.length() < 4) {
            numBytes = "0" + numBytes;
        }
        commandBytes[2] = new Integer(numBytes.substring(2, 4)).byteValue();
        commandBytes[3] = new Integer(numBytes.substring(0, 2)).byteValue();

        // The payload goes in after the four header bytes, and the final two bytes stay zero until
        // the check value is written.
        System.arraycopy(commandStringBytes, 0, commandBytes, 4, commandStringBytes.length);

        // The check value covers the header and payload only, so the two trailing slots are kept
        // out of its input.
        byte[] auxCommandBytes = new byte[commandBytes.length - 2];
        for (int i = 0; i < commandBytes.length - 2; i++) {
            auxCommandBytes[i] = commandBytes[i];
        }

        // CÓDIGO DE REDUNDÂNCIA CÍCLICA
        int iCrc = crc16(auxCommandBytes, (char) 0xFF, (char) 0xFF);
        // crc16 started from 0xFF, 0xFF returns at most 0xFFFF, so the hex string has one to four
        // digits; padding to four keeps the split below aligned, e.g. 0x0A becomes "000a".
        String crc = Integer.toHexString(iCrc);

        while (crc.length() < 4) {
            crc = "0" + crc;
        }

        // The first two hex digits, which are crc16's crcHigh, go second-to-last and the last two
        // go last: "7f94" writes 0x7F and then 0x94.
        commandBytes[commandBytes.length - 2] = Integer.valueOf(crc.substring(0, 2), 16).byteValue();
        commandBytes[commandBytes.length - 1] = Integer.valueOf(crc.substring(crc.length() - 2, crc.length()), 16).byteValue();

        // Prints the frame decoded with the default charset, so control bytes and high bytes show
        // as unreadable characters.
        System.out.println(new String(commandBytes));
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this command's
     * frame.
     */
    public byte[] getCommandBytes() {
        return commandBytes;
    }

    public int getCommandType() {
        return commandType;
    }

    public String getCommandString() {
        return commandString;
    }

    /**
     * Updates only the type; commandString and commandBytes keep the values built from the
     * original message.
     */
    public void setCommandType(int idCommand) {
        this.commandType = idCommand;
    }

    /**
     * Runs a bitwise, most-significant-bit-first 16-bit CRC with polynomial 0x8005 and start value
     * 0xFFFF over the bytes of a fixed string literal. It returns the masked result, or 0 if the
     * charset lookup throws.
     */
    static int calculateCRC(byte[] byteToCalculate) {

        try {
            int crc = 0x0000ffff;
            int polynomial = 0x00008005;
            byte[] bytes = "04030000".getBytes();

            for (byte b : bytes) {
                for (int i = 0; i < 8; i++) {
                    // Shifting by 7 - i walks each byte from its highest bit down; the incoming
                    // bit is XORed with the register's bit 15 to decide whether to fold in the
                    // polynomial after the shift.
                    boolean bit = ((b >> 7 - i) & 1) == 1;
                    boolean c15 = ((crc >> 15 & 1) == 1);
                    crc <<= 1;
                    if (c15 ^ bit) {
                        crc ^= polynomial;
                    }
                }
            }

            bytes = "04030000".getBytes("ASCII");

            // Shifting an int lets bits climb past bit 15, so masking keeps only the 16-bit
            // register value.
            crc &= 0x0000ffff;
            return crc;

        } catch (UnsupportedEncodingException ex) {
            // getBytes("ASCII") declares UnsupportedEncodingException, which is why this catch
            // exists; the caller sees 0 in that case.
            Logger.getLogger(PegasusCommand.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }

    /**
     * Prints, in hex, CRC16.compute and crc16 for the single byte 49, with start values 0xffff and
     * 0xFF, 0xFF, so the two routines can be compared; the crc16 line prints 7f94.
     */
    public static void main(String[] args) {
        byte[] arr = new byte[1];
        arr[0] = 49;
        System.out.println(Integer.toHexString(CRC16.compute(arr, 0xffff)));
        System.out.println(Integer.toHexString(crc16(arr, (char) 0xFF, (char) 0xFF)));
    }

    // TABELA DO CRC16 MODBUS (0-255 E 256-511)
    static char crc_table[] = new char[512];
    static {
        // Indexes 0 to 255 hold values that are XORed into crcLow to form the new high byte, and
        // indexes 256 to 511 hold the new low byte. crc16 reads both halves with the same index,
        // so the split at 256 must stay fixed, and entries must stay below 256 to keep crc16's
        // next index in range.
        crc_table[0] = 0;
        crc_table[1] = 193;
        crc_table[2] = 129;
        crc_table[3] = 64;
        crc_table[4] = 1;
        crc_table[5] = 192;
        crc_table[6] = 128;
        crc_table[7] = 65;
        crc_table[8] = 1;
        crc_table[9] = 192;
        crc_table[10] = 128;
        crc_table[11] = 65;
        crc_table[12] = 0;
        crc_table[13] = 193;
        crc_table[14] = 129;
        crc_table[15] = 64;
        crc_table[16] = 1;
        crc_table[17] = 192;
        crc_table[18] = 128;
        crc_table[19] = 65;
        crc_table[20] = 0;
        crc_table[21] = 193;
        crc_table[22] = 129;
        crc_table[23] = 64;
        crc_table[24] = 0;
        crc_table[25] = 193;
        crc_table[26] = 129;
        crc_table[27] = 64;
        crc_table[28] = 1;
        crc_table[29] = 192;
        crc_table[30] = 128;
        crc_table[31] = 65;
        crc_table[32] = 1;
        crc_table[33] = 192;
        crc_table[34] = 128;
        crc_table[35] = 65;
        crc_table[36] = 0;
        crc_table[37] = 193;
        crc_table[38] = 129;
        crc_table[39] = 64;
        crc_table[40] = 0;
        crc_table[41] = 193;
        crc_table[42] = 129;
        crc_table[43] = 64;
        crc_table[44] = 1;
        crc_table[45] = 192;
        crc_table[46] = 128;
        crc_table[47] = 65;
        crc_table[48] = 0;
        crc_table[49] = 193;
        crc_table[50] = 129;
        crc_table[51] = 64;
        crc_table[52] = 1;
        crc_table[53] = 192;
        crc_table[54] = 128;
        crc_table[55] = 65;
        crc_table[56] = 1;
        crc_table[57] = 192;
        crc_table[58] = 128;
        crc_table[59] = 65;
        crc_table[60] = 0;
        crc_table[61] = 193;
        crc_table[62] = 129;
        crc_table[63] = 64;
        crc_table[64] = 1;
        crc_table[65] = 192;
        crc_table[66] = 128;
        crc_table[67] = 65;
        crc_table[68] = 0;
        crc_table[69] = 193;
        crc_table[70] = 129;
        crc_table[71] = 64;
        crc_table[72] = 0;
        crc_table[73] = 193;
        crc_table[74] = 129;
        crc_table[75] = 64;
        crc_table[76] = 1;
        crc_table[77] = 192;
        crc_table[78] = 128;
        crc_table[79] = 65;
        crc_table[80] = 0;
        crc_table[81] = 193;
        crc_table[82] = 129;
        crc_table[83] = 64;
        crc_table[84] = 1;
        crc_table[85] = 192;
        crc_table[86] = 128;
        crc_table[87] = 65;
        crc_table[88] = 1;
        crc_table[89] = 192;
        crc_table[90] = 128;
        crc_table[91] = 65;
        crc_table[92] = 0;
        crc_table[93] = 193;
        crc_table[94] = 129;
        crc_table[95] = 64;
        crc_table[96] = 0;
        crc_table[97] = 193;
        crc_table[98] = 129;
        crc_table[99] = 64;
        crc_table[100] = 1;
        crc_table[101] = 192;
        crc_table[102] = 128;
        crc_table[103] = 65;
        crc_table[104] = 1;
        crc_table[105] = 192;
        crc_table[106] = 128;
        crc_table[107] = 65;
        crc_table[108] = 0;
        crc_table[109] = 193;
        crc_table[110] = 129;
        crc_table[111] = 64;
        crc_table[112] = 1;
        crc_table[113] = 192;
        crc_table[114] = 128;
        crc_table[115] = 65;
        crc_table[116] = 0;
        crc_table[117] = 193;
        crc_table[118] = 129;
        crc_table[119] = 64;
        crc_table[120] = 0;
        crc_table[121] = 193;
        crc_table[122] = 129;
        crc_table[123] = 64;
        crc_table[124] = 1;
        crc_table[125] = 192;
        crc_table[126] = 128;
        crc_table[127] = 65;
        crc_table[128] = 1;
        crc_table[129] = 192;
        crc_table[130] = 128;
        crc_table[131] = 65;
        crc_table[132] = 0;
        crc_table[133] = 193;
        crc_table[134] = 129;
        crc_table[135] = 64;
        crc_table[136] = 0;
        crc_table[137] = 193;
        crc_table[138] = 129;
        crc_table[139] = 64;
        crc_table[140] = 1;
        crc_table[141] = 192;
        crc_table[142] = 128;
        crc_table[143] = 65;
        crc_table[144] = 0;
        crc_table[145] = 193;
        crc_table[146] = 129;
        crc_table[147] = 64;
        crc_table[148] = 1;
        crc_table[149] = 192;
        crc_table[150] = 128;
        crc_table[151] = 65;
        crc_table[152] = 1;
        crc_table[153] = 192;
        crc_table[154] = 128;
        crc_table[155] = 65;
        crc_table[156] = 0;
        crc_table[157] = 193;
        crc_table[158] = 129;
        crc_table[159] = 64;
        crc_table[160] = 0;
        crc_table[161] = 193;
        crc_table[162] = 129;
        crc_table[163] = 64;
        crc_table[164] = 1;
        crc_table[165] = 192;
        crc_table[166] = 128;
        crc_table[167] = 65;
        crc_table[168] = 1;
        crc_table[169] = 192;
        crc_table[170] = 128;
        crc_table[171] = 65;
        crc_table[172] = 0;
        crc_table[173] = 193;
        crc_table[174] = 129;
        crc_table[175] = 64;
        crc_table[176] = 1;
        crc_table[177] = 192;
        crc_table[178] = 128;
        crc_table[179] = 65;
        crc_table[180] = 0;
        crc_table[181] = 193;
        crc_table[182] = 129;
        crc_table[183] = 64;
        crc_table[184] = 0;
        crc_table[185] = 193;
        crc_table[186] = 129;
        crc_table[187] = 64;
        crc_table[188] = 1;
        crc_table[189] = 192;
        crc_table[190] = 128;
        crc_table[191] = 65;
        crc_table[192] = 0;
        crc_table[193] = 193;
        crc_table[194] = 129;
        crc_table[195] = 64;
        crc_table[196] = 1;
        crc_table[197] = 192;
        crc_table[198] = 128;
        crc_table[199] = 65;
        crc_table[200] = 1;
        crc_table[201] = 192;
        crc_table[202] = 128;
        crc_table[203] = 65;
        crc_table[204] = 0;
        crc_table[205] = 193;
        crc_table[206] = 129;
        crc_table[207] = 64;
        crc_table[208] = 1;
        crc_table[209] = 192;
        crc_table[210] = 128;
        crc_table[211] = 65;
        crc_table[212] = 0;
        crc_table[213] = 193;
        crc_table[214] = 129;
        crc_table[215] = 64;
        crc_table[216] = 0;
        crc_table[217] = 193;
        crc_table[218] = 129;
        crc_table[219] = 64;
        crc_table[220] = 1;
        crc_table[221] = 192;
        crc_table[222] = 128;
        crc_table[223] = 65;
        crc_table[224] = 1;
        crc_table[225] = 192;
        crc_table[226] = 128;
        crc_table[227] = 65;
        crc_table[228] = 0;
        crc_table[229] = 193;
        crc_table[230] = 129;
        crc_table[231] = 64;
        crc_table[232] = 0;
        crc_table[233] = 193;
        crc_table[234] = 129;
        crc_table[235] = 64;
        crc_table[236] = 1;
        crc_table[237] = 192;
        crc_table[238] = 128;
        crc_table[239] = 65;
        crc_table[240] = 0;
        crc_table[241] = 193;
        crc_table[242] = 129;
        crc_table[243] = 64;
        crc_table[244] = 1;
        crc_table[245] = 192;
        crc_table[246] = 128;
        crc_table[247] = 65;
        crc_table[248] = 1;
        crc_table[249] = 192;
        crc_table[250] = 128;
        crc_table[251] = 65;
        crc_table[252] = 0;
        crc_table[253] = 193;
        crc_table[254] = 129;
        crc_table[255] = 64;
        // Second half: crc16 reads index + 256 here to get the new crcLow.
        crc_table[256] = 0;
        crc_table[257] = 192;
        crc_table[258] = 193;
        crc_table[259] = 1;
        crc_table[260] = 195;
        crc_table[261] = 3;
        crc_table[262] = 2;
        crc_table[263] = 194;
        crc_table[264] = 198;
        crc_table[265] = 6;
        crc_table[266] = 7;
        crc_table[267] = 199;
        crc_table[268] = 5;
        crc_table[269] = 197;
        crc_table[270] = 196;
        crc_table[271] = 4;
        crc_table[272] = 204;
        crc_table[273] = 12;
        crc_table[274] = 13;
        crc_table[275] = 205;
        crc_table[276] = 15;
        crc_table[277] = 207;
        crc_table[278] = 206;
        crc_table[279] = 14;
        crc_table[280] = 10;
        crc_table[281] = 202;
        crc_table[282] = 203;
        crc_table[283] = 11;
        crc_table[284] = 201;
        crc_table[285] = 9;
        crc_table[286] = 8;
        crc_table[287] = 200;
        crc_table[288] = 216;
        crc_table[289] = 24;
        crc_table[290] = 25;
        crc_table[291] = 217;
        crc_table[292] = 27;
        crc_table[293] = 219;
        crc_table[294] = 218;
        crc_table[295] = 26;
        crc_table[296] = 30;
        crc_table[297] = 222;
        crc_table[298] = 223;
        crc_table[299] = 31;
        crc_table[300] = 221;
        crc_table[301] = 29;
        crc_table[302] = 28;
        crc_table[303] = 220;
        crc_table[304] = 20;
        crc_table[305] = 212;
        crc_table[306] = 213;
        crc_table[307] = 21;
        crc_table[308] = 215;
        crc_table[309] = 23;
        crc_table[310] = 22;
        crc_table[311] = 214;
        crc_table[312] = 210;
        crc_table[313] = 18;
        crc_table[314] = 19;
        crc_table[315] = 211;
        crc_table[316] = 17;
        crc_table[317] = 209;
        crc_table[318] = 208;
        crc_table[319] = 16;
        crc_table[320] = 240;
        crc_table[321] = 48;
        crc_table[322] = 49;
        crc_table[323] = 241;
        crc_table[324] = 51;
        crc_table[325] = 243;
        crc_table[326] = 242;
        crc_table[327] = 50;
        crc_table[328] = 54;
        crc_table[329] = 246;
        crc_table[330] = 247;
        crc_table[331] = 55;
        crc_table[332] = 245;
        crc_table[333] = 53;
        crc_table[334] = 52;
        crc_table[335] = 244;
        crc_table[336] = 60;
        crc_table[337] = 252;
        crc_table[338] = 253;
        crc_table[339] = 61;
        crc_table[340] = 255;
        crc_table[341] = 63;
        crc_table[342] = 62;
        crc_table[343] = 254;
        crc_table[344] = 250;
        crc_table[345] = 58;
        crc_table[346] = 59;
        crc_table[347] = 251;
        crc_table[348] = 57;
        crc_table[349] = 249;
        crc_table[350] = 248;
        crc_table[351] = 56;
        crc_table[352] = 40;
        crc_table[353] = 232;
        crc_table[354] = 233;
        crc_table[355] = 41;
        crc_table[356] = 235;
        crc_table[357] = 43;
        crc_table[358] = 42;
        crc_table[359] = 234;
        crc_table[360] = 238;
        crc_table[361] = 46;
        crc_table[362] = 47;
        crc_table[363] = 239;
        crc_table[364] = 45;
        crc_table[365] = 237;
        crc_table[366] = 236;
        crc_table[367] = 44;
        crc_table[368] = 228;
        crc_table[369] = 36;
        crc_table[370] = 37;
        crc_table[371] = 229;
        crc_table[372] = 39;
        crc_table[373] = 231;
        crc_table[374] = 230;
        crc_table[375] = 38;
        crc_table[376] = 34;
        crc_table[377] = 226;
        crc_table[378] = 227;
        crc_table[379] = 35;
        crc_table[380] = 225;
        crc_table[381] = 33;
        crc_table[382] = 32;
        crc_table[383] = 224;
        crc_table[384] = 160;
        crc_table[385] = 96;
        crc_table[386] = 97;
        crc_table[387] = 161;
        crc_table[388] = 99;
        crc_table[389] = 163;
        crc_table[390] = 162;
        crc_table[391] = 98;
        crc_table[392] = 102;
        crc_table[393] = 166;
        crc_table[394] = 167;
        crc_table[395] = 103;
        crc_table[396] = 165;
        crc_table[397] = 101;
        crc_table[398] = 100;
        crc_table[399] = 164;
        crc_table[400] = 108;
        crc_table[401] = 172;
        crc_table[402] = 173;
        crc_table[403] = 109;
        crc_table[404] = 175;
        crc_table[405] = 111;
        crc_table[406] = 110;
        crc_table[407] = 174;
        crc_table[408] = 170;
        crc_table[409] = 106;
        crc_table[410] = 107;
        crc_table[411] = 171;
        crc_table[412] = 105;
        crc_table[413] = 169;
        crc_table[414] = 168;
        crc_table[415] = 104;
        crc_table[416] = 120;
        crc_table[417] = 184;
        crc_table[418] = 185;
        crc_table[419] = 121;
        crc_table[420] = 187;
        crc_table[421] = 123;
        crc_table[422] = 122;
        crc_table[423] = 186;
        crc_table[424] = 190;
        crc_table[425] = 126;
        crc_table[426] = 127;
        crc_table[427] = 191;
        crc_table[428] = 125;
        crc_table[429] = 189;
        crc_table[430] = 188;
        crc_table[431] = 124;
        crc_table[432] = 180;
        crc_table[433] = 116;
        crc_table[434] = 117;
        crc_table[435] = 181;
        crc_table[436] = 119;
        crc_table[437] = 183;
        crc_table[438] = 182;
        crc_table[439] = 118;
        crc_table[440] = 114;
        crc_table[441] = 178;
        crc_table[442] = 179;
        crc_table[443] = 115;
        crc_table[444] = 177;
        crc_table[445] = 113;
        crc_table[446] = 112;
        crc_table[447] = 176;
        crc_table[448] = 80;
        crc_table[449] = 144;
        crc_table[450] = 145;
        crc_table[451] = 81;
        crc_table[452] = 147;
        crc_table[453] = 83;
        crc_table[454] = 82;
        crc_table[455] = 146;
        crc_table[456] = 150;
        crc_table[457] = 86;
        crc_table[458] = 87;
        crc_table[459] = 151;
        crc_table[460] = 85;
        crc_table[461] = 149;
        crc_table[462] = 148;
        crc_table[463] = 84;
        crc_table[464] = 156;
        crc_table[465] = 92;
        crc_table[466] = 93;
        crc_table[467] = 157;
        crc_table[468] = 95;
        crc_table[469] = 159;
        crc_table[470] = 158;
        crc_table[471] = 94;
        crc_table[472] = 90;
        crc_table[473] = 154;
        crc_table[474] = 155;
        crc_table[475] = 91;
        crc_table[476] = 153;
        crc_table[477] = 89;
        crc_table[478] = 88;
        crc_table[479] = 152;
        crc_table[480] = 136;
        crc_table[481] = 72;
        crc_table[482] = 73;
        crc_table[483] = 137;
        crc_table[484] = 75;
        crc_table[485] = 139;
        crc_table[486] = 138;
        crc_table[487] = 74;
        crc_table[488] = 78;
        crc_table[489] = 142;
        crc_table[490] = 143;
        crc_table[491] = 79;
        crc_table[492] = 141;
        crc_table[493] = 77;
        crc_table[494] = 76;
        crc_table[495] = 140;
        crc_table[496] = 68;
        crc_table[497] = 132;
        crc_table[498] = 133;
        crc_table[499] = 69;
        crc_table[500] = 135;
        crc_table[501] = 71;
        crc_table[502] = 70;
        crc_table[503] = 134;
        crc_table[504] = 130;
        crc_table[505] = 66;
        crc_table[506] = 67;
        crc_table[507] = 131;
        crc_table[508] = 65;
        crc_table[509] = 129;
        crc_table[510] = 128;
        crc_table[511] = 64;

    }

    /**
     * For each byte, XORs it into crcHigh to pick a table index, then sets crcHigh to crcLow XOR
     * the first-half entry and crcLow to the second-half entry; the result is crcHigh * 256 +
     * crcLow. Both start values must be below 256, or the index can run past the table. Tracing
     * byte 49 from 0xFF, 0xFF: index = 255 ^ 49 = 206, crcHigh = 255 ^ 128 = 127, crcLow =
     * table[462] = 148, result 127 * 256 + 148 = 0x7F94. An empty array returns the start values
     * unchanged, which is 0xFFFF for the constructor's call.
     */
    public static int crc16(byte[] modbusframe, char crcHigh, char crcLow) {
        int Length = modbusframe.length;

        int index;
        for (int i = 0; i < Length; i++) {
            // Masking with 0xFF turns a negative Java byte such as -1 into 255 before the XOR,
            // which keeps the index in 0 to 255 rather than negative.
            index = crcHigh ^ (char) (modbusframe[i] & 0xFF);
            crcHigh = (char) (crcLow ^ crc_table[index]);
            crcLow = (char) crc_table[index + 256];
        }
        return crcHigh * 256 + crcLow;
    }

    public Long getBufferCommandId() {
        return bufferCommandId;
    }

    /**
     * Changes only the stored id; the built frame does not include it and is left as it was.
     */
    public void setBufferCommandId(Long bufferCommandId) {
        this.bufferCommandId = bufferCommandId;
    }
}
