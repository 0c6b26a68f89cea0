/*
 * Active100 bus payload carrying a monitoring-screen request framed by mountPacket; the command is
 * kept, but its type and partition do not affect the data.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLActive100BusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100MonitoringScreenCommand;

public class JflActive100BusStatusCommand extends JflActive100BusReceptedData {

    public JflActive100BusStatusCommand(MySecurityCommand command) {
        // The command sibling uses the raw toString, while this class wraps the request with the
        // protocol's mountPacket.
        super(command, JFLActive100BusProtocol
                .mountPacket(new JflActive100MonitoringScreenCommand().toString()));
    }

}
