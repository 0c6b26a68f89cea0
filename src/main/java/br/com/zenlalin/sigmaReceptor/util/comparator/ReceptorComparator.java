/*
 * Orders Receptor records by the field and direction held in a ReceptorsListFilter, which is read
 * on each comparison rather than copied at construction. Any direction other than ASC is treated
 * as descending by swapping the two arguments.
 */
package br.com.zenlalin.sigmaReceptor.util.comparator;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorsListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.OrderByDirection;

import java.util.Comparator;

/**
 * Comparator for the receptor list
 */
public class ReceptorComparator implements Comparator<Receptor> {

    private final ReceptorsListFilter filter;

    public ReceptorComparator(ReceptorsListFilter filter) {
        super();
        this.filter = filter;
    }

    /**
     * Turns the active flag into 1 or 0 for the status comparison.
     */
    private Integer translateStatus(boolean isActive) {
        if(isActive) return 1;
        return 0;
    }

    @Override
    public int compare(Receptor o1, Receptor o2) {

        Receptor r1;
        Receptor r2;
        
        if(filter.getOrderByDirection().equals(OrderByDirection.ASC)) {
            r1 = o1;
            r2 = o2;
        } else {
            r1 = o2;
            r2 = o1;
        }

        switch(filter.getOrderByField()) {
        case STATUS:
            // Active maps to 1 and the higher status returns -1, so ascending lists active
            // receptors first; e.g. active vs inactive gives 1 > 0, hence -1.
            return translateStatus(r1.isActive()) > translateStatus(r2.isActive()) ? -1 : translateStatus(r1.isActive()) < translateStatus(r2.isActive()) ? 1 : 0;
        case RECEPTOR_TYPE:
            return r1.getType().toString().compareTo(r2.getType().toString());
        case NAME:
            return r1.getName().compareTo(r2.getName());
        case PORT:
            return r1.getPort() > r2.getPort() ? 1 : r1.getPort() < r2.getPort() ? -1 : 0;
        case COMPANY:
            return r1.getCompany().getName().compareTo(r2.getCompany().getName());
        case NUMBER_OF_CONNECTIONS:
            return r1.getNumberConnected() > r2.getNumberConnected() ? 1 : r1.getNumberConnected() < r2.getNumberConnected() ? -1 : 0;
        }

        // Order fields without a case above end up here, leaving those pairs equal.
        return 0;
    }
}
