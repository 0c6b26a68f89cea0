package br.com.zenlalin.sigmaReceptor.business.pojo.queue;

import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Representa uma fila de comandos para o receptor executar. Cada comando na fila deve ser
 * implementado e tratado em {@link QueueManager} e cada um é representado por um
 * {@link QueueCommand}.
 * Ela possui uma lista de comandos (criados a partir do comando que veio do MySecurity) a
 * serem executados e orquestra a execução destes comandos todos, e mantém o Estado dela.
 * 
 * @see QueueCommand
 * @see QueueManager
 * 
 */
public class QueueCommandState {

	private final Queue<QueueCommand> queue = new LinkedList<>();
	
	/**
	 * Null when nothing is running: before the first nextCommandFromQueue, after
	 * popRunningCommand, or after polling an empty queue.
	 */
	private QueueCommand runningCommmand;
	private final MySecurityCommandType mainCommandType;
	/**
	 * Never null: a null zone array becomes an immutable empty list. The Arrays.asList view is
	 * fixed-size, so add and remove throw.
	 */
	private final List<Integer> zones;

	/**
	 * Recebe o comandoType que veio requisitado e as zonas (caso exista) para salvar nesta fila.
	 */
	public QueueCommandState(MySecurityCommandType mainCommandType, int[] zones) {
		this.mainCommandType = mainCommandType;
		if (zones != null) {
			this.zones = Arrays.asList(ArrayUtils.toObject(zones));
		} else {
			this.zones = Collections.emptyList();
		}
	}
	

	public void addCommand(QueueCommand command) {
		queue.offer(command);
	}
	
	/**
	 * Remove o primeiro {@link QueueCommand} que está na fila e o retorna
	 * 
	 * @return QueueCommand o primeiro comando da fila
	 */
	private QueueCommand popCommand() {
		return queue.poll();
	}

	public MySecurityCommandType getMainCommandType() {
		return mainCommandType;
	}
	
	/**
	 * Compara o type passado com o tipo de RunningCommand. Se não estiver rodando nenhum
	 * comando a comparação retornará false
	 * 
	 * @return true caso seja o comando que está sendo executado e False caso nenhum comando tenha
	 *         sido executado. Retorna falso também, caso o comando de verificação seja nulo
	 */
	public boolean isRunningCommandOf(String type) {
		if (type == null) return false;
		return runningCommmand != null && type.equals(runningCommmand.getType());
	}

	/**
	 * O Mesmo que {@link #getRunningCommand()}, porém remove o comando que está sendo executado
	 * aqui.
	 * 
	 * @return RunningCommand
	 */
	public QueueCommand popRunningCommand() {
		// The finally block runs after the return value is taken, so the caller gets the command
		// and the field is cleared either way.
		try {
			return runningCommmand;
		} finally {
			runningCommmand = null;
		}
	}

	/**
	 * Retorna o comando que está sendo executado agora
	 * 
	 * @return RunningCommand
	 */
	public QueueCommand getRunningCommand() {
		return runningCommmand;
	}

	public boolean isEmptyQueue() {
		return queue.isEmpty();
	}

	public void setRunningCommmand(QueueCommand runningCommmand) {
		this.runningCommmand = runningCommmand;
	}

	/**
	 * Remove o próximo comando da fila. Marca ele como
	 * RunningCommand e o retorna também
	 * 
	 * @return QueueCommand
	 */
	public QueueCommand nextCommandFromQueue() {
		// On an empty queue this returns null and also clears the running command.
		final QueueCommand commandRunning = popCommand();
		this.runningCommmand = commandRunning;
		return commandRunning;
	}


	public List<Integer> getZones() {
		return zones;
	}
	
	/**
	 * Linear scan with unboxing. Fine for short zone lists.
	 */
	public boolean hasZone(int number) {
		for (int zone : zones) {
			if (zone == number)
				return true;
		}
		return false;
	}

}
