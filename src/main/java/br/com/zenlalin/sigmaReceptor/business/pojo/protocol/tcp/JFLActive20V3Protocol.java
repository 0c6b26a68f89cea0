/*
 * Handles status frames for the JFL Active 20 V3 protocol. handleCommand parses the input, updates
 * the communication mean, settles any pending inhibit queue against the reported zones, and then
 * saves a partition-and-zone response and a PGM response before storing the panel's message text.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.JflActive32CommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PanelStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JFLActive20V3Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.net.Socket;

/**
 * Classe para tratar o protocolo V3 do JFL Active 20
 * 
 */
public class JFLActive20V3Protocol extends JFLActive20Protocol {

    /**
     * Used only by handleCommand to save the two responses it builds.
     */
    private MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();

    public JFLActive20V3Protocol() {
        super();
        // Only this constructor installs a JFLActive20V3Receptor. The other constructors keep the
        // receptor they are given.
        setReceptor(new JFLActive20V3Receptor());
    }

    public JFLActive20V3Protocol(TcpReceptor rec) {
        super(rec);
    }

    public JFLActive20V3Protocol(TcpReceptor rec, Socket clientSocket) {
        super(rec, clientSocket);
    }

    @Override
    void handleCommand(String input) {
        JflActive32CommandResponse jflActive32CommandResponse = new JflActive32CommandResponse(
                        version, input, 20, 2);
        // The communication mean is taken from each frame and stored before the status itself is
        // processed.
        meioComunicacao = jflActive32CommandResponse.getCommunicationMean();
        updateCommunicationMean();
        PanelStatus panelStatus = jflActive32CommandResponse.getMessages();
        MySecurityCommandResponse mySecurityCommandResponse = MySecurityCommandResponseFactory
                        .getInstanceWithPartitionsAndZones(
                                        getCentrals(),
                                        panelStatus.getPartitionsStatus(),
                                        new MySecurityCommandType[] {
                                                        MySecurityCommandType.ARM,
                                                        MySecurityCommandType.DISARM,
                                                        MySecurityCommandType.STATUS,
                                                        MySecurityCommandType.INHIBT_ARM_ZONE },
                                        ReceptorType.JFL_ACTIVE20V3,
                                        panelStatus.getZones());
        // The queue is looked up through the session's own central, and it is processed before
        // saving so the zones carry their worked flags when the response is stored.
        Central centralForQueue = getSocketReceptor().getTCPProtocol().getCentral();
        super.processResponseFromQueueCommand(mySecurityCommandResponse.getZones(), centralForQueue);
        mySecurityFacade.updateMySecurityResponse(mySecurityCommandResponse);

        // Second response from the same frame, for the PGM outputs only.
        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory
                        .getInstancePgmStatus(
                                        getCentrals(),
                                        panelStatus.getPgmStatus(),
                                        new MySecurityCommandType[] {
                                                        MySecurityCommandType.PGM_STATUS,
                                                        MySecurityCommandType.PGM_ACTIVATE,
                                                        MySecurityCommandType.PGM_DEACTIVATE },
                                        ReceptorType.JFL_ACTIVE20V3);
        mySecurityFacade.updateMySecurityResponse(mySecurityResponse);

        // The parsed message text is stored through the inherited addMessageResponse.
        addMessageResponse(panelStatus.getMessages());
    }
}
