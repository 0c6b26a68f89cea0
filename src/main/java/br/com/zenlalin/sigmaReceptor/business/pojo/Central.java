/*
 * Holds the state of one monitored alarm panel as the receptor sees it: identity, owning company
 * and customer, GPRS link status and timestamps, signal data, panel details and per-panel
 * settings. Most members are plain accessors. The rest derive display values, such as localized
 * status text, formatted dates, a red or green status icon and a receptor name with its model.
 * Identity rests on id compared without case plus a lenient company match, and hashCode hashes
 * only id so that it stays consistent with equals.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.enumeration.CommunicationProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.PPAModel;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.view.tableModel.ConnectionTableModel;
import br.com.zenlalin.util.I18NUtils;

import java.util.Date;
import java.util.Locale;

import javax.swing.ImageIcon;

public class Central {
	/**
	 * Panel identifier; equals, equalsWithPartition and hashCode compare it without regard to
	 * case, and toString returns it.
	 */
	private String id;
	private Date keepAliveFailure;
	private Date lastGPRSReception;
	private Date lastCommunicationViaGPRS; //data do último evento recebido via GPRS (conexão)
	/**
	 * Read as 0 for inactive and 1 for active by the description and icon methods. Several getters
	 * unbox it, so it must be set before they are called.
	 */
	private Integer statusConexaoGPRS;
	private Integer statusPGMGPRS;
	private String IMEI;
	private ReceptorType receptorType;
	private String receptorName;
	private boolean selected;
	private Long idCompany;
	private String companyName;
	private Long idCustomer;
	private String partition;
	private short keepAliveFailurePeriod;
	private String respostaCallbackProgramador;
	private PPAModel ppaModel;
	private String intelbrasModel;
	private Integer signLevel;
	private String communicationMean;
	private String senhaComandoIntelbras;
	private String simCard;
	private boolean pegasusAtivo;
	private Integer pegasusSinalMinimo;
	private Integer pegasusTimeoutGprs;
	/**
	 * Shared by every instance and loaded once, when the class is initialised, from resources next
	 * to ConnectionTableModel; getStatusIcon returns one of the two.
	 */
	private static ImageIcon red = new ImageIcon(ConnectionTableModel.class.getResource("led_vermelho.gif"));
	private static ImageIcon green = new ImageIcon(ConnectionTableModel.class.getResource("led_verde.gif"));
	private boolean controlarParticao;
	private boolean AmtMobileEnabled;
	private boolean keepAliveEnabled;
	private String gprsPassword;
	private Date dtRequestICCID;
	private String powerSeriesAccessCode;
   private Long painelAssociadoId;
   private boolean monitoramentoHabilitado;
   private String versaoPainel;
   private String modeloPainel;
   private String razaoSocial;
   private String fantasia;
   private String operadoraCelular;
   private String receptorGprsInstanceId;
   private String hostName;
   private String mac;
   private String numeroSerialPainel;
   private boolean armada;
   private Integer port;
   
   public String getRazaoSocial() {
        return razaoSocial;
   }

   public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
   }
   
   public String getFantasia() {
        return fantasia;
   }

   public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
   }

   public String getVersaoPainel() {
      return versaoPainel;
   }

   public void setVersaoPainel(String versaoPainel) {
      this.versaoPainel = versaoPainel;
   }

   public String getModeloPainel() {
      return modeloPainel;
   }

   public void setModeloPainel(String modeloPainel) {
      this.modeloPainel = modeloPainel;
   }
	public ReceptorType getReceptorType() {
		return receptorType;
	}

	public void setReceptorType(ReceptorType receptorType) {
		this.receptorType = receptorType;
	}

	public Central() {
		
	}

	public Central(String id, Long idCompany) {
		this.id = id;
		this.idCompany = idCompany;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getKeepAliveFailure() {
		return keepAliveFailure;
	}

	public void setKeepAliveFailure(Date keepAliveFailure) {
		this.keepAliveFailure = keepAliveFailure;
	}

	public Date getLastGPRSReception() {
		return lastGPRSReception;
	}

	public void setLastGPRSReception(Date lastGPRSReception) {
		this.lastGPRSReception = lastGPRSReception;
	}

	public Date getLastCommunicationViaGPRS() {
		return lastCommunicationViaGPRS;
	}

	public void setLastCommunicationViaGPRS(Date lastCommunicationViaGPRS) {
		this.lastCommunicationViaGPRS = lastCommunicationViaGPRS;
	}

	public Integer getStatusConexaoGPRS() {
		return statusConexaoGPRS;
	}
	
	/**
	 * Status as shown to the user. UDP receptors get the sign flipped, so an active UDP panel (1)
	 * shows as -1, while other protocols show 1 unchanged. The stored status and the receptor type
	 * must both be non-null, because the status is unboxed and the type is dereferenced.
	 */
	public Integer getStatusConexaoGPRSParaVisualizacao() {
		int status = getStatusConexaoGPRS();
		if (getReceptorType().getCommunicationProtocol() == CommunicationProtocol.UDP) {
			status *= -1;
		}
		return status;
	}
	

	public void setStatusConexaoGPRS(Integer statusConexaoGPRS) {
		this.statusConexaoGPRS = statusConexaoGPRS;
	}

	public Integer getStatusPGMGPRS() {
		return statusPGMGPRS;
	}

	public void setStatusPGMGPRS(Integer statusPGMGPRS) {
		this.statusPGMGPRS = statusPGMGPRS;
	}
	
	

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	/**
	 * Returns the keep-alive failure time in the localized date-time format, or an empty string
	 * when no failure was recorded.
	 */
	public String getFormatedKeepAliveFailure(){
		String fka = "";
		if (getKeepAliveFailure() != null) {
			fka = DateUtils.dateToString(getKeepAliveFailure(), I18NUtils.getString(I18N_A_M.DATE_TIME_FORMAT));
		}
		return fka;
	}

	/**
	 * Same formatting as getFormatedKeepAliveFailure, applied to the last GPRS reception; it also
	 * gives an empty string when that date is null.
	 */
	public String getFormatedLastGPRSReception(){
		String lgr = "";
		if (getLastGPRSReception() != null) {
			lgr = DateUtils.dateToString(getLastGPRSReception(), I18NUtils.getString(I18N_A_M.DATE_TIME_FORMAT));
		}
		return lgr;
	}
	
	
	/**
	 * Maps 0 to the localized inactive text and 1 to the active text. Any other value gives an
	 * empty string, and a null status throws when the switch unboxes it.
	 */
	public String getStatusConexaoGPRSDescription(){
		switch(getStatusConexaoGPRS()){
			case 0:
				return I18NUtils.getString(I18N_A_M.INACTIVE_FEMALE);
			case 1:
				return I18NUtils.getString(I18N_A_M.ACTIVE_MALE);
		}
		return "";
	}

	public String getReceptorName() {
		return receptorName;
	}

	public void setReceptorName(String receptorName) {
		this.receptorName = receptorName;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}
	
	/**
	 * Reports the communication mean only while the raw status is positive; at 0 or below it
	 * returns null. It tests the raw status, not the sign-flipped display value, so a negative
	 * stored status also yields null.
	 */
	public String getMeioComunicacao() {
		return getStatusConexaoGPRS() > 0 ? getCommunicationMean() : null;
	}
	
	/**
	 * Same rule as getMeioComunicacao, applied to the signal level: null unless the raw status is
	 * above 0.
	 */
	public Integer getNivelSinal() {
		return getStatusConexaoGPRS() > 0 ? getSignLevel() : null;
	}
	
	/**
	 * Green only for a status of exactly 1; 0, negative or any other value gives red. A null
	 * status throws on unboxing.
	 */
	public ImageIcon getStatusIcon() {
		if(getStatusConexaoGPRS() == 1){
			return green;
		}
		return red;
	}
	
	public Date getDtRequestICCID() {
		return dtRequestICCID;
	}

	public void setDtRequestICCID(Date dtRequestICCID) {
		this.dtRequestICCID = dtRequestICCID;
	}
	
	public String getPowerSeriesAccessCode() {
		return powerSeriesAccessCode;
	}
	
	public void setPowerSeriesAccessCode(String powerSeriesAccessCode) {
		this.powerSeriesAccessCode = powerSeriesAccessCode;
	}
	
	public boolean getSelected(){
		return selected;
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}

	/**
	 * Equal when the ids match ignoring case and the companies are compatible. A null or zero
	 * company on either side matches any company; otherwise the two company ids must be equal.
	 * Example: id "ab12" with company 5 equals "AB12" with no company, but not "AB12" with company
	 * 6. The other panel's id must be non-null, because equalsIgnoreCase is called on it.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof Central) {
			Central c = (Central) obj;
			return (c.getId().equalsIgnoreCase(getId()) && 
					((c.getIdCompany() == null || getIdCompany() == null || c.getIdCompany().intValue() == 0 || getIdCompany() == 0  || c.getIdCompany().equals(getIdCompany()))));
		}

		return false;
	}

	/**
	 * Hashes only the id, folded through upper and then lower case with Locale.ROOT, so ids that
	 * differ only in case hash alike. The company is left out because equals lets different
	 * companies match.
	 */
	@Override
	public int hashCode() {

		int hash = 7;
		hash = 31 * hash + (null == this.id ? 0 : this.id.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
		return hash;
	}

	/**
	 * Reads a stored 0 as null, so callers see one "no company" value. The field itself still
	 * holds 0 if it was set that way.
	 */
	public Long getIdCompany() {
		if (idCompany != null && idCompany == 0L) {
			return null;
		}
		return idCompany;
	}

	public void setIdCompany(Long idCompany) {
		this.idCompany = idCompany;
	}

	/**
	 * The text form is just the id, and it is null when no id was set.
	 */
	@Override
	public String toString() {
		return id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public Long getIdCustomer() {
		return idCustomer;
	}

	public void setIdCustomer(Long idCustomer) {
		this.idCustomer = idCustomer;
	}

	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public short getKeepAliveFailurePeriod() {
		return this.keepAliveFailurePeriod;
	}

	public void setKeepAliveFailurePeriod(short keepAliveFailurePeriod) {
		this.keepAliveFailurePeriod = keepAliveFailurePeriod;
	}
	
	
	public String getRespostaCallbackProgramador() {
        return respostaCallbackProgramador;
    }
	
	public void setRespostaCallbackProgramador(String respostaCallbackProgramador) {
        this.respostaCallbackProgramador = respostaCallbackProgramador;
    }
	
	/**
	 * Translates the callback reply. Null or any unrecognised text gives the localized N/A. "OK"
	 * gives waiting for connection, "{CONNECTED}" or "{ACK}" gives connected, and "{REFUSED}" or
	 * "{NACK}" gives refused. Matching is exact and case-sensitive.
	 */
	public String getRespostaCallbackProgramadorTraduzida() {
        if (getRespostaCallbackProgramador() == null) {
            return I18NUtils.getString(I18N_N_Z.N_SLASH_A);
        } else if (getRespostaCallbackProgramador().equals("OK")) {
            return I18NUtils.getString(I18N_N_Z.WAITING_CONNECTION); // aguardando conexão
        } else if (getRespostaCallbackProgramador().equals("{CONNECTED}") || getRespostaCallbackProgramador().equals("{ACK}")) {
            return I18NUtils.getString(I18N_A_M.CONNECTED_SUCCESSFULLY);
        } else if (getRespostaCallbackProgramador().equals("{REFUSED}") || getRespostaCallbackProgramador().equals("{NACK}")) {
            return I18NUtils.getString(I18N_A_M.CONNECTION_REFUSED); // requisicao recusada
        } else {
            return I18NUtils.getString(I18N_N_Z.N_SLASH_A);
        }
    }

	public PPAModel getPpaModel() {
		return ppaModel;
	}

	public void setPpaModel(PPAModel ppaModel) {
		this.ppaModel = ppaModel;
	}
	
	/**
	 * Resolves the model through PPAModel.getModelFromId and stores whatever that call returns.
	 */
	public void setPpaModelFromId(int id) {
		PPAModel ppaModel = PPAModel.getModelFromId(id);
		setPpaModel(ppaModel);
	}

	public String getIntelbrasModel() {
		return intelbrasModel;
	}

	public void setIntelbrasModel(String intelbrasModel) {
		this.intelbrasModel = intelbrasModel;
	}

	public Integer getSignLevel() {
		return signLevel;
	}

	public void setSignLevel(Integer signLevel) {
		this.signLevel = signLevel;
	}

	public String getCommunicationMean() {
		return communicationMean;
	}

	public void setCommunicationMean(String communicationMean) {
		this.communicationMean = communicationMean;
	}

	public String getSenhaComandoIntelbras() {
		return senhaComandoIntelbras;
	}

	public void setSenhaComandoIntelbras(String senhaComandoIntelbras) {
		this.senhaComandoIntelbras = senhaComandoIntelbras;
	}
	
	/**
	 * Appends the PPA model in parentheses only for PPA receptors that have a model set; for
	 * example, name "R1" with a model whose toString is "M" gives "R1 (M)". Other receptor types
	 * return the name unchanged.
	 */
	public String getReceptorNameWithModel() {
		String v = getReceptorName();
		if (getPpaModel() != null && getReceptorType() == ReceptorType.PPA) {
			v = v + " (" + getPpaModel().toString() + ")";
		}
		return v;
	}

	public String getSimCard() {
		return simCard;
	}

	public void setSimCard(String simCard) {
		this.simCard = simCard;
	}

	public boolean isPegasusAtivo() {
		return pegasusAtivo;
	}

	public void setPegasusAtivo(boolean pegasusAtivo) {
		this.pegasusAtivo = pegasusAtivo;
	}

	public Integer getPegasusSinalMinimo() {
		return pegasusSinalMinimo;
	}

	public void setPegasusSinalMinimo(Integer pegasusSinalMinimo) {
		this.pegasusSinalMinimo = pegasusSinalMinimo;
	}

	public Integer getPegasusTimeoutGprs() {
		return pegasusTimeoutGprs;
	}

	public void setPegasusTimeoutGprs(Integer pegasusTimeoutGprs) {
		this.pegasusTimeoutGprs = pegasusTimeoutGprs;
	}

	/**
	 * Stricter form of equals that also requires the partitions to match ignoring case; a null
	 * partition on the other panel never matches. Company compatibility follows the same lenient
	 * rule as equals.
	 */
	public boolean equalsWithPartition(Central o) {
		if (o instanceof Central) {
			Central c = (Central) o;
			return (c.getId().equalsIgnoreCase(getId()) && 
					((c.getPartition() != null) && c.getPartition().equalsIgnoreCase(getPartition())) && 
					((c.getIdCompany() == null || getIdCompany() == null || c.getIdCompany() == 0L || getIdCompany() == 0L  || c.getIdCompany().equals(getIdCompany()))));
		}

		return false;
	}

	public boolean isControlarParticao() {
		return controlarParticao;
	}

	public void setControlarParticao(boolean controlarParticao) {
		this.controlarParticao = controlarParticao;
	}

	public boolean isAmtMobileEnabled() {
		return AmtMobileEnabled;
	}

	public void setAmtMobileEnabled(boolean amtMobileEnabled) {
		AmtMobileEnabled = amtMobileEnabled;
	}

	public boolean isKeepAliveEnabled() {
		return keepAliveEnabled;
	}

	public void setKeepAliveEnabled(boolean keepAliveEnabled) {
		this.keepAliveEnabled = keepAliveEnabled;
	}

	public String getGprsPassword() {
		return gprsPassword;
	}
	
	public void setGprsPassword(String gprsPassword) {
		this.gprsPassword = gprsPassword;
	}

	public Long getPainelAssociadoId() {
		return painelAssociadoId;
	}

	public void setPainelAssociadoId(Long painelAssociadoId) {
		this.painelAssociadoId = painelAssociadoId;
	}

	public boolean isMonitoramentoHabilitado() {
		return monitoramentoHabilitado;
	}

	public void setMonitoramentoHabilitado(boolean monitoramentoHabilitado) {
		this.monitoramentoHabilitado = monitoramentoHabilitado;
	}
	
	/**
	 * Joins fantasia and razaoSocial as "fantasia(razaoSocial)" with no space, for example
	 * "Acme(Acme Ltda)". A null part is written as the text "null".
	 */
	public String getFantasiaRazaoSocial(){
	    return this.fantasia + "(" + this.razaoSocial + ")";
	}
	

   public String getOperadoraCelular() {
      return operadoraCelular;
   }

   public void setOperadoraCelular(String operadoraCelular) {
      this.operadoraCelular = operadoraCelular;
   }

   public String getReceptorGprsInstanceId() {
     return receptorGprsInstanceId;
   }

   public void setReceptorGprsInstanceId(String receptorGprsInstanceId) {
     this.receptorGprsInstanceId = receptorGprsInstanceId;
   }

   public String getHostName() {
     return hostName;
   }

   public void setHostName(String hostName) {
     this.hostName = hostName;
   }

   public String getMac() {
     return mac;
   }

   public void setMac(String mac) {
     this.mac = mac;
   }

   public String getNumeroSerialPainel() {
     return numeroSerialPainel;
   }

   public void setNumeroSerialPainel(String numeroSerialPainel) {
     this.numeroSerialPainel = numeroSerialPainel;
   }

   public boolean isArmada() {
      return armada;
   }

   public void setArmada(boolean armada) {
      this.armada = armada;
   }

}
