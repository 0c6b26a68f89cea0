package br.com.zenlalin.sigmaReceptor.business.pojo.queue;

import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;

/**
 * Manager responsável por transformar uma linha de String em uma {@link QueueCommandState}. 
 * Esta transformação deve conter uma lista de QueueCommand, que represetam os comandos e 
 * seus respectivos {@link ValidatorToNextQueueCommand}. A Origem desta String, caso seja
 * disparada pelo MySecurity, deve estar conforme a especificação.
 * Este manager possui um {@link CommandAndValidatorBuilderToQueue} e o
 * {@link br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol} que está sendo utilizado.
 * Uma vez que ele monta o {@link QueueCommandState} ele é responsável por orquestrar a execução 
 * dos comandos dentro desta fila. Ele deve ser o responder principal para o tcp da conexão ou qualquer
 * linha de entrada de dados que vier do receptor.
 * 
 * @see QueueCommandState
 * 
 */
public class QueueManager {

    private final CommandAndValidatorBuilderToQueue builderCommand;
    private final TcpProtocol tcp;

    public QueueManager(TcpProtocol tcp, CommandAndValidatorBuilderToQueue builderCommand) {
        this.tcp = tcp;
        this.builderCommand = builderCommand;
    }

    /**
     * Método que retorna uma QueueCommandState a partir do {@link CommandVO} recebido
     * 
     * @param commandVO
     * @return QueueCommandState a fila montada
     */
    public QueueCommandState createQueueCommandStateWithCommands(CommandVO commandVO)throws Exception {
        // Commands are queued in list order. Any exception from the builder propagates, and no
        // partial queue is returned.
        final QueueCommandState manager = new QueueCommandState(commandVO.getMainTypeFromMySecurity(), commandVO.getZones());
        for (Command command : commandVO.getCommandList()) {
            final ValidatorToNextQueueCommand validator = builderCommand.buildValidatorToNextQueueCommand(command, commandVO);
            final byte[] byteArray = builderCommand.prepareDataForProcessCommand(command.getCommandString());
            final QueueCommand queueCommand = new QueueCommand(command.getLabel(), byteArray, validator);
            manager.addCommand(queueCommand);
        }
        return manager;
    }

    /**
     * Método responsável por tratar os dados vindos da fila (do receptor). Ele possui o 
     * fluxo que mantém a execução da comunicação. Isto é, ele deve tratar o dado que foi
     * lido e, se a fila continuar, enviar o próximo comando para o tcp.
     * 
     * @param queue
     * @param receptedData
     * @return boolean se fila finalizou aqui ou deve ser mantida
     */
    public boolean processQueueCommandState(QueueCommandState queue, String receptedData) {
        // Popped first so the running command is cleared even on the early returns below. A true
        // return means the queue is finished.
        final QueueCommand runningCommand = queue.popRunningCommand();
        if (runningCommand == null) return true;
        
        final ValidatorToNextQueueCommand validator = runningCommand.getValidator();
        // Checked before the validator, so the last command's validator never sees a response.
        if (queue.isEmptyQueue()) return true;
        
        // A null validator lets the next command go out without checking the response.
        if (validator != null && !validator.isValidToNextCommand(receptedData)) {
            return true;
        }
        
        // The sent command becomes the new running command, to be validated by the next call.
        final QueueCommand commandRunning = queue.nextCommandFromQueue();
        tcp.sendByteResponse(commandRunning.getCommand());
        return false;
    }

    /**
     * Valida o formato do lista vindo do MySecurity. Este só será válido, caso satisfaça:
     * [{
     * "label":"hielo5",
     * "commandString":"$4100001135040000300*md*ia"
     * }]
     * 
     * @param data
     * @return boolean se o formato é correto, se não for retorna false
     */
    public static boolean isQueueFormatOfCommandsToExecute(String data) {
        // (?s) lets '.' span newlines. This only requires '{', "label", "commandString" and '}' in
        // that order. It is a loose check, not JSON parsing.
        return data != null && data.matches("(?s).*\\{.*label.*commandString.*\\}.*");
    }
}
