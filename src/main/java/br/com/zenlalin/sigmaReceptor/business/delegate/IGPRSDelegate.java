/*
 * Declares the operations callers use for GPRS-connected centrals: listing connections through a
 * filter, sending commands and event requests to a Central, handling authentication failure
 * records, and producing connection and failure status reports. Most methods take the target
 * Central as an argument. Every method except updateCentraisImeiOrPassword declares a checked
 * exception, so callers must handle or propagate a failure on each call.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionStatusReport;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100AbstractCommand;
import br.com.zenlalin.sigmaReceptor.enumeration.ConnectionType;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This contract fixes only signatures. Any method added here must be implemented by every
 * implementing class.
 */
public interface IGPRSDelegate {

	/**
	 * Returns the centrals that match the filter. getAllAutenticationFailures takes the same
	 * filter type, so one filter object can drive both the connection list and the failure list.
	 */
	public List<Central> getConnections(ConnectionListFilter connectionListFilter) throws Exception;

	public void generatePGMEvent(Central central, String pgmType, Integer pgm) throws Exception;

	public void generateDownloadEvent(Central central) throws Exception;

	public void generateTipoConexaoEvent(Central central) throws Exception;

	public void generateNivelSinalEvent(Central central) throws Exception;

	/**
	 * Two parameters are Strings, one for each phone, so swapping them still compiles and would go
	 * unnoticed. The argument order must follow the declaration exactly.
	 */
	public void generateCallbackProgramadorEvent(Central central, String phone1, Integer parameter, String phone2,
			ConnectionType connectionType) throws Exception;

	public void generateVerificarSenhaEvent(Central central, String password) throws Exception;

	public void generateRefreshConexaoEvent(Central central) throws Exception;

	public void generateFinalizaConexaoEvent(Central central) throws Exception;

	public void generateStatusProblemasEvent(Central central) throws Exception;

	public void generateAtivacaoDesativacaoRemotaEvent(Central central, String type) throws Exception;

	public void generateStatusGeralEvent(Central central) throws Exception;

	/**
	 * The target moment arrives as a java.util.Date, whereas generateJFLActive20DateCommand takes
	 * a Calendar, so callers must convert between the two as needed.
	 */
	public void generateAjusteDataHoraEvent(Central central, Date date) throws Exception;

	public void generateControlePGMSireneEvent(Central central, String general) throws Exception;

	/**
	 * Zones arrive as a list of Integer indexes. No size or range is enforced at this level.
	 */
	public void generateAnulacaoTemporariaZonasEvent(Central central, List<Integer> zones) throws Exception;

	public void generateStatusZonasAnuladasEvent(Central central) throws Exception;

	public void requestICCID(Central central, boolean limparStatus) throws Exception;

	public void generateLimpaMemoriaZonasVioladasEvent(Central central) throws Exception;

	public void generateM300ETHCommand(Central central, int type) throws Exception;

	/**
	 * This is the generic entry point, where a GPRSCommand and a frame protocol number are passed
	 * together. The same command object can be sent with different frameProtocol values.
	 */
	public void generateCommand(Central central, GPRSCommand command, Integer frameProtocol) throws Exception;

	/**
	 * Declares both SQLException and Exception. SQLException is a subclass of Exception, so a
	 * caller that catches Exception already covers both.
	 */
	public List<GPRSAutenticationFailure> getAllAutenticationFailures(ConnectionListFilter filter)
			throws SQLException, Exception;

	public void clientDisconnect(Central central) throws Exception;

	/**
	 * Takes a GPRSAutenticationFailure instead of a Central, so a connection can be dropped using
	 * only its failure record.
	 */
	public void disconnectNonIdentifyedClient(GPRSAutenticationFailure failure) throws Exception;

	public List<ConnectionStatusReport> getConnectionStatusReport() throws Exception;

	/**
	 * Handles one failure and one new value and reports a boolean outcome.
	 * updateCentraisImeiOrPassword instead applies one failure across a list of centrals and
	 * reports through a String.
	 */
	public boolean updateCentralImeiOrPassword(GPRSAutenticationFailure failure, String newImeiOrPassword)
			throws Exception;

	/**
	 * This is the only method here with no throws clause. Implementations cannot raise checked
	 * exceptions from it and must report problems through the returned String or unchecked
	 * exceptions.
	 */
	public String updateCentraisImeiOrPassword(List<Central> centrais, GPRSAutenticationFailure failure);

	public boolean existEventsToProcess() throws Exception;

	public void deleteFailure(Long idGPRSAutenticationFailure) throws Exception;

	public void generateSimCardIdentifierCommand(Central central) throws Exception;

	public void generateAcionamentoPGMs(Central central, String appData) throws Exception;

	public void generateIP500GStatusCommand(Central central) throws Exception;

	public void generateIP500GAcionamentoCommand(Central central, int typePgm, int operation, int timer,
			String appData) throws Exception;

	public void generateIP500GIPCommand(Central central, String ip, String port) throws Exception;

	public void generateECPCommand(Central c, Command command) throws Exception;

	public void generateJFLM300Command(Central c, Command command) throws Exception;

	public void generateJFLActive20Command(Central central, String ip, String port, String apn, String user,
			String password) throws Exception;

	public void generateJFLActive20DateCommand(Central central, Calendar calendarInstance) throws Exception;

	public void generateJFLActive20InfoCommand(Central central) throws Exception;

	public List<ConnectionStatusReport> getFailuresStatusReport() throws Exception;

	/**
	 * Takes an instance hash id string, the same kind of key IReceptorGPRSInstanceDelegate uses to
	 * look up a ReceptorGPRSInstance.
	 */
	public void updateConnectionStatusOnCentralsWithoutInstanceId(String instanceHashId) throws Exception;

	public void generateJFLActive100BusCommand(Central central, JflActive100AbstractCommand command) throws Exception;

	public void generateJFLM300PlusCommand(MySecurityCommandType command, Integer commandType, Central central)
			throws Exception;

	public void vettiGeneralStatusCommand(Central central) throws Exception;

	/**
	 * The action and partition travel as plain ints with no range check in this contract. The same
	 * holds for the PGM number below.
	 */
	public void vettiArmDisarmCommand(Central central, int action, int particao) throws Exception;

	public void vettiPgmActivateDeactivateCommand(Central central, int action, int pgm) throws Exception;

	/**
	 * The protocol arrives as a single byte, alongside an int parameter and a String command type.
	 */
	public void sendCommandViaWeb(byte protocol, int paramen, Central central, String commandType) throws Exception;

	public void generateStatusViaWeb(Central central, String id) throws Exception;

	public void generateArmByType(Central central, Integer partition, Integer figure) throws Exception;

	public void generateDisarm(Central central, Integer action) throws Exception;

}
