/*
 * Holds a GPRS user's monitoring scope and permissions, and turns that scope into SQL filter
 * fragments. Each fragment starts with " AND " and refers to alias C, so a caller can append it to
 * a query that already has a WHERE clause. The monitoring type picks which stored fields feed the
 * fragment: a central-id range, a list of client codes or a list of route ids. Company filtering
 * is separate and adds nothing when the user may see all companies. Permissions live in a set that
 * only grows, through single adds or a grant of every permission.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.enumeration.MonitoringType;
import br.com.zenlalin.sigmaReceptor.enumeration.UserPermission;
import br.com.zenlalin.sigmaReceptor.util.exception.MonitoringTypeNotFoundException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UsuarioGprs {
    private Long id;
    private String loginUsuario;
    private String nomeColaborador;
    private MonitoringType monitoringType;
    private String intervaloCentralInicio;
    private String intervaloCentralFim;
    private boolean permiteAcessoTodasEmpresas;
    private String listaCdClienteCentrais;
    private String listaRotaIds;
    private String listaEmpresaIds;
    
    /**
     * Created in both constructors, so it is never null; as a HashSet, adding the same permission
     * twice keeps one entry.
     */
    private final Set<UserPermission> userPermissions;

    public UsuarioGprs() {
        userPermissions = new HashSet<>();
    }

    /**
     * Converts the numeric monitoring type through MonitoringType.getMonitoringType; id, login and
     * collaborator name stay null until their setters run.
     */
    public UsuarioGprs(int monitoringType, String intervaloCentralInicio, String intervaloCentralFim, boolean permiteAcessoTodasEmpresas, String listaCdClienteCentrais, String listaRota, String listaEmpresaIds) {
        this.monitoringType = MonitoringType.getMonitoringType(monitoringType);
        this.intervaloCentralInicio = intervaloCentralInicio;
        this.intervaloCentralFim = intervaloCentralFim;
        this.permiteAcessoTodasEmpresas = permiteAcessoTodasEmpresas;
        this.listaCdClienteCentrais = listaCdClienteCentrais;
        this.listaRotaIds = listaRota;
        this.listaEmpresaIds = listaEmpresaIds;
        this.userPermissions = new HashSet<>();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLoginUsuario() {
        return loginUsuario;
    }

    public void setLoginUsuario(String loginUsuario) {
        this.loginUsuario = loginUsuario;
    }

    public String getNomeColaborador() {
        return nomeColaborador;
    }

    public void setNomeColaborador(String nomeColaborador) {
        this.nomeColaborador = nomeColaborador;
    }

    public String getIntervaloCentralInicio() {
        return intervaloCentralInicio;
    }

    public void setIntervaloCentralInicio(String intervaloCentralInicio) {
        this.intervaloCentralInicio = intervaloCentralInicio;
    }

    public String getIntervaloCentralFim() {
        return intervaloCentralFim;
    }

    public void setIntervaloCentralFim(String intervaloCentralFim) {
        this.intervaloCentralFim = intervaloCentralFim;
    }

    public boolean isPermiteAcessoTodasEmpresas() {
        return permiteAcessoTodasEmpresas;
    }

    public void setPermiteAcessoTodasEmpresas(boolean permiteAcessoTodasEmpresas) {
        this.permiteAcessoTodasEmpresas = permiteAcessoTodasEmpresas;
    }

    public MonitoringType getMonitoringType() {
        return monitoringType;
    }

    public void setMonitoringType(MonitoringType monitoringType) {
        this.monitoringType = monitoringType;
    }

    public String getListaCdClienteCentrais() {
        return listaCdClienteCentrais;
    }

    public void setListaCdClienteCentrais(String listaCdClienteCentrais) {
        this.listaCdClienteCentrais = listaCdClienteCentrais;
    }

    public String getListaRotaIds() {
        return listaRotaIds;
    }

    public void setListaRotaIds(String listaRotaIds) {
        this.listaRotaIds = listaRotaIds;
    }

    public String getListaEmpresaIds() {
        return listaEmpresaIds;
    }

    public void setListaEmpresaIds(String listaEmpresaIds) {
        this.listaEmpresaIds = listaEmpresaIds;
    }
    
    /**
     * Builds the monitoring filter from the current type. For CENTRAL_INTERVAL with start "0001"
     * and end "0099" the result is " AND C.ID_CENTRAL >= '0001' AND C.ID_CENTRAL <= '0099' ", so
     * the range is compared on quoted values. For CENTRAL and ROUTE the stored list string is
     * placed inside IN (...) exactly as held, so it must already be a comma-separated SQL value
     * list. A null monitoring type makes the switch throw NullPointerException.
     */
    public String getMonitoringTypeWhereQuery() throws MonitoringTypeNotFoundException {
        switch (this.getMonitoringType()) {
            case CENTRAL_INTERVAL:
                return new StringBuilder()
                        .append(" AND C.ID_CENTRAL >= '").append(this.getIntervaloCentralInicio()).append("'")
                        .append(" AND C.ID_CENTRAL <= '").append(this.getIntervaloCentralFim()).append("' ")
                        .toString();
            case CENTRAL:
                return " AND C.CD_CLIENTE IN (" + this.listaCdClienteCentrais + ") ";
            case ROUTE:
                return " AND C.ID_ROTA IN (" + this.listaRotaIds + ") ";
        }
        
        // Reached for any monitoring type other than the three handled above.
        throw new MonitoringTypeNotFoundException();
    }

    /**
     * Returns an empty string when all companies are allowed, so callers can append the result
     * unconditionally; otherwise it limits ID_EMPRESA to the stored list.
     */
    public String getCompanyQuery() {
        if(!this.permiteAcessoTodasEmpresas)
            return " AND C.ID_EMPRESA IN (" + this.listaEmpresaIds + ") ";
        
        return "";
    }
    
    /**
     * Unlike getCompanyQuery, this filters on CD_EMPRESA and also keeps rows whose CD_EMPRESA is
     * null.
     */
    public String getCompanyQueryAuthenticationFailure() {
        if(!this.permiteAcessoTodasEmpresas)
            return " AND (C.CD_EMPRESA IN (" + this.listaEmpresaIds + ") OR C.CD_EMPRESA IS NULL) ";
        
        return "";
    }
    
    public void addPermission(UserPermission userPermission) {
        this.userPermissions.add(userPermission);
    }
    
    public boolean verifyPermission(UserPermission userPermission) {
        return this.userPermissions.contains(userPermission);
    }
    
    /**
     * Adds every UserPermission constant to the set; permissions already present are kept.
     */
    public void setGprsApplicationPermissions() {
        this.userPermissions.addAll(Arrays.asList(UserPermission.values()));
    }
}
