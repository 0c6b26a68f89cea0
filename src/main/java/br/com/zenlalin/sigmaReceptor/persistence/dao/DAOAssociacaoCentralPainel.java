/*
 * Reads and writes rows of ASSOC_CENTRAL_PAINEL, where each row ties a customer id (CD_CLIENTE)
 * and a port (NU_PORTA) to a password (NM_SENHA) and a connection flag (ST_CONEXAO, stored as 1 or
 * 0). Every method runs on the connection held by DAOBase, so setConnection must be called first.
 * Each method prepares one statement, binds its parameters in placeholder order, executes it and
 * closes it in a finally block. Failures while closing are only logged with a short code; failures
 * while running reach the caller.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.AssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOAssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLAssociacaoPainelCentral;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DAOAssociacaoCentralPainel extends DAOBase implements IDAOAssociacaoCentralPainel {

	@Override
	public AssociacaoCentralPainel getAssociacaoCentralPainelByCentralIdAndPort(Long idCentral, Integer porta) throws Exception {
		PreparedStatement pstmt = null;
		AssociacaoCentralPainel associacaoCentralPainel = null;
		ResultSet rs = null;
		try {
			// Matches idCentral against CD_CLIENTE. WITH(NOLOCK) is a SQL Server hint that reads
			// without shared locks, so the row may reflect uncommitted changes. Both arguments are
			// unboxed by setLong and setInt, so a null throws NullPointerException.
			pstmt = getConnection().prepareStatement("SELECT CD_CENTRAL_PAINEL, NM_SENHA, NU_PORTA, CD_CLIENTE, ST_CONEXAO FROM ASSOC_CENTRAL_PAINEL WITH(NOLOCK) WHERE CD_CLIENTE = ?  AND NU_PORTA = ?");
			pstmt.setLong(1, idCentral);
			pstmt.setInt(2, porta);
			rs = pstmt.executeQuery();
			// Only the first matching row is mapped; with no match the method returns null.
			if (rs.next()) {
				associacaoCentralPainel = populateCentralFromRS(rs);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				releaseDatabaseResources(rs, pstmt);
			} catch (Exception e) {
				logger.error("CEDAO01: " + LogUtils.getExceptionMessage(e));
			}
		}
		return associacaoCentralPainel;
	}

	@Override
	public void salvarNovaAssociacao(AssociacaoCentralPainel assocCentralPainel) throws Exception {
		PreparedStatement pstmt = null;
		try {
			// Bind order must follow the placeholders in the SQLAssociacaoPainelCentral insert
			// text: password, port, customer id, connection flag.
			pstmt = getConnection().prepareStatement(SQLAssociacaoPainelCentral.INSERT_ASSOCIACAO_CENTRAL_PAINEL);
			pstmt.setString(1, assocCentralPainel.getSenha());
			pstmt.setInt(2, assocCentralPainel.getPorta());
			pstmt.setLong(3, assocCentralPainel.getIdCliente());
			// The boolean is stored as 1 or 0, and countAssociacaoCentralPainelConnectado counts
			// rows with ST_CONEXAO = 1, so it depends on this encoding.
			pstmt.setInt(4, assocCentralPainel.isConectado() ? 1 : 0);
			pstmt.execute();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// Non-SQL failures, such as a null association object reaching getSenha, are wrapped
			// in a plain Exception; SQLException passes through unchanged.
			throw new Exception(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("ACPSNA: " + LogUtils.getExceptionMessage(e));
			}
		}
	}

	@Override
	public void updateAssociacaoCentralPainelPassword(Long id, String passwd, boolean status) throws Exception {
		PreparedStatement pstmt = null;
		try {
			// Keyed by the row id CD_CENTRAL_PAINEL, unlike the status update, and writes the flag
			// and the password in one statement so both change together.
			pstmt = getConnection().prepareStatement("UPDATE ASSOC_CENTRAL_PAINEL SET ST_CONEXAO = ?, NM_SENHA = ? WHERE CD_CENTRAL_PAINEL = ?");
			pstmt.setInt(1, status ? 1 : 0);
			pstmt.setString(2, passwd);
			pstmt.setLong(3, id);
			pstmt.execute();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("ACPUSCPS: " + LogUtils.getExceptionMessage(e));
			}
		}
	}

	@Override
	public void updateAssociacaoCentralPainelStatus(Long idCentral, Integer port, boolean status) throws Exception {
		PreparedStatement pstmt = null;
		try {
			// Keyed by the same customer and port pair as the lookup; every row matching that pair
			// is changed.
			pstmt = getConnection().prepareStatement("UPDATE ASSOC_CENTRAL_PAINEL SET ST_CONEXAO = ? WHERE CD_CLIENTE = ? AND NU_PORTA = ?");
			pstmt.setInt(1, status ? 1 : 0);
			pstmt.setLong(2, idCentral);
			pstmt.setInt(3, port);
			pstmt.execute();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("ACPUSCPS: " + LogUtils.getExceptionMessage(e));
			}
		}
	}

	@Override
	public void disconnectAllAssociacaoCentralPainel() throws Exception {
		PreparedStatement pstmt = null;
		try {
			// No WHERE clause: every row gets ST_CONEXAO = 0, after which the connected count is 0
			// for any customer.
			pstmt = getConnection().prepareStatement("UPDATE ASSOC_CENTRAL_PAINEL SET ST_CONEXAO = 0");
			pstmt.execute();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("ACPDAACP: " + LogUtils.getExceptionMessage(e));
			}
		}
	}

	@Override
	public void deleteAssociacaoCentralPainelByReceptor(Receptor receptor) throws Exception {
		PreparedStatement pstmt = null;
		try {
			// Filters on port only, so the associations of every customer on the receptor's port
			// are removed.
			pstmt = getConnection().prepareStatement("DELETE FROM ASSOC_CENTRAL_PAINEL WHERE NU_PORTA = ?");
			pstmt.setInt(1, receptor.getPort());
			pstmt.execute();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("ACPDAACP: " + LogUtils.getExceptionMessage(e));
			}
		}
	}

	@Override
	public void deleteAssociacaoCentralPainelByCentral(Central central) throws Exception {
		PreparedStatement pstmt = null;
		try {
			// Removes every port association of the customer given by central.getIdCustomer().
			pstmt = getConnection().prepareStatement("DELETE FROM ASSOC_CENTRAL_PAINEL WHERE CD_CLIENTE = ?");
			pstmt.setLong(1, central.getIdCustomer());
			pstmt.execute();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("ACPDAACP: " + LogUtils.getExceptionMessage(e));
			}
		}
	}

	@Override
	public int countAssociacaoCentralPainelConnectado(Long idCliente) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// COUNT(*) always yields one row, so result normally comes from it. Example: a
			// customer with rows on two ports flagged 1 and 0 gives 1.
			pstmt = getConnection().prepareStatement("SELECT COUNT(*) FROM ASSOC_CENTRAL_PAINEL WITH(NOLOCK) WHERE CD_CLIENTE = ? AND ST_CONEXAO = 1");
			pstmt.setLong(1, idCliente);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			try {
				releaseDatabaseResources(rs, pstmt);
			} catch (Exception e) {
				logger.error("ACPCACPC: " + LogUtils.getExceptionMessage(e));
			}
		}
		return result;
	}

	/**
	 * Copies id, customer, port and password from the current row; ST_CONEXAO is selected by the
	 * lookup but not copied here. The caller must already have advanced the cursor with next().
	 */
	private AssociacaoCentralPainel populateCentralFromRS(ResultSet rs) throws Exception {
		AssociacaoCentralPainel associacaoCentralPainel = new AssociacaoCentralPainel();
		associacaoCentralPainel.setId(rs.getLong("CD_CENTRAL_PAINEL"));
		associacaoCentralPainel.setIdCliente(rs.getLong("CD_CLIENTE"));
		associacaoCentralPainel.setPorta(rs.getInt("NU_PORTA"));
		associacaoCentralPainel.setSenha(rs.getString("NM_SENHA"));
		return associacaoCentralPainel;
	}

	/**
	 * Closes the given result set and statement.
	 */
	private void releaseDatabaseResources(ResultSet rs, Statement stmt) throws SQLException {
		// Either argument may be null, as when prepareStatement or executeQuery failed; the result
		// set is closed before its statement.
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
	}
}
