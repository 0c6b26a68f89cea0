/*
 * Intelbras AMT 4010 variant of the 2018 protocol: it installs its own command handler, sends zone
 * bypass as a 64-zone map in hex under code "1B", and sends PGM activation under code "1E" with
 * the given pgm value.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.IntelbrasAMT4010SmartCommandHandler;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.util.List;

public class Intelbras4010Protocol extends Intelbras2018Protocol {

	public static final int ZONE_NUMBER = 64;

	protected static final int PGMS = 15;

	public static final String COMANDO_ACIONAMENTO_PGMS = "1E";
	public static final int ID = 22;

	public Intelbras4010Protocol() {
		super();
		commandHandler = new IntelbrasAMT4010SmartCommandHandler(this);

	}

	public Intelbras4010Protocol(TcpReceptor receptor) {
		super(receptor);
		commandHandler = new IntelbrasAMT4010SmartCommandHandler(this);

	}

	@Override
	public void generateAnulacaoTemporariaZonasEvent(Central central, List<Integer> zonas) throws Exception {

		// Built for 64 zones; setAnnulledZones marks the listed zones before the binary string is
		// converted to hex.
		StringBuilder sb = createZonesOrPgmString(ZONE_NUMBER);

		setAnnulledZones(zonas, sb);

		insertData(central, commandHelper.getData("1B", Utils.binaryToHex(sb.toString())));
	}

	/**
	 * When a dedicated Intelbras socket exists, the frame is written straight to it; otherwise the
	 * command handler processes it.
	 */
	@Override
	public void handleMobileCommand(String frame) {
		if (getIntelbrasSocket() == null) {
			commandHandler.handleMobileCommand(frame);
		} else {
			getIntelbrasSocket().write(frame);
		}
	}

	@Override
	public void generateAcionamentoPGMs(Central central, String pgm) throws Exception {
		insertData(central, commandHelper.getData(COMANDO_ACIONAMENTO_PGMS, pgm));
	}

}
