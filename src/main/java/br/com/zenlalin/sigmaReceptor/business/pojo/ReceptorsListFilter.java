/*
 * Holds the sort column and direction for a receptor list and turns them into an order-by text
 * made of the column name, a space and the direction.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.enumeration.OrderByDirection;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorsListField;

public class ReceptorsListFilter {

    private ReceptorsListField orderByField;
    private OrderByDirection orderByDirection;

    /**
     * Defaults to sorting by name, ascending, so getOrderByClause works before any setter is
     * called.
     */
    public ReceptorsListFilter() {
        orderByField = ReceptorsListField.NAME;
        orderByDirection = OrderByDirection.ASC;
    }

    public String getOrderByClause() {
        return orderByField.getDatabaseField() + " " + getOrderByDirection();
    }

    public ReceptorsListField getOrderByField() {
        return orderByField;
    }

    public void setOrderByField(ReceptorsListField orderByField) {
        this.orderByField = orderByField;
    }

    /**
     * Selects the field by enum ordinal; an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setOrderByField(int index) {
        this.orderByField = ReceptorsListField.values()[index];
    }

    public OrderByDirection getOrderByDirection() {
        return orderByDirection;
    }

    public void setOrderByDirection(OrderByDirection orderByDirection) {
        this.orderByDirection = orderByDirection;
    }

}
