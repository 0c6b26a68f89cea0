/*
 * Serializes a server-to-device command as the identifier (LSB first), a one-byte length, and then
 * the content; subclasses supply the identifier and the content.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Estrutura:
 *  Campo Identificador: formato LSB-MSB
 *  Campo Tamanho: 1 byte
 *  Campo Conteúdo: 0 a N bytes dependendo do Identificador.
 */
abstract class PegasusV2S2MDataArea extends PegasusV2DataArea {

    @Override
    public final PegasusV2DataAreaType getType() {
        // Server-to-device areas carry no data-area type, and the final modifier stops subclasses
        // from supplying one.
        throw new UnsupportedOperationException("Type not supported on S2M operations.");
    }

    @Override
    protected int getLength() {
        return getContent().length;
    }

    @Override
    public byte[] getDataArea() {
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.toHexString(getIdentifierLsbMsb()));
        // The length is written as two hex digits, so content must stay within 255 bytes.
        // getContent is called again below and must return the same bytes both times.
        sb.append(StringUtils.leftPad(Integer.toHexString(getLength()), 2, '0'));
        sb.append(Utils.toHexString(getContent()));
        return Utils.hexToByteArray(sb.toString());
    }

    private byte[] getIdentifierLsbMsb() {
        // Identifier "800B" becomes bytes 0B 80, so a secondary access point command serializes as
        // 0B 80 01 01.
        return new byte[]{
            getIdentifier()[1],
            getIdentifier()[0]
        };
    }

}
