package br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator;

/**
 * A implementação dessa interface deve ser utilizada em comandos da fila que
 * precisam validar a resposta do receptor
 *
 */
public final class Intelbras8000AuthenticationQueueValidator implements ValidatorToNextQueueCommand {

    @Override
    public boolean isValidToNextCommand(String hexResponse) {

        // Expects at least two characters. Only a response that starts with "00" allows the next
        // command; anything else stops the queue.
        if ("00".equals(hexResponse.substring(0, 2))) {

            return true;
        }
        return false;
    }

}
