/*
 * Declares the data operations for panels (Central). These cover lookups by text or Long id, IMEI,
 * serial number, password or customer id, connection and keep-alive status updates, and writes of
 * device details such as IMEI, password, signal level, PPA model and ICCID. Many methods take a
 * companyId next to the panel id to scope the query. All but three declare throws Exception, and
 * those three are noted where they appear.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusInfo;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusTimeout;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionStatusReport;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscAccount;
import br.com.zenlalin.sigmaReceptor.enumeration.PPAModel;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;
import br.com.zenlalin.sigmaReceptor.util.exception.DuplicatedCentralException;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface IDAOCentral extends IDAOBase{

	/**
	 * Returns a List, so one text id with a company and a ReceptorType can match several panels.
	 */
	public List<Central> getByCompanyIdAndReceptorType(String idCentral, Long companyId, ReceptorType type) throws Exception;	
	public List<Central> getCentralsByImei(String imei, Long companyId) throws Exception;
	public List<Central> getCentralsBySerialNumber(String serialNumber, Long companyId) throws Exception;
	public List<Central> getPowerSeriesCentralsByImei(String imei, Long companyId) throws Exception;	
	public List<Central> getKeepAliveFailuresViaWeb(Date since) throws Exception;
	/**
	 * Single-result counterpart of getCentralsById, which takes the same arguments but returns a
	 * List.
	 */
	public Central getCentralById(String idCentral, Long companyId) throws Exception;	
	public Central getCentralByIdCustomer(Long idCustomer) throws Exception;
	public Central getCentralSemVerificarGPRSAtivo(String idCentral, Long companyId) throws Exception;
	public List<Central> listCentraisComEmpresaConsideradaNaReceptoraTodas(String idCentral) throws Exception;
	public List<Central> listCentrais(String idCentral, Long companyId) throws Exception;
	/**
	 * This method takes only the text id, while countCentraisComEmpresa below also takes a
	 * companyId.
	 */
	public int countCentraisComEmpresaConsideradaNaReceptoraTodas(String idCentral) throws Exception; 
	public int countCentraisComEmpresa(String idCentral, Long companyId) throws Exception; 
	public Date getTimeInClient(Long companyId) throws Exception;
	public void updatePanelVersionAndModel(String idCentral, String version, Long companyId) throws Exception;
	public void updatePanelSerialNumber(String idCentral, Long companyId) throws Exception;
	/**
	 * All ids arrive in one String rather than in a collection.
	 */
	public List<Central> listByIds(String ids) throws Exception;
	public List<CentralPegasusTimeout> listByGPRSTimeout() throws Exception;
	public List<Central> getCentralsComPainelAssociadoByIdCentral(Long idCentral) throws Exception;
	/**
	 * There are three status writers: this one takes an explicit connected flag, the next takes
	 * only the Central, and the WithoutValidation variant takes the flag again.
	 */
	public void updateConnectionStatus(Central central, boolean connected) throws Exception;
	public void updateConnectionStatus(Central central) throws Exception;
	public void updateConnectionStatusWithoutValidation(Central central, boolean connected) throws Exception;
	public void initializeConnectionStatus() throws Exception;	
	public List<Central> getConnections(ConnectionListFilter connectionListFilter) throws Exception;
	public void updateKeepAliveFailure(String idCentral, Long companyId) throws Exception;
	public List<Central> getKeepAliveFailures(Date since) throws Exception;
	public String getCentralPassword(Long companyId, Long centralId) throws Exception;
	public List<Central> getCentralsByPassword(String password) throws Exception;
	/**
	 * Returns a boolean computed from the company id and two password strings.
	 */
	public boolean checkCentralPassoword(Long companyId, String centralPassword, String currentPassword) throws Exception; 
	public List<ConnectionStatusReport> getConnectionStatusReport() throws Exception; 
	/**
	 * The three updateCentralImei overloads identify the panel by a Central, by a String id with a
	 * company, or by a Long id with a company. Each also takes a ReceptorType and returns an int.
	 */
	public int updateCentralImei(Central central, String imei, ReceptorType receptorType) throws Exception;
	public int updateCentralImei(String idCentral, String imei, Long companyId, ReceptorType receptorType) throws Exception;
	public int updateCentralImei(Long idCentral, String imei, Long companyId, ReceptorType receptorType) throws Exception;
	/**
	 * Applies one IMEI and ReceptorType to a whole list of panels and returns nothing.
	 */
	public void updateCentraisImei(List<Central> centrais, String imei, ReceptorType receptorType) throws Exception;
	/**
	 * The two password overloads take a String id or a Central, both with a companyId, and both
	 * return an int.
	 */
	public int updateCentralPassword(String idCentral, String password, Long companyId) throws Exception;
	public int updateCentralPassword(Central central, String password, Long companyId) throws Exception;
	public List<Central> getCentralsSameImei(String imei, Long companyId) throws Exception;
	public List<Central> getCentralsSamePassword(String password, Long companyId) throws Exception;
	public List<Central> getPartitionedCentrals(String idCentral, Long companyId) throws Exception;	
	public List<Central> getCentralsById(String idCentral, Long companyId) throws Exception;
	public Date getCurrentDate() throws Exception;
	public void updateModelPPA(String idCentral, PPAModel model) throws Exception;
	public void updateSignLevel(String idCentral, Integer signLevel) throws Exception;
	public void updateCommunicationMean(String idCentral, String communicationMean) throws Exception;
	public void updateLastCommunicationViaGPRS(String idCentral) throws Exception;
	/**
	 * List overload of updateKeepAliveFailure; the earlier overload takes a single text id and a
	 * companyId.
	 */
	public void updateKeepAliveFailure(List<Central> centrais) throws Exception;
	public void updateSimCardIdentifier(String idCentral, String simCardIdentifier) throws Exception;
	public CentralPegasusInfo getPegasusInfo(Integer port) throws Exception;
	/**
	 * Declares SQLException plus CentralNotFoundException and DuplicatedCentralException. Callers
	 * must therefore handle a missing panel and a duplicated panel as separate checked cases.
	 */
	public Date getClientTimeByIdCentralAndCompany(String idCentral, Long companyId) throws SQLException, CentralNotFoundException, DuplicatedCentralException;
	/**
	 * Declares only SQLException, and identifies the panel by a DscAccount together with an IMEI.
	 */
	public void updateLastReceptionTime(DscAccount account, String imei) throws SQLException;
	public int updateGprsForAccount(String imei, Long id, ReceptorType type) throws Exception;
	public boolean isAmtMobileEnabled(Central central) throws Exception;
	public void updateCarrierOperator(Long idCentral, Long cellCarrierId) throws Exception;
	/**
	 * The port is a Long here, whereas getPegasusInfo takes an Integer port.
	 */
	public void updateCentralReceptorGPRSInstance (String centralId, Long port, String instanceId) throws Exception;
	public void updateCentralsViaWebReceptorGPRSInstance(String imeiIntelbras, String properties) throws Exception;
	public void updateConnectionStatusOnCentralsWithoutInstanceId(String viaWebReceptorGPRSDefaultInstance)throws Exception;
	public boolean centralHasConfiguredPgm(Long id) throws Exception;
	/**
	 * Has no throws clause, so an implementation must handle checked SQL errors itself instead of
	 * passing them to the caller.
	 */
	public void updateICCID(Central central);
	
}
