/*
 * Reads and writes the buffer of commands waiting to be sent to centrals, using SQL held in
 * SQLCommand and the connection from DAOBase. Row reads go through list, which maps each result
 * row to a CommandBufferEntry. Bulk updates and deletes build an id list into the SQL text and run
 * it through execute. Statements for a single id bind that id through updateById. Every statement
 * and result set is closed by try-with-resources before the method returns.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandBufferEntry;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCommand;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLCommand;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DAOCommand extends DAOBase implements IDAOCommand {

	@Override
	public List<CommandBufferEntry> getCommands() throws Exception {
		return list(SQLCommand.GET_COMMANDS, true);
	}

	@Override
	public List<CommandBufferEntry> getExpiredCommands() throws Exception {
		return list(SQLCommand.GET_EXPIRED_COMMANDS, false);
	}

	/**
	 * Only the pending-command query reads BN_ARQUIVO. With withFile false that column is never
	 * touched, so entries from the expired-command query keep fileContent unset and that query
	 * need not select it.
	 */
	private List<CommandBufferEntry> list(String sql, boolean withFile) throws Exception {
		List<CommandBufferEntry> list = new ArrayList<CommandBufferEntry>();
		try (PreparedStatement pstmt = getConnection().prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				CommandBufferEntry entry = new CommandBufferEntry();
				entry.setId(rs.getLong("CD_BUFFER_COMANDOS"));
				entry.setIdCentral(rs.getString("ID_CENTRAL"));
				// The nested command object is filled in place, so a new CommandBufferEntry must
				// already hold one.
				entry.getCommand().setCommand(rs.getString("NM_COMANDO"));
				entry.setTriesNumber(rs.getInt("NU_TENTATIVAS"));
				entry.setDtLastTry(rs.getTimestamp("DT_ULTIMA_TENTATIVA"));
				entry.setIdReceptor(rs.getInt("TP_RECEPTORA_GPRS"));
				entry.setIdCompany(rs.getLong("ID_EMPRESA"));
				if (withFile) {
					entry.setFileContent(rs.getBytes("BN_ARQUIVO"));
				}
				list.add(entry);
			}
		}
		return list;
	}

	@Override
	public void insertCommand(CommandBufferEntry commandBufferEntry) throws Exception {
		try (PreparedStatement pstmt = getConnection().prepareStatement(SQLCommand.INSERT_COMMAND)) {
			pstmt.setString(1, commandBufferEntry.getCommand().getCommand());
			// Values are bound in the placeholder order INSERT_COMMAND expects: command text,
			// customer id, receptor id, then the command's bytes.
			pstmt.setLong(2, commandBufferEntry.getIdCustomer());
			pstmt.setInt(3, commandBufferEntry.getIdReceptor());
			pstmt.setBytes(4, commandBufferEntry.getCommand().getBytes());
			pstmt.execute();
		}
	}

	@Override
	public void updateCommands(List<CommandBufferEntry> listCommands) throws Exception {
		execute(SQLCommand.mountUpdateCommands(getIds(listCommands)));
	}

	@Override
	public void deleteCommands(List<CommandBufferEntry> commands) throws Exception {
		execute(SQLCommand.mountDeleteCommands(getIds(commands)));
	}

	@Override
	public void deleteCommand(List<Central> centraisComComandosExpirados) throws Exception {
		// The ids start from "0", so each id is joined with a leading comma and the text is never
		// empty. Customers 12 and 40 give "0,12,40".
		String ids = "0";
		for (Central central : centraisComComandosExpirados) {
			ids += "," + central.getIdCustomer();
		}
		execute(SQLCommand.mountDeleteCommand(ids));
	}

	/**
	 * Works like deleteCommand but with buffer row ids: entries 3 and 8 give "0,3,8", and an empty
	 * list gives "0".
	 */
	private String getIds(List<CommandBufferEntry> commands) {
		String ids = "0";
		for (CommandBufferEntry command : commands) {
			ids += "," + command.getId();
		}
		return ids;
	}

	/**
	 * Runs a statement whose values are already inside the SQL text; no parameters are bound.
	 */
	private void execute(String sql) throws Exception {
		try (PreparedStatement pstmt = getConnection().prepareStatement(sql)) {
			pstmt.execute();
		}
	}

	@Override
	public byte[] getFile(Long code) throws Exception {
		try (PreparedStatement pstmt = getConnection().prepareStatement(SQLCommand.GET_FILE)) {
			pstmt.setLong(1, code);
			try (ResultSet rs = pstmt.executeQuery()) {
				// Returns the file of the first matching row, or null when no row has that code.
				return rs.next() ? rs.getBytes("BN_ARQUIVO") : null;
			}
		}
	}

	@Override
	public void deleteAllCommands() throws Exception {
		execute(SQLCommand.DELETE_ALL);
	}

	@Override
	public void updateDataUltimaTentativa(Long codigo) throws Exception {
		updateById(SQLCommand.UPDATE_DATA_ULTIMA_TENTATIVA, codigo);
	}

	@Override
	public void deleteCommandById(Long codigo) throws Exception {
		updateById(SQLCommand.DELETE_COMMAND, codigo);
	}

	/**
	 * Binds the id as the only parameter. Both the last-try update and the single-row delete go
	 * through here.
	 */
	private void updateById(String sql, Long codigo) throws Exception {
		try (PreparedStatement pstmt = getConnection().prepareStatement(sql)) {
			pstmt.setLong(1, codigo);
			pstmt.execute();
		}
	}
}
