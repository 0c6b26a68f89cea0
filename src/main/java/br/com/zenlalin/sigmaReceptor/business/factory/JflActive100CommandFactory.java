/*
 * Maps a command number and an untyped argument array to one concrete command object. Each case
 * reads and casts only the array slots it needs, so a missing or wrongly typed entry shows up as
 * an ArrayIndexOutOfBounds, ClassCast or NullPointer exception rather than a null result.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100AbstractCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100ActivatePgmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100ArmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100ArmStayCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100DeactivatePgmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100DisarmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100InhibitZonesCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100MonitoringScreenCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100StatusCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100UpdateDateTimeCommand;

public class JflActive100CommandFactory {

	public static JflActive100AbstractCommand buildJflActive100Command(int commandNumber, Object[] attributes){
		
		JflActive100AbstractCommand commandLine = null;
		switch (commandNumber) {
		case 0:
			// attributes[0] picks the variant, 0 for arm and any other value for disarm, and
			// attributes[1] goes to the command; for example (0, {1, 2}) builds a disarm command
			// with 2.
			int armOrDisarm = (Integer) attributes[0]; //0 - arm command, 1 - disarm command
			switch (armOrDisarm) {
			case 0:
				commandLine = new JflActive100ArmCommand((Integer) attributes[1]);
				break;
			default:
				commandLine = new JflActive100DisarmCommand((Integer) attributes[1]);
				break;
			}
			break;
			
		case 1:
			// Same two-slot layout: {0, n} activates with n, and any other first value deactivates
			// with n.
			int activateOrDeactivate = (Integer) attributes[0]; //0 - activate command, 1 - deactivate command
			switch (activateOrDeactivate) {
			case 0:
				commandLine = new JflActive100ActivatePgmCommand((Integer) attributes[1]);
				break;
			default:
				commandLine = new JflActive100DeactivatePgmCommand((Integer) attributes[1]);
				break;
			}
			break;
		case 2:
			// Cases 2 and 4 expect a byte[] in attributes[0] and pass it on unchanged.
			commandLine = new JflActive100InhibitZonesCommand ((byte[]) attributes[0]);
			break;
		
		case 3:
			commandLine = new JflActive100ArmStayCommand((Integer) attributes[0]);
			break;
			
		case 4:
			commandLine = new JflActive100UpdateDateTimeCommand((byte[]) attributes[0]);
			break;
		case 5:
			commandLine = new JflActive100StatusCommand();
			break;
		// Any unlisted number, negatives included, gives a monitoring-screen command without
		// reading attributes, so the result is never null and attributes may be null here and in
		// case 5.
		default:
			commandLine = new JflActive100MonitoringScreenCommand();
			break;
		}
		
		
		return commandLine;
	}

}
