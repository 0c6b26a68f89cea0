/*
 * Records one GPRS command waiting in a buffer for a given panel and receptor, along with its
 * company, customer, retry count, last try time and optional raw file bytes. The entry holds a
 * GPRSCommand and forwards file lookups to it, while fileContent is kept separately.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import java.io.File;
import java.util.Date;

public class CommandBufferEntry {

	private Long id;
	private GPRSCommand command;
	private String idCentral;
	/**
	 * Null until set; neither constructor fills it.
	 */
	private Integer triesNumber;
	private Date dtLastTry;
	private Integer idReceptor;
	private Long idCompany;
	private Long idCustomer;
	private byte[] fileContent;
	
	
	public Long getIdCustomer() {
		return idCustomer;
	}

	public void setIdCustomer(Long idCustomer) {
		this.idCustomer = idCustomer;
	}


	public Long getIdCompany() {
		return idCompany;
	}


	public void setIdCompany(Long idCompany) {
		this.idCompany = idCompany;
	}


	/**
	 * Starts with an empty GPRSCommand so that getFile can be called without a null check on
	 * command.
	 */
	public CommandBufferEntry() {
		setCommand(new GPRSCommand());
	}


	/**
	 * Leaves id, triesNumber, dtLastTry and fileContent null. The command is stored as given, and
	 * if it is null, getFile throws.
	 */
	public CommandBufferEntry(GPRSCommand command, String idCentral, Integer idReceptor, Long idCompany, Long idCustomer) {
		this.command = command;
		this.idCentral = idCentral;
		this.idReceptor = idReceptor;
		this.idCompany = idCompany;
		this.idCustomer = idCustomer;
	}


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public GPRSCommand getCommand() {
		return command;
	}

	public void setCommand(GPRSCommand command) {
		this.command = command;
	}

	public String getIdCentral() {
		return idCentral;
	}

	public void setIdCentral(String idCentral) {
		this.idCentral = idCentral;
	}

	public Integer getTriesNumber() {
		return triesNumber;
	}

	public void setTriesNumber(Integer triesNumber) {
		this.triesNumber = triesNumber;
	}

	public Date getDtLastTry() {
		return dtLastTry;
	}

	public void setDtLastTry(Date dtLastTry) {
		this.dtLastTry = dtLastTry;
	}

	public Integer getIdReceptor() {
		return idReceptor;
	}

	public void setIdReceptor(Integer idReceptor) {
		this.idReceptor = idReceptor;
	}

	/**
	 * Delegates to the held command, so it returns the command's file and not the bytes in
	 * fileContent.
	 */
	public File getFile() {
		return getCommand().getFile();
	}


	public byte[] getFileContent() {
		return fileContent;
	}


	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}
}
