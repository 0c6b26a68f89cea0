/*
 * Serves as the base for commands whose content is only a file name, one byte per character, while
 * subclasses supply the identifier.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.StringUtils;

public abstract class PegasusV2S2MFile extends PegasusV2S2MDataArea {

    private final String fileName;

    public PegasusV2S2MFile(String fileName) {
        this.fileName = fileName;
    }

    @Override
    protected byte[] getContent() {
        StringBuilder sb = new StringBuilder();
        for (char caractere : fileName.toCharArray()) {
                // Each character becomes its code in hex, so "a.b" gives 61 2E 62. Only characters
                // up to 0xFF fit in one byte.
                sb.append(StringUtils.leftPad(Integer.toHexString(caractere), 2, '0'));
        }
        return Utils.hexToByteArray(sb.toString());
    }

}
