package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Valida que o tamanho de um pacote seja multiplo de 16 através do conteúdo no campo Dados da 
 * estrutura abaixo e realiza o preenchimento dos NULLs até que chegue a um tamanho múltiplo de 16.
 * 
 *
 * Estrutura:
 *  Campo Tamanho: formato LSB-MSB
 *  Campo Dados: conteúdo...
 *  Campo CRC16-CCITT: formato LSB-MSB
 */
public class PegasusV2S2MPacket {
    
    public byte[] getPacket(PegasusV2DataArea areaMemoria) {
        return getPacketBytes(areaMemoria.getDataArea());
    }

    public byte[] getPacket(byte[] areaMemoria) {
        return getPacketBytes(areaMemoria);
    }

    /**
     * Builds the length field, the data, the zero padding and the CRC as one hex string, then
     * converts it back to bytes.
     */
    private byte[] getPacketBytes(byte[] areaMemoria) {
        int nullTam = 0;
        // Adds 0 to 15 zero bytes so that data plus padding is a multiple of 16. An empty data
        // area gets no padding.
        while((areaMemoria.length + nullTam) % 16 != 0) {
            nullTam++;
        }

        StringBuilder sb = new StringBuilder();

        // The length counts the padded data plus 2. For example, a 5-byte data area pads to 16, so
        // 18 ("0012") is written and sent as 12 00.
        sb.append(changeToLsbMsb(StringUtils.leftPad(Integer.toHexString(areaMemoria.length + nullTam + 2), 4, '0')));
        sb.append(Utils.toHexString(areaMemoria));
        sb.append(StringUtils.repeat("00", nullTam));
        // The CRC covers everything appended so far (length, data and padding) and goes last, low
        // byte first.
        sb.append(changeToLsbMsb(StringUtils.leftPad(Integer.toHexString(Utils.calculateCRC16(Utils.hexToByteArray(sb.toString()))), 4, '0')));

        return Utils.hexToByteArray(sb.toString());
    }

    /**
     * Swaps the two bytes of a four-digit hex string, so "0012" becomes "1200". The input must be
     * exactly four characters.
     */
    private String changeToLsbMsb(String txt) {
        return String.format("%s%s", txt.substring(2, 4), txt.substring(0, 2));
    }

}
