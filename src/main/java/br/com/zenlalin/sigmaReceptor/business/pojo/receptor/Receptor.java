package br.com.zenlalin.sigmaReceptor.business.pojo.receptor;

import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.enumeration.CommunicationProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

/**
 * Representa um Receptor.
 * 
 */
public abstract class Receptor {

    /**
     * Subclasses set the type in their constructors; the other fields stay null, or 0 for
     * numberConnected, until their setters run.
     */
    private Long id;
    private String name;
    private Integer port;
    private ReceptorType type;
    private Company company;
    private TOUpdateInterface toUpdateInterface;
    private Integer viawebPort;
    private String viawebPassword;
    private String receptorGprsInstanceId;
    private int numberConnected;

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the port
     */
    public Integer getPort() {
        return port;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * @return the type
     */
    public ReceptorType getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(ReceptorType type) {
        this.type = type;
    }

    /**
     * @return the company
     */
    public Company getCompany() {
        return company;
    }

    /**
     * @param company
     *            the company to set
     */
    public void setCompany(Company company) {
        this.company = company;
    }

    /**
     * @return companyId
     */
    public Long getCompanyId() {
        // Returns null when no company is set, instead of failing.
        if (getCompany() != null) {
            return getCompany().getId();
        }
        return null;
    }

    /**
     * @return the toUpdateInterface
     */
    public TOUpdateInterface getToUpdateInterface() {
        return toUpdateInterface;
    }

    /**
     * @param toUpdateInterface
     *            the toUpdateInterface to set
     */
    public void setToUpdateInterface(TOUpdateInterface toUpdateInterface) {
        this.toUpdateInterface = toUpdateInterface;
    }

    /**
     * @return the communication protocol of the type
     */
    public CommunicationProtocol getCommunicationProtocol() {
        // The type must be set first; a null type throws NullPointerException here.
        return type.getCommunicationProtocol();
    }

    /**
     * Checa se o receptor deve estar escutando conexões.
     * 
     * @return {@code true} se o receptor deve estar escutando conexões e
     *         {@code false} de outro modo.
     */
    public abstract boolean isActive();

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // A missing name or type shows as the text "null".
        return getName() + " (" + getType() + ")";
    }

	public Integer getViawebPort() {
		return viawebPort;
	}

	public void setViawebPort(Integer viawebPort) {
		this.viawebPort = viawebPort;
	}

	public String getViawebPassword() {
		return viawebPassword;
	}

	public void setViawebPassword(String viawebPassword) {
		this.viawebPassword = viawebPassword;
	}

	public String getReceptorGprsInstanceId() {
		return receptorGprsInstanceId;
	}

	public void setReceptorGprsInstanceId(String receptorGprsInstanceId) {
		this.receptorGprsInstanceId = receptorGprsInstanceId;
	}

	public int getNumberConnected() {
		return numberConnected;
	}

	public void setNumberConnected(int numberConnected) {
		this.numberConnected = numberConnected;
	}

}
