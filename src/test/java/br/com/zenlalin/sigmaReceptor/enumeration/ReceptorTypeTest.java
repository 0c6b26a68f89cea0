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
        for (ReceptorType type : ReceptorType.values()) {
            if (type != ReceptorType.DEFAULT) {
                assertEquals(type, ReceptorType.getReceptorType(type.getValue()));
            }
        }
        assertNull(ReceptorType.getReceptorType(0)); // TP_RECEPTORA_GPRS NULL read with getInt
        assertNull(ReceptorType.getReceptorType(24));
        assertNull(ReceptorType.getReceptorType((Integer) null));
        assertEquals(ReceptorType.POWER_SERIES, ReceptorType.getReceptorType(Integer.valueOf(28)));
    }
}
