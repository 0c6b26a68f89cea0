/*
 * Combo model listing the given receptor types in list order; the array constructor selects the
 * first type when the list is not empty.
 */
package br.com.zenlalin.sigmaReceptor.view.comboModel;

import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ReceptorTypeComboModel extends DefaultComboBoxModel<ReceptorType> {

	private static final long serialVersionUID = 1L;

	public ReceptorTypeComboModel(List<ReceptorType> receptorTypes) {
		super(receptorTypes.toArray(new ReceptorType[0]));
	}
}
