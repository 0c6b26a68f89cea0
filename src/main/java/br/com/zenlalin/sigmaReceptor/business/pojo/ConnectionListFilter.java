/*
 * Carries the options for listing connections: an account, a row limit, a sort column with its
 * direction, and the current user. getOrderByClause and the three user-based getters return text
 * fragments built from the field's database name or from the user's own query getters.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.enumeration.ConnectionListField;
import br.com.zenlalin.sigmaReceptor.enumeration.OrderByDirection;
import br.com.zenlalin.sigmaReceptor.util.exception.MonitoringTypeNotFoundException;

public class ConnectionListFilter {

    private String account;
    private int limit;
    private ConnectionListField orderByField;
    private OrderByDirection orderByDirection;
    private UsuarioGprs currentUser;

    /**
     * Defaults to sorting by account, ascending, so getOrderByClause works without any setter
     * being called.
     */
    public ConnectionListFilter() {
        orderByField = ConnectionListField.ACCOUNT;
        orderByDirection = OrderByDirection.ASC;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Joins the field's database column name and the direction's string form with a single space.
     */
    public String getOrderByClause() {
        return orderByField.getDatabaseField() + " " + getOrderByDirection();
    }

    public void setOrderByField(ConnectionListField orderByField) {
        this.orderByField = orderByField;
    }

    /**
     * Picks the field by enum ordinal, so index 0 is the first declared constant; an index outside
     * the range throws ArrayIndexOutOfBoundsException.
     */
    public void setOrderByField(int index) {
        this.orderByField = ConnectionListField.values()[index];
    }

    public OrderByDirection getOrderByDirection() {
        return orderByDirection;
    }

    public void setOrderByDirection(OrderByDirection orderByDirection) {
        this.orderByDirection = orderByDirection;
    }

    public UsuarioGprs getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UsuarioGprs currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * With no current user, each of these fragments is the empty string; otherwise the user builds
     * it.
     */
    public String getMonitoringTypeClausule() throws MonitoringTypeNotFoundException {
        return currentUser != null ? currentUser.getMonitoringTypeWhereQuery() : "";
    }
    
    public String getCompanyQuery() {
        return currentUser != null ? currentUser.getCompanyQuery() : "";
    }

    public String getCompanyQueryAuthenticationFailure() {
        return currentUser != null ? currentUser.getCompanyQueryAuthenticationFailure() : "";
    }

}
