/*
 * Forwards GPRS-related requests from callers to pooled business facades without changing
 * arguments or results. Each method borrows a facade from the FacadePool singleton, makes exactly
 * one call on it, and hands the facade back in a finally block, so it returns to the pool whether
 * the call succeeds or throws. All methods use a GPRSFacade except
 * updateConnectionStatusOnCentralsWithoutInstanceId, which borrows a CentralFacade. The class
 * keeps no fields, so methods need no call order and share no state beyond the pool. Caught
 * exceptions are rethrown as they are, so callers see exactly what the pool or facade raised.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.facade.CentralFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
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
 * With no instance fields, one delegate can serve concurrent callers, because each call borrows
 * its own facade for its own duration.
 */
public class GPRSDelegate implements IGPRSDelegate {
	
	@Override
	public List<Central> getConnections(ConnectionListFilter filter) throws SQLException, Exception {
		// Declared outside the try so finally can reach it; if borrowing throws, facade is still
		// null when it is handed to returnFacade.
		GPRSFacade facade = null;
		try{
			// The pool is looked up through getInstance on each use, here and again in finally,
			// rather than kept in a field.
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> retorno = facade.getConnections( filter );
			// A return inside try still runs finally first, so the facade is back in the pool
			// before the caller receives the list.
			return retorno;
		}catch (SQLException e) {
			// The SQLException clause and the generic one both rethrow unchanged, so the throws
			// clause, not the handling, is what these clauses express.
			throw e;
		}catch (Exception e){
			throw e;
		}finally{
			// Runs on the normal return path and on every exception path, so no borrowed facade
			// outlives this method call.
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public List<GPRSAutenticationFailure> getAllAutenticationFailures( final ConnectionListFilter filter ) throws SQLException, Exception {
		GPRSFacade facade = null;
		try{
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<GPRSAutenticationFailure> retorno = facade.getAllGPRSAutenticationFailures( filter );
			return retorno;
		}catch (SQLException e) {
			
			throw e;
		}catch (Exception e){
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generatePGMEvent(final Central central, final String command, final Integer idProtocol) throws Exception {
		GPRSFacade facade = null;
		try{
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generatPGMEvent( central, command, idProtocol );
		}catch (Exception e){
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void generateCommand(Central central, GPRSCommand command, Integer idProtocol) throws Exception {
		GPRSFacade facade = null;
		try{
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateCommand(central, command, idProtocol);
		}catch (Exception e){
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateDownloadEvent( Central central ) throws Exception {
		GPRSFacade facade = null;
		try{
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generatDownloadEvent( central );
		}catch (Exception e){
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void generateTipoConexaoEvent( Central central ) throws Exception {
		GPRSFacade facade = null;

		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateTipoConexaoEvent( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

		
	}
	
	@Override
	public void generateNivelSinalEvent( Central central ) throws Exception {
		GPRSFacade facade = null;

		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generatNivelSinalEvent( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

		
	}
	
	@Override
	public void generateSimCardIdentifierCommand(Central central) throws Exception {
		GPRSFacade facade = null;
		try{
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateSimCardIdentifierCommand(central);
		}catch (Exception e){
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateCallbackProgramadorEvent(Central central, String ip, Integer porta, String senha, ConnectionType tipoConexao)
			throws Exception {
		GPRSFacade facade = null;
		try{
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateCallBackProgramadorEvent(central, ip, porta, senha, tipoConexao);
		}catch (Exception e){
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void clientDisconnect( final Central central ) throws Exception {
		GPRSFacade facade = null;

		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.clientDisconnect( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

		
	}

	@Override
	public void disconnectNonIdentifyedClient( final GPRSAutenticationFailure failure ) throws Exception {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            facade.requestAutenticationFailuredSocketDisconnection( failure );

        } catch ( Exception e ) {
            throw e;
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
	}
	
	@Override
	public void deleteFailure( final Long idFailure ) throws Exception {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            facade.requestFailureDelete( idFailure );

        } catch ( Exception e ) {
            throw e;
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
	}
	
	@Override
	public List<ConnectionStatusReport> getConnectionStatusReport() throws Exception {
		GPRSFacade facade = null;
		// The null start value is never returned on failure, since an exception skips the return
		// below.
		List<ConnectionStatusReport> report = null;
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			report = facade.getConnectionStatusReport();
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

		return report;
	}
	
	@Override
	public List<ConnectionStatusReport> getFailuresStatusReport() throws Exception {
		GPRSFacade facade = null;
		List<ConnectionStatusReport> report = null;
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			report = facade.getFailuresStatusReport();
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

		return report;
	}
	
	@Override
	public void updateConnectionStatusOnCentralsWithoutInstanceId(String hashId) throws Exception {
		CentralFacade facade = null;
		try {
			
			// The only place a CentralFacade is borrowed; the same returnFacade call name takes it
			// back, so the pool accepts both facade types there.
			facade = FacadePool.getInstance().borrowCentralFacade();
			facade.updateConnectionStatusOnCentralsWithoutInstanceId(hashId);
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public boolean updateCentralImeiOrPassword( final GPRSAutenticationFailure failure, final String newIdCentral ) throws Exception {
		GPRSFacade facade = null;
		// The false start value is never what the caller sees after an exception, because the
		// exception propagates instead of reaching the return.
		boolean ret = false;
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			ret = facade.updateCentralImeiOrPassword( failure, newIdCentral );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

		return ret;
	}
	
	@Override
	public String updateCentraisImeiOrPassword( final List<Central> centrais, final GPRSAutenticationFailure failure ) {
		GPRSFacade facade = null;
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// Returning from inside try means finally returns the facade after the String result
			// is computed but before the caller gets it.
			return facade.updateCentraisImeiOrPassword( centrais, failure );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

	}
	
	@Override
	public boolean existEventsToProcess() throws Exception {
		GPRSFacade facade = null;
		boolean ret = false;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			ret = facade.existEventsToProcess();
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

		return ret;
	}
	
	@Override
	public void generateVerificarSenhaEvent( final Central central, final String senha ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateVerificarSenhaEvent( central, senha );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateRefreshConexaoEvent( final Central central ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateRefreshConexaoEvent( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateFinalizaConexaoEvent( final Central central ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateFinalizaConexaoEvent( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateStatusProblemasEvent( final Central central ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateStatusProblemasEvent( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	
	@Override
	public void vettiGeneralStatusCommand( Central central ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.vettiGeneralStatusCommand( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void vettiArmDisarmCommand( final Central central, final int armCommand, final int partitionNumber ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.vettiArmDisarmCommand( central, armCommand, partitionNumber );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void vettiPgmActivateDeactivateCommand( Central central, final int pgmCommand, final int pgmNumber ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.vettiPgmActivateDeactivateCommand( central, pgmCommand, pgmNumber );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateAtivacaoDesativacaoRemotaEvent( final Central central, final String comando ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateAtivacaoDesativacaoRemotaEvent( central, comando );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateStatusGeralEvent( final Central central ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateStatusGeralEvent( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void generateAjusteDataHoraEvent( final Central central, final Date date ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateAjusteDataHoraEvent( central, date );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateControlePGMSireneEvent( final Central central, final String comando ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateControlePGMSireneEvent(central, comando);
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateAnulacaoTemporariaZonasEvent( Central central, List<Integer> zonas ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateAnulacaoTemporariaZonasEvent(central, zonas);
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateStatusZonasAnuladasEvent( Central central ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateStatusZonasAnuladasEvent( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateLimpaMemoriaZonasVioladasEvent(Central central) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateLimpaMemoriaZonasVioladasEvent( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void requestICCID( Central central, boolean automatic ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.requestICCID( central, automatic );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateAcionamentoPGMs(final Central central, final String pgm ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateAcionamentoPGMs(central, pgm);
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateM300ETHCommand(final Central central, final int command ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateM300ETHCommand( central, command );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateIP500GStatusCommand( final Central central ) throws Exception {
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateIP500GStatusCommand( central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateIP500GAcionamentoCommand( final Central central, final int saida1, final int saida2,
			final int linhaTelefonica, final String minutos ) throws Exception {
		
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateIP500GAcionamentoCommand( central, saida1, saida2, linhaTelefonica, minutos );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateIP500GIPCommand( 
			final Central central,
			final String ip, 
			final String porta ) throws Exception {
		
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateIP500GIPCommand( central, ip, porta );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateECPCommand( 
			final Central central,
			final Command command ) throws Exception {
		
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateECPCommand( central, command );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateJFLM300Command( 
			final Central central,
			final Command command ) throws Exception {
		
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateJFLM300Command( central, command );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateJFLActive20Command( 
			final Central central,
			final String tipo,
			final String cmd1,
			final String cmd2,
			final String cmd3,
			final String cmd4 ) throws Exception {
		
		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateJFLActive20Command( central, tipo, cmd1, cmd2, cmd3, cmd4 );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateJFLM300PlusCommand( 
			final MySecurityCommandType commandType,
			final Integer partitionOrPgmNumber,
			final Central central) throws Exception{

		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateJFLM300PlusCommand( commandType, partitionOrPgmNumber, central );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	
	}
	
	@Override
	public void generateJFLActive20DateCommand( 
			final Central central,
			final Calendar cal)throws Exception{

		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateJFLActive20DateCommand( central, cal );
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	
	}
	
	@Override
	public void generateJFLActive20InfoCommand( 
			final Central central ) throws Exception {

		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateJFLActive20InfoCommand(central);
	
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	
	}
	
	@Override
	public void generateJFLActive100BusCommand( 
			final Central central,
			final JflActive100AbstractCommand command ) throws Exception{

		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateJFLActive100BusCommand(central, command);

		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	
	}
	
	@Override
	public void sendCommandViaWeb(
			final byte commandByteType, 
			final int partitionPgm, 
			final Central central, 
			final String password) throws Exception {

		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.sendCommandToViaWeb(commandByteType, partitionPgm, central, password);
		
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateStatusViaWeb(
			final Central central, 
			final String password) throws Exception {

		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateStatusViaWeb(central, password);
		
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateArmByType( 
			final Central central, 
			final Integer armType, 
			final Integer partition ) throws Exception {

		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateArmByType( central, armType, partition );
		
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	@Override
	public void generateDisarm(
			final Central central, 
			final Integer partitionDisarm) throws Exception {

		GPRSFacade facade = null;
		
		try {
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.generateDisarm(central, partitionDisarm);
		
		} catch ( Exception e ) {
			throw e;
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}
	}

}
