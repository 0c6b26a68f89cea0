/*
 * Declares the receptor lifecycle: starting receptors with a TOUpdateInterface object, inserting,
 * updating and deleting them, and stopping one or all active ones. It also gives read access to
 * receptors, receptor types and companies, plus a configuration update. ReceptorDelegate forwards
 * these calls to a ReceptorFacade.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;
import br.com.zenlalin.sigmaReceptor.util.exception.PortAlreadyUsedException;

import java.net.SocketException;
import java.sql.SQLException;
import java.util.List;

public interface IReceptorDelegate {

	public void initializeReceptors(List<Receptor> receptors, TOUpdateInterface to) throws SQLException, Exception;

	public void initializeConnectionStatus() throws SQLException, Exception;

	/**
	 * PortAlreadyUsedException is declared explicitly so callers can tell a port clash apart from
	 * other failures. updateReceptor does the same.
	 */
	public void insertReceptor(Receptor receptor, TOUpdateInterface to)
			throws PortAlreadyUsedException, Exception;

	/**
	 * Takes the previous Receptor alongside the new one. ReceptorDelegate passes both unchanged to
	 * the facade.
	 */
	public void updateReceptor(Receptor receptor, Receptor oldReceptor, TOUpdateInterface to)
			throws PortAlreadyUsedException, Exception;
	
	public void deleteReceptor(Receptor receptor) throws Exception;

	public List<ReceptorType> getReceptorTypes();

	public List<Receptor> getAllReceptors() throws Exception;
	
	public void updateConfiguration(TOConfig config) throws Exception;
	
	/**
	 * Declares only SocketException and InvalidReceptorTypeException, unlike initializeReceptors,
	 * which declares Exception.
	 */
	public void initializeReceptor(Receptor receptor, TOUpdateInterface to)
			throws SocketException, InvalidReceptorTypeException;

	/**
	 * Declares no checked exceptions, so it can be called from cleanup code without a try block.
	 */
	public void finalizeReceptor(Receptor receptor);
	
	public void finalizeActiveReceptors() throws Exception;
	
	public List<Company> getAllCompanies() throws Exception;
}
