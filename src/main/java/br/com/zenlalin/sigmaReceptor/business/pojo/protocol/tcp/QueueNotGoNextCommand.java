/*
 * Queue validator that never lets the queue move on, whatever hex sequence arrived.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;

class QueueNotGoNextCommand implements ValidatorToNextQueueCommand {

	@Override
	public boolean isValidToNextCommand(String hexSequence) {
		return false;
	}

}
