/*
 * Reads My Security commands not yet sent, marks them as sent by id and stores command responses,
 * all with SQL text from SQLMySecurityCommand. getNotSentCommands builds a MySecurityCommand from
 * each row, markAsSent updates one command, and updateMySecurityCommandResponse writes one status
 * JSON. Statements and result sets are opened in try-with-resources, so they close on every path,
 * and SQL failures reach the caller.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOMySecurityCommand;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLMySecurityCommand;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO para o protocolo My Security
 *
 */
public class DAOMySecurityCommand extends DAOBase implements IDAOMySecurityCommand {

	/**
	 * Construtor padrao com a conexao
	 *
	 * @param con
	 */
	public DAOMySecurityCommand(Connection con){
		super(con);
	}

	public DAOMySecurityCommand(){
		super();
	}

	@Override
	public void updateMySecurityCommandResponse(MySecurityCommandResponse response) throws SQLException, IOException {
		// The statement text depends on the response and comes from SQLMySecurityCommand;
		// prepareCall returns a CallableStatement, which is also a PreparedStatement.
		try(PreparedStatement pstmt = this.getConnection().prepareCall(
				SQLMySecurityCommand.updateCommandResponse(response))){
			
			// Exactly one JSON is written to the single placeholder: the partition status when
			// isPartitionStatus is true, otherwise the PGM status.
			if(response.isPartitionStatus()){
				pstmt.setString(1, response.getJsonPartitionsStatus());
			}else{
				pstmt.setString(1, response.getJsonPgmStatus());	
			}
			
			pstmt.executeUpdate();
		}
	}
	
	@Override
	public List<MySecurityCommand> getNotSentCommands(String hashId) throws SQLException {

		try(PreparedStatement pstmt = this.getConnection().prepareStatement(SQLMySecurityCommand.GET_NOT_SENT_COMMANDS)){
			
			// hashId is the one parameter of GET_NOT_SENT_COMMANDS.
			pstmt.setString(1, hashId);
			
			try(ResultSet rs = pstmt.executeQuery()){
				
				List<MySecurityCommand> commands = new ArrayList<>();
				while(rs.next()){
					
					MySecurityCommand command = new MySecurityCommand();
					command.setClientId(rs.getLong("CD_CLIENTE"));
					// The stored integers are turned into enum values through
					// MySecurityCommandType.valueOf(int) and ReceptorType.getReceptorType.
					command.setCommandType(MySecurityCommandType.valueOf(rs.getInt("TP_COMANDO")));
					command.setReceptorType(ReceptorType.getReceptorType(rs.getInt("TP_RECEPTORA_GPRS")));
					command.setPartition(rs.getInt("NU_PARTICAO"));
					command.setId(rs.getLong("CD_COMANDO_GPRS_MY_SECURITY"));
					command.setAccount(rs.getString("ID_CENTRAL"));
					// getLong returns 0 for a NULL ID_EMPRESA, so a missing company arrives here
					// as 0, unlike DAOGPRSReceptedData, which leaves such values unset.
					command.setCompanyId(rs.getLong("ID_EMPRESA"));
					command.setPassword(rs.getString("NM_PASSWORD"));
					command.setUsername(rs.getString("NM_USERNAME"));
					// The raw NU_ZONES text goes to the command's prepareZones rather than being
					// stored as is.
					command.prepareZones(rs.getString("NU_ZONES"));
					command.setUseAmtMobile(rs.getBoolean("FG_USE_AMT_MOBILE_PROTOCOL"));

					commands.add(command);
				}
				
				return commands;
			}
		}
	}

	@Override
	public void markAsSent(MySecurityCommand command) throws SQLException {
		try(PreparedStatement pstmt = this.getConnection().prepareStatement(SQLMySecurityCommand.MARK_AS_SENT)){
			
			// The command is found by the id read from CD_COMANDO_GPRS_MY_SECURITY in
			// getNotSentCommands.
			pstmt.setLong(1, command.getId());
			
			pstmt.executeUpdate();
		}
	}
}
