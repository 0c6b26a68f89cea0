package br.com.zenlalin.sigmaReceptor.business.pojo.queue;

import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;

import java.util.Arrays;

/**
 * Um comando representa os comandos que devem ser enviados para o receptor nesta fila. Todo
 * comando possui um {@link ValidatorToNextQueueCommand} que é responsável por validar o próximo comando a ser
 * executado nesta fila. Todo comando deve ser enviado ao fabricante preparado, na forma que ele
 * entende.
 * Segue um quadro dos atributos deste comando:
 * <ul>
 * <li> <b>{@link #command}</b>: Corresponde ao comando que ser enviado e já preparado para receptor executa-lo;
 * <li> <b>{@link #validator}</b>: Possui a responsabilidade de validar o próxima ação que deve ocorrer com a fila 
 * e só é executado quando {@link ValidatorToNextQueueCommand#isValidToNextCommand} é executado para validar a execução da fila;
 * <li> <b>{@link #type}</b>: corresponde ao nome do comando. É bastante útil para distinguir o tipo da resposta, 
 * discriminado para cada comando de dentro da fila (além do
 * {@link br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO#getMainTypeFromMySecurity()}.
 * </ul> 
 * 
 */
public class QueueCommand {

    /**
     * Stored and returned by reference, so changes made through getCommand affect this instance.
     */
    private final byte[] command;
    private final String type;
    private final ValidatorToNextQueueCommand validator;

    /**
     * Argument order is type, command, validator, while fields are assigned in a different order.
     * Callers pass the command label as type.
     */
    public QueueCommand(String type, byte[] command, ValidatorToNextQueueCommand validator) {
        this.command = command;
        this.validator = validator;
        this.type = type;
    }

    public byte[] getCommand() {
        return command;
    }

    public String getType() {
        return type;
    }

    public ValidatorToNextQueueCommand getValidator() {
        return validator;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the bytes as signed decimals, not as text.
        return this.type + ": " + Arrays.toString(this.command);
    }
}
