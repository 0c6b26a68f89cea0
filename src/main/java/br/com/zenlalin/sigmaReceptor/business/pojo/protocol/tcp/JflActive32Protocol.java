/*
 * Handles a JFL Active 32 panel's status replies on top of the inherited JFLActive20Protocol
 * handling. handleCommand decodes each reply into a PanelStatus. It then sends two separate
 * responses to the mySecurity facade: one for partitions and zones, one for PGM outputs. Finally
 * it passes the reply's text messages on as message responses.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.JflActive32CommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PanelStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JflActive32Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.net.Socket;

public class JflActive32Protocol extends JFLActive20Protocol {

	/**
	 * Without arguments a JflActive32Receptor is created and set; the other constructors leave
	 * receptor and socket setup to the parent.
	 */
	public JflActive32Protocol() {
		setReceptor(new JflActive32Receptor());
	}

	public JflActive32Protocol(TcpReceptor rec) {
		super(rec);
	}

	public JflActive32Protocol(TcpReceptor rec, Socket socket) {
		super(rec, socket);
	}

	@Override
	void handleCommand(String command) {
		// Decoding uses the inherited version field together with the raw command text.
		JflActive32CommandResponse jflActive32CommandResponse = new JflActive32CommandResponse(version, command);
		// The reply's communication mean is stored in the inherited meioComunicacao before
		// updateCommunicationMean is called.
		meioComunicacao = jflActive32CommandResponse.getCommunicationMean();
		updateCommunicationMean();
		PanelStatus panelStatus = jflActive32CommandResponse.getMessages();

		MySecurityCommandResponse mySecurityCommandResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(this.getCentrals(), panelStatus.getPartitionsStatus(),
				new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.STATUS, MySecurityCommandType.INHIBT_ARM_ZONE }, ReceptorType.JFL_ACTIVE32,
				panelStatus.getZones());
		// Without a socket receptor the queued commands are processed against a null central.
		Central centralForQueue = getSocketReceptor() != null ? getSocketReceptor().getTCPProtocol().getCentral() : null;
		// Queued commands are checked against the reported zones before the partition and zone
		// response is handed to the facade.
		processResponseFromQueueCommand(mySecurityCommandResponse.getZones(), centralForQueue);
		this.mySecurityFacade.updateMySecurityResponse(mySecurityCommandResponse);

		// PGM states go out as a second, separate response with their own command types.
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(this.getCentrals(), panelStatus.getPgmStatus(),
				new MySecurityCommandType[] { MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE }, ReceptorType.JFL_M300);
		this.mySecurityFacade.updateMySecurityResponse(mySecurityResponse);

		this.addMessageResponse(panelStatus.getMessages());
	}
}
