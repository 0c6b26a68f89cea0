/*
 * Wraps a PowerSeries command and its built message string as GPRS received data, passing the
 * fixed value 28 to the shared base constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.powerseries;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class PowerSeriesGprsReceptedData extends MySecurityGprsReceptedData {

	public PowerSeriesGprsReceptedData(MySecurityCommand command, String message) {
		super(command, message, 28);
	}
}
