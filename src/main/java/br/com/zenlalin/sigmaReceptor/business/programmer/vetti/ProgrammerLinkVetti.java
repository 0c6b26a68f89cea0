/*
 * Links a programmer connection to the live session of a Vetti panel. find looks up centrals by
 * the tail of the MAC and keeps the first one whose SHA-256 over the MAC plus the central id
 * matches the hash the panel sent. It then returns the protocol of that central's connected socket
 * receptor. Each failure path ends in CentralNotFoundException: no centrals, no hash match, or a
 * match whose panel has no receptor.
 */
package br.com.zenlalin.sigmaReceptor.business.programmer.vetti;

import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.SocketReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VettiProtocol;
import br.com.zenlalin.sigmaReceptor.util.ByteArrayUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;

import java.net.Socket;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgrammerLinkVetti {

    private static final Logger LOG = LogManager.getLogger();

    private final Socket programmerSocket;

    public ProgrammerLinkVetti(Socket programmerSocket) {
        this.programmerSocket = programmerSocket;
    }

    /**
     * A matching central with no connected receptor throws at once, without trying the remaining
     * centrals. The receptor's protocol must be a VettiProtocol, or the cast fails with
     * ClassCastException.
     */
    public VettiProtocol find(String mac, String hashFromPanel) throws Exception {
        GPRSFacade gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
        // substring(6) drops the first six characters of the MAC, so a 12-character MAC is
        // searched by its last six. A MAC shorter than six characters throws
        // StringIndexOutOfBoundsException.
        List<Central> centralList = gprsFacade.getCentralsByImei(mac.substring(6), null);

        if (centralList.isEmpty()) {
            throw new CentralNotFoundException();
        }

        for (Central c : centralList) {
            if (compareHashFromPanel(c.getId(), mac, hashFromPanel)) {
                SocketReceptor socketReceptor = TcpSocketListener.getSocketReceptorByCentral(c);

                if (socketReceptor == null) {
                    LOG.info("Found central but the panel is not connected!");
                    throw new CentralNotFoundException();
                }

                LOG.info("Linked Vetti panel {} with programmer", mac);
                return (VettiProtocol) socketReceptor.getTCPProtocol();
            }
        }

        LOG.warn("Not found central with IMEI {} and HASH {}", mac, hashFromPanel);
        throw new CentralNotFoundException();
    }

    protected boolean compareHashFromPanel(String account, String mac, String hashFromPanel) {
        // The MAC comes before the central id in the concatenation, so swapping them would give a
        // different digest.
        byte[] hexFromMacAccount = getHexFrom(mac + account);
        String hash = Utils.sha256Hex(hexFromMacAccount).toUpperCase();

        // Only the generated hash is uppercased and equals is case-sensitive, so the panel's hash
        // must arrive in uppercase to match.
        boolean hashEquals = hash.equals(hashFromPanel);

        if (!hashEquals) {
            LOG.warn("Hash different from Vetti panel, received {} and generated {}", hashFromPanel, hash);
        }

        return hashEquals;
    }

    public byte[] getHexFrom(String concat) {
        return ByteArrayUtils.convertStringHexArrayToByte(Utils.splitPairValues(concat));
    }

}
