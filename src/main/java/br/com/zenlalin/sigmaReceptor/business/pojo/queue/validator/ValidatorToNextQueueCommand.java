package br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator;

/**
 * A implementação dessa interface deve ser utilizada em comandos da fila que
 * precisam validar a resposta do receptor
 *
 */
public interface ValidatorToNextQueueCommand {

    /**
     * @param hexResponse
     *            Resposta do receptor
     * @return Para true será permitido o próximo comando se houver.
     */
    public boolean isValidToNextCommand(String hexResponse);

}
