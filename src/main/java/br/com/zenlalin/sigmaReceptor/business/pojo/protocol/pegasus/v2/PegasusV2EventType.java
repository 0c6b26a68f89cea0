/*
 * Decides, for each event kind, whether an active Pegasus record may emit it, based on whether its
 * last-generation date is set.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2;

import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;

public enum PegasusV2EventType {

	VIOLATION {

		public boolean isValidGeneration(Pegasus pegasus) {
			return pegasus.isAtivo() && pegasus.getDataUltimaGeracao() == null;
		}

	},

	RESTORE {

		public boolean isValidGeneration(Pegasus pegasus) {
			return pegasus.isAtivo() && pegasus.getDataUltimaGeracao() != null;
		}

	};

	public abstract boolean isValidGeneration(Pegasus pegasus);

}
