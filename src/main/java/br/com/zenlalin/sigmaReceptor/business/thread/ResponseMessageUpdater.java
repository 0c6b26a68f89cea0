/*
 * While the text area is on screen, polls stored GPRS responses for the given receptor types once
 * a second and passes them as one text block to TOUpdateInterface. Rounds in which the list's
 * string form equals the last one shown are skipped.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.util.List;

import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseMessageUpdater extends Thread {
    static Logger LOGGER = LogManager.getLogger();
    private GPRSFacade facade = new GPRSFacade();
    private List<ReceptorType> receptorTypes;
    private JTextArea textArea;

    public ResponseMessageUpdater(List<ReceptorType> receptorTypes, JTextArea textArea) {
	super("response_message_updater");
	this.receptorTypes = receptorTypes;
	this.textArea = textArea;
    }

    @Override
    public void run() {
	List<GPRSResponse> list;
	TOUpdateInterface to;
	// Holds the string form of the last list shown; it starts as null, so the first non-empty list
	// is always shown.
	String listToString = null;
	while (true) {
	    try {
            // Nothing is fetched while the area is not showing, but the loop still sleeps one
            // second.
            if (textArea.isShowing()) {
                StringBuilder msg = new StringBuilder();
                list = this.facade.getGPRSResponseByReceptorTypes(receptorTypes);
                if (list != null && !list.isEmpty() && !list.toString().equals(listToString)) {
                    for (GPRSResponse res : list) {
                        msg.append(res.getMensagem()).append("\n\n");
                    }
                    // Messages are joined with a blank line: "A" and "B" build "A\n\nB\n\n", and
                    // cutting the last two characters leaves "A\n\nB". The list is known to be
                    // non-empty here.
                    msg.delete(msg.length() - 2, msg.length());
                    to = TOUpdateInterface.getInstance();
                    to.addMessageResponse(msg.toString(), this.textArea);
                    // The list's string form is stored only after posting, so an unchanged list is
                    // not posted again.
                    listToString = list.toString();
                }
            }
		this.sleep(1000L);
	    } catch (Exception ex) {
		LOGGER.error("RMUTHR01: " + LogUtils.getExceptionMessage(ex));
	    }
	}
    }
}
