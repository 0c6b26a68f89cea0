/*
 * Persists AssociacaoCentralPainel links, each located by a Long central id and an Integer port.
 * The operations cover lookup, saving, connection status per pair or for all links at once, a
 * connected count per central, deletion by Receptor or by Central, and password updates.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.AssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;

public interface IDAOAssociacaoCentralPainel extends IDAOBase{

	public AssociacaoCentralPainel getAssociacaoCentralPainelByCentralIdAndPort(Long centralId, Integer port) throws Exception;
	
	public void salvarNovaAssociacao(AssociacaoCentralPainel associacao) throws Exception;
	
	public int countAssociacaoCentralPainelConnectado(Long centralId) throws Exception;
	
	public void updateAssociacaoCentralPainelStatus(Long centralId, Integer port, boolean connected) throws Exception;
	
	public void disconnectAllAssociacaoCentralPainel() throws Exception;
	
	public void deleteAssociacaoCentralPainelByReceptor(Receptor receptor) throws Exception;
	
	public void deleteAssociacaoCentralPainelByCentral(Central central) throws Exception;
	
	/**
	 * Keyed by central id alone, with no port, and carries a boolean sendToCentral alongside the
	 * password.
	 */
	public void updateAssociacaoCentralPainelPassword(Long centralId, String password, boolean sendToCentral) throws Exception;	
}
