/*
 * Checks that ReceptorType's code lookup round-trips, and that both TP_RECEPTORA_GPRS IN lists in
 * the MySecurity pending-commands query match the enum's flags.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLMySecurityCommand;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReceptorTypeTest {

    @Test
    void codeLookupRoundTripsAndIsNullForUnknownCodes() {
        // Every type except DEFAULT must map back from its own code.
        for (ReceptorType type : ReceptorType.values()) {
            if (type != ReceptorType.DEFAULT) {
                assertEquals(type, ReceptorType.getReceptorType(type.getValue()));
            }
        }
        assertNull(ReceptorType.getReceptorType(0)); // TP_RECEPTORA_GPRS NULL read with getInt
        assertNull(ReceptorType.getReceptorType(24));
        assertNull(ReceptorType.getReceptorType((Integer) null));
        // The Integer overload maps 28 to POWER_SERIES.
        assertEquals(ReceptorType.POWER_SERIES, ReceptorType.getReceptorType(Integer.valueOf(28)));
    }

    @Test
    void mySecurityCodesMatchTheCommandQuery() {
        // Panel-connected types with a MySecurity data factory must form the first IN list, and
        // types needing no panel connection the last.
        Set<String> viaPanel = Arrays.stream(ReceptorType.values())
                .filter(t -> t.isNeedPanelConnection() && t.getMySercurityGprsReceptedDataFactory() != null)
                .map(t -> String.valueOf(t.getValue())).collect(Collectors.toCollection(TreeSet::new));
        Set<String> viaServer = Arrays.stream(ReceptorType.values()).filter(t -> !t.isNeedPanelConnection())
                .map(t -> String.valueOf(t.getValue())).collect(Collectors.toCollection(TreeSet::new));
        String sql = SQLMySecurityCommand.GET_NOT_SENT_COMMANDS;
        assertEquals(viaPanel, inList(sql, sql.indexOf("TP_RECEPTORA_GPRS IN (")));
        assertEquals(viaServer, inList(sql, sql.lastIndexOf("TP_RECEPTORA_GPRS IN (")));
    }

    private static Set<String> inList(String sql, int from) {
        // Text between the first '(' at or after from and the next ')', split on commas and
        // trimmed; "IN (4, 12)" gives {"12", "4"} in string order.
        String list = sql.substring(sql.indexOf('(', from) + 1, sql.indexOf(')', from));
        return Arrays.stream(list.split(",")).map(String::trim).collect(Collectors.toCollection(TreeSet::new));
    }
}
