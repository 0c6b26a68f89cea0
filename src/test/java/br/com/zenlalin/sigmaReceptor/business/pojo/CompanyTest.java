/*
 * Checks how a Swing JComboBox treats Company values. On a non-editable combo, setSelectedItem
 * selects the listed element equal to the given object and ignores an object equal to none. The
 * assertions therefore show that Company equality follows the id rather than the name, and that
 * the shown text is the listed element's name.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class CompanyTest {

    @Test
    void comboSelectsTheListedCompanyWithTheSameId() {
        Company all = new Company(0L, "All");
        Company acme = new Company(7L, "Acme");
        JComboBox<Company> combo = new JComboBox<>(new Company[] { all, acme });

        combo.setSelectedItem(new Company(7L, "ACME LTDA")); // as the receptor being edited holds it
        assertSame(acme, combo.getSelectedItem());
        assertEquals("Acme", combo.getSelectedItem().toString());

        combo.setSelectedItem(new Company(8L, "Acme")); // same name, other company: not listed
        assertSame(acme, combo.getSelectedItem());
    }
}
