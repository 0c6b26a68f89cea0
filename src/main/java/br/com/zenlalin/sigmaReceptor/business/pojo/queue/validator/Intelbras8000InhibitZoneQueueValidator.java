package br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator;

/**
 * A implementação dessa interface deve ser utilizada em comandos da fila que
 * precisam validar a resposta do receptor
 *
 */
public final class Intelbras8000InhibitZoneQueueValidator implements ValidatorToNextQueueCommand {

    /**
     * Every response, even an empty one, lets the queue go on to the next command.
     */
    @Override
    public boolean isValidToNextCommand(String hexResponse) {

        // Omite a interpretação da resposta.
        return true;
    }

}
