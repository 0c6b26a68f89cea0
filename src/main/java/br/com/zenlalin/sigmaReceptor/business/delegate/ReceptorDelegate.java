/*
 * Implements IReceptorDelegate by forwarding calls to one ReceptorFacade, which the constructor
 * borrows from the FacadePool and which is held for the object's lifetime. This class contains no
 * call that returns the facade to the pool, so each ReceptorDelegate created keeps one facade.
 * initializeConnectionStatus differs from the other methods: it builds its own ReceptorFacade with
 * new instead of using the held one.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;
import br.com.zenlalin.sigmaReceptor.util.exception.PortAlreadyUsedException;

import java.net.SocketException;
import java.util.List;

public class ReceptorDelegate implements IReceptorDelegate {

	/**
	 * Package-private and set once in the constructor. Every method except
	 * initializeConnectionStatus uses it.
	 */
	ReceptorFacade facade;

	public ReceptorDelegate()
	{
		// Borrowed eagerly, so constructing a delegate already draws on the pool even if no method
		// is ever called.
		facade = FacadePool.getInstance().borrowReceptorFacade();
	}

	@Override
	public void initializeReceptors(List<Receptor> receptors, TOUpdateInterface to) throws Exception {
		// Forwards to initializeReceptorsAndThreads with the same list and TOUpdateInterface
		// object.
		facade.initializeReceptorsAndThreads(receptors, to);
	}

	@Override
	public void initializeReceptor(Receptor receptor, TOUpdateInterface to) throws SocketException, InvalidReceptorTypeException {
		facade.initializeReceptor(receptor, to);
	}

	@Override
	public void finalizeReceptor(Receptor receptor) {
		facade.finalizeReceptor(receptor);
	}

	@Override
	public List<Receptor> getAllReceptors() throws Exception {
		return facade.getAllReceptors();
	}

	@Override
	public void initializeConnectionStatus() throws Exception {
		// This local variable shadows the field, so the held facade is not used by this method.
		ReceptorFacade facade = new ReceptorFacade();
		facade.initializeConnectionStatus();
	}

	@Override
	public void insertReceptor(Receptor receptor, TOUpdateInterface to)
			throws PortAlreadyUsedException, Exception {
		// Forwards to the facade's insertAndInitializeReceptor. PortAlreadyUsedException
		// propagates to the caller unchanged.
		facade.insertAndInitializeReceptor(receptor, to);
	}

	@Override
	public void updateReceptor(Receptor receptor, Receptor oldReceptor, TOUpdateInterface to)
			throws PortAlreadyUsedException, Exception {
		// Passes the new and the old receptor in that order, matching the interface signature.
		facade.updateReceptor(receptor, oldReceptor, to);
	}
	
	@Override
	public void deleteReceptor(Receptor receptor) throws Exception{
		facade.deleteReceptor(receptor);
	}

	@Override
	public List<ReceptorType> getReceptorTypes() {
			return facade.getReceptorTypes();
	}

	@Override
	public void updateConfiguration(TOConfig config) throws Exception {
			facade.updateConfiguration(config);
	}

	@Override
	public void finalizeActiveReceptors() throws Exception {
		facade.finalizeActiveReceptors();
	}
	
	@Override
	public List<Company> getAllCompanies() throws Exception{
		return facade.getAllCompanies();
	}

}
