package br.com.zenlalin.sigmaReceptor.business.pojo.queue;

import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;

/**
 * Define um builder para os comandos à fila
 * 
 */
public interface CommandAndValidatorBuilderToQueue {

    /**
     * Recebendo o comando, este método deve retornar um
     * ValidatorToNextQueueCommand correspondente. Ele é associado ao comando e
     * é responsável por validar a próxima ação que deve ocorrer com a fila
     * 
     * @param command
     * @param commandVO
     * @return ValidatorToNextQueueCommand
     */
    public ValidatorToNextQueueCommand buildValidatorToNextQueueCommand(Command command, CommandVO commandVO);

    /**
     * prepara o formato do comando que deve ser executado. Cada fabricante de
     * alarme pode prepara-lo de um jeito.
     * 
     * @param commandString
     * @return byte[] prepared
     * @throws NumberFormatException
     */
    public byte[] prepareDataForProcessCommand(String commandString) throws NumberFormatException;
}
