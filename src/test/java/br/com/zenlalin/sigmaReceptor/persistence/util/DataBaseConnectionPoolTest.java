/*
 * Opens the configured database through DataBaseConnectionPool and runs real statements on it: a
 * parameterised count query and DAOCellCarrier inserts that return generated ids.
 */
package br.com.zenlalin.sigmaReceptor.persistence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOCellCarrier;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLCentral;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DataBaseConnectionPoolTest {

    // config/database.properties -> the SQL Server stand-in -> a new database with the schema, bare (NOLOCK) hints
    // and "INSERT; SELECT IDENT_CURRENT" ids as SQL Server serves them
    @Test
    void opensTheConfiguredDatabase() throws Exception {
        // Loaded before the first getConnection, which opens the database these properties name.
        SystemPropertiesUtils.loadSystemProperties();
        try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement()) {
            st.execute("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (1, 'Company')");
            st.execute("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA) VALUES (10, '1A2B', 1)");
            // Parameter 1 is the account id and parameter 2 the company; the one matching central
            // gives a count of 1.
            try (PreparedStatement ps = con.prepareStatement(SQLCentral.COUNT_CENTRAIS_COM_EMPRESA)) {
                ps.setString(1, "1A2B");
                ps.setLong(2, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    assertEquals(1, rs.getInt(1));
                }
            }

            DAOCellCarrier dao = new DAOCellCarrier(con);
            // Two inserts must yield distinct ids, and the name lookup must return the second
            // insert's id.
            Long first = dao.insertCellCarrier("Carrier A");
            Long second = dao.insertCellCarrier("Carrier B");
            assertNotEquals(first, second);
            assertEquals(second, dao.getCellCarrierIdByName("Carrier B"));
        }
    }
}
