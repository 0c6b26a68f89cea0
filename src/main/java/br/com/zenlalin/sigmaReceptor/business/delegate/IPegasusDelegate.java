/*
 * Declares Pegasus lookups and maintenance of Pegasus–central associations, returning lists or
 * maps keyed by integer ids. PegasusDelegate implements it over a pooled facade.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusInfo;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusTimeout;
import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IPegasusDelegate {
	public Pegasus get(Integer pegasusId, Integer clientId) throws Exception;

	/**
	 * The returned map is keyed by Pegasus id, as PegasusDelegate.list builds it.
	 */
	public Map<Integer, Pegasus> list(Integer centralType, boolean pegasusCentralLarga) throws Exception;

	public List<Pegasus> listAssoc(Date startDate) throws Exception;

	public void saveOrUpdateAssoc(Pegasus pegasusCentral, Integer runningMode, Date expirationDate) throws Exception;

	public void deleteAssoc(Pegasus pegasusCentral, Integer runningMode) throws Exception;

	/**
	 * Takes a query string but returns a map keyed by customer id, so callers look up results by
	 * customer rather than by the string.
	 */
	public Map<Integer, Central> listCentralsByIds(String imeiQueryString) throws Exception;

	public List<CentralPegasusTimeout> listByGPRSTimeout() throws Exception;
	
	public CentralPegasusInfo getPegasusInfo(Integer appType) throws Exception;
}
