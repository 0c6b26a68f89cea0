package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusInfo;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusTimeout;
import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOPegasus;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Intermediador de operações com {@link Pegasus}
 */
public class PegasusFacade extends Facade {
	
	
	/**
	 * Retorna o {@linkplain Pegasus} que possui o 'id' passado, ou null.<br>
	 * Em caso de exceções loga a exceção e retorna o valor obtido até então.
	 * 
	 * @param id
	 * @param clientId
	 * @return {@linkplain Pegasus} ou null
	 */
	public Pegasus get(Integer id, Integer clientId) {
		// The central-specific Pegasus is looked up only when clientId is given and the client's
		// central has Pegasus active. Otherwise the general lookup is used.
		Pegasus pegasus = null;
		IDAOPegasus dao = null;
		IDAOCentral daoCentral = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOPegasus(con);
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);
			
			boolean pegasusCentralAtivo = false;
			
			if(clientId != null){
				pegasusCentralAtivo = daoCentral.getPegasusInfo(clientId).isPegasusAtivo();
			}
			
			if(clientId != null && pegasusCentralAtivo){
				if(pegasusCentralAtivo){
					pegasus = dao.getPegasusCentral(id, clientId);
				}
			} else {
				pegasus = dao.get(id, clientId);
			}
			
			// This fallback also covers an active central whose own table has no entry for this
			// id.
			if(pegasus == null) pegasus = dao.get(id, clientId);						
		} catch (Exception e) {
			LOGGER.error("PEFAC06: " + LogUtils.getExceptionMessage(e));
		} finally {
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) { }
			}
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(daoCentral);
		}
		
		return pegasus;
	}
	
	/**
	 * Lista pegasus por cliente <br>
	 * Em caso de exceções loga a exceção e retorna a lista obtida até então
	 * 
	 * @param clientId
	 * @param pegasusCentralAtivo
	 */
	public List<Pegasus> list(Integer clientId, boolean pegasusCentralAtivo) {
		// On error, the list is returned as far as it was built: empty, or the general list
		// already fetched.
		List<Pegasus> list = new ArrayList<>();
		IDAOPegasus dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOPegasus(con);
			list = dao.list(clientId);
			
			if(pegasusCentralAtivo){
				List<Pegasus> listPegasusCentral = dao.listPegasusCentral(clientId);
				// Central entries replace general ones. removeAll finds matches through
				// Pegasus.equals, and the central versions are then appended after the remaining
				// general entries.
				list.removeAll(listPegasusCentral);
				list.addAll(listPegasusCentral);
			}
			
		} catch (Exception e) {
			LOGGER.error("PEFAC01: " + LogUtils.getExceptionMessage(e));
		} finally {
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) { }
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		
		return list;
	}
	
	/**
	 * Lista pegasus associados que necessitam (ou deveram) ser processados
	 * no Pegasus <br>
	 * Em caso de exceções loga a exceção e retorna a lista obtida até então
	 * 
	 * @param data
	 */
	public List<Pegasus> listAssoc(Date data) {
		List<Pegasus> list = new ArrayList<>();
		IDAOPegasus dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOPegasus(con);
			list = dao.listAssoc();
			
			// Associa Pegasus informados na tabela de pegasus da central
			// a mesma.
			List<Pegasus> listAssocPegasusCentral = dao.listAssocPegasusCentral();
			// Each central association removes at most the first general entry with the same
			// client and id. An inactive or not-yet-due central entry still removes that general
			// entry and is not re-added.
			for (Pegasus p : listAssocPegasusCentral) {
				for (int i = 0; i < list.size(); i++) {
					if(p.getCdCliente().intValue() == list.get(i).getCdCliente().intValue() && p.getId().intValue() == list.get(i).getId().intValue()){
						list.remove(i); break;
					}
				}
				// Frequency is in minutes. Example: frequency 15 with a last generation at 10:00
				// adds 15 * 60000 = 900000 ms. The entry is due only when data is after 10:15;
				// exactly 10:15 is not due. The first exception ends the loop, and the list
				// gathered so far is returned.
				if(p.isAtivo() && p.getFrequencia() > 0 && p.getDataUltimaGeracao().getTime() + (p.getFrequencia() * 60000) < data.getTime()){
					list.add(p);
				}
			}
			
		} catch (Exception e) {
			LOGGER.error("PEFAC04: " + LogUtils.getExceptionMessage(e));
		} finally {
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) { }
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		
		return list;
	}

	/**
	 * Cria ou atualiza o pegasus vinculado especificado <br>
	 * Em caso de exceções loga a exceção e retorna
	 * 
	 * @param pegasus
	 * @param clientId
	 * @param data
	 */
	public void saveOrUpdateAssoc(Pegasus pegasus, Integer clientId, Date data) {
		// Errors are only logged, so the caller is not told whether the save was committed.
		IDAOPegasus dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOPegasus(con);
			dao.saveOrUpdateAssoc(pegasus, clientId, data);
			con.commit();
		} catch (Exception e) {
			LOGGER.error("PEFAC02: " + LogUtils.getExceptionMessage(e));
		} finally {
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) { }
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}
	
	/**
	 * Remove o pegasus vinculado especificado <br>
	 * Em caso de exceções loga a exceção e retorna
	 * 
	 * @param pegasus
	 * @param clientId
	 */
	public void deleteAssoc(Pegasus pegasus, Integer clientId) {
		// As with saving, a failed delete is only logged and the caller is not told.
		IDAOPegasus dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOPegasus(con);
			dao.deleteAssoc(pegasus, clientId);
			con.commit();
		} catch (Exception e) {
			LOGGER.error("PEFAC03: " + LogUtils.getExceptionMessage(e));
		} finally {
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) { }
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Retorna a lista de centrais associadas pelos ids passados <br>
	 * Em caso de exceções loga a exceção e retorna a lista obtida até então
	 * 
	 * @param ids
	 */
	public List<Central> listCentralsByIds(String ids) {
		// ids goes to the DAO as a single string. Returns an empty list on error.
		List<Central> list = new ArrayList<>();
		IDAOCentral dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			list = dao.listByIds(ids);
		} catch (Exception e) {
			LOGGER.error("PEFAC05: " + LogUtils.getExceptionMessage(e));
		} finally {
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) { }
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		
		return list;
	}

	
	/**
	 * Lista as central que tiveram o timeout de gprs alterado <br>
	 * Em caso de exceções loga a exceção e retorna a lista obtida até então
	 */
	public List<CentralPegasusTimeout> listByGPRSTimeout() {
		// Returns an empty list on error.
		List<CentralPegasusTimeout> list = new ArrayList<>();
		IDAOCentral dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			list = dao.listByGPRSTimeout();
		} catch (Exception e) {
			LOGGER.error("PEFAC07: " + LogUtils.getExceptionMessage(e));
		} finally {
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) { }
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		
		return list;
	}

	/**
	 * Retorna o Pegasus info de uma central de um cliente <br>
	 * Em caso de exceções loga a exceção e retorna null
	 * 
	 * @param clientId
	 */
	public CentralPegasusInfo getPegasusInfo(Integer clientId) throws Exception {
		// DAO and close errors are logged or swallowed here and never reach the declared throws.
		// Null therefore means either not found or failed.
		CentralPegasusInfo cpi = null;
		IDAOCentral dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			cpi = dao.getPegasusInfo(clientId);
		} catch (Exception e) {
			LOGGER.error("PEFAC08: " + LogUtils.getExceptionMessage(e));
		} finally {
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) { }
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		
		return cpi;
	}
	
}
