/*
 * Holds a flat, mutable set of configuration values, with one getter and one setter per field and
 * no other behaviour. Every setter stores its argument unchanged and every getter returns the
 * stored field, so nothing here validates, trims or converts a value. No constructor assigns
 * anything, so until their setters run the boolean fields read false and the Integer, Long and
 * String fields read null.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

public class Settings {

	/**
	 * This and the other primitive boolean switches below start as false, so a freshly built
	 * instance reports each option as off until a setter turns it on.
	 */
	private boolean notificateKeepAliveFailures;
	private String notificationRecipientEmail;
	private boolean processEventsEnabled;
	private boolean eventNotificationEnabled;
	private boolean operationalFailureEnabled;
	/**
	 * Boxed Integer, so it may be null: unboxing it, as in int t =
	 * getTimeLimitOperationalFailure(), throws NullPointerException when the value was never set.
	 */
	private Integer timeLimitOperationalFailure;

	/**
	 * The three recipient fields are independent of each other: nothing here requires the first to
	 * be filled before the second or third, or rejects blank or repeated addresses.
	 */
	private String firstEmailOperationalFailure;
	private String secondEmailOperationalFailure;
	private String thirdEmailOperationalFailure;

	/**
	 * Also a nullable Integer, so check it for null before doing arithmetic with it or comparing
	 * it against an int, since auto-unboxing null throws.
	 */
	private Integer eventsInBufferAlarmLimit;

	/**
	 * Kept as plain Strings with no encoding or checks, so whatever the setter receives is
	 * returned as is.
	 */
	private String smsLogin;
	private String smsPassword;

	/**
	 * This switch is independent of emailBufferNotification: setting it true does not require that
	 * field to be filled, and no setter checks the pairing.
	 */
	private boolean notificateBufferOverflow;

	private String emailBufferNotification;

	private boolean executeVerifications;

	/**
	 * Both error-report values are plain Strings, so any format checks on them must happen in the
	 * code that reads them.
	 */
	private String idCentralErrorReport;
	private String partitionErrorReport;
	/**
	 * Six independent switches, each false by default, and inside this class none of them depends
	 * on operationalFailureEnabled.
	 */
	private boolean operationalFailureNotifyAlarm;
	private boolean operationalFailureNotifyArm;
	private boolean operationalFailureNotifyUnarm;
	private boolean operationalFailureNotifyAutomaticTest;
	private boolean operationalFailureNotifyWithoutControl;
	private boolean operationalFailureNotifyPatrol;

	/**
	 * Boxed Long, nullable like the Integer fields: it reads null until set, or after being set to
	 * null.
	 */
	private Long cdEmpresa;

	private boolean excludeUsedCompanies;

	private boolean restartSerialPortOnKeepAliveFailure;

	public String getEmailBufferNotification() {
		return emailBufferNotification;
	}

	public void setEmailBufferNotification(String emailBufferNotification) {
		this.emailBufferNotification = emailBufferNotification;
	}

	public boolean isEventNotificationEnabled() {
		return eventNotificationEnabled;
	}

	public void setEventNotificationEnabled(boolean eventNotificationEnabled) {
		this.eventNotificationEnabled = eventNotificationEnabled;
	}

	public String getSmsLogin() {
		return smsLogin;
	}

	public void setSmsLogin(String smsLogin) {
		this.smsLogin = smsLogin;
	}

	public String getSmsPassword() {
		return smsPassword;
	}

	public void setSmsPassword(String smsPassword) {
		this.smsPassword = smsPassword;
	}

	public Integer getEventsInBufferAlarmLimit() {
		return eventsInBufferAlarmLimit;
	}

	public void setEventsInBufferAlarmLimit(Integer eventsInBufferAlarmLimit) {
		this.eventsInBufferAlarmLimit = eventsInBufferAlarmLimit;
	}

	/**
	 * Returns the boxed value, which may be null, so callers that need an int must handle that
	 * case first.
	 */
	public Integer getTimeLimitOperationalFailure() {
		return timeLimitOperationalFailure;
	}

	public void setTimeLimitOperationalFailure(Integer timeLimitOperationalFailure) {
		this.timeLimitOperationalFailure = timeLimitOperationalFailure;
	}

	public String getFirstEmailOperationalFailure() {
		return firstEmailOperationalFailure;
	}

	public void setFirstEmailOperationalFailure(String firstEmailOperationalFailure) {
		this.firstEmailOperationalFailure = firstEmailOperationalFailure;
	}

	public String getSecondEmailOperationalFailure() {
		return secondEmailOperationalFailure;
	}

	public void setSecondEmailOperationalFailure(String secondEmailOperationalFailure) {
		this.secondEmailOperationalFailure = secondEmailOperationalFailure;
	}

	public String getThirdEmailOperationalFailure() {
		return thirdEmailOperationalFailure;
	}

	public void setThirdEmailOperationalFailure(String thirdEmailOperationalFailure) {
		this.thirdEmailOperationalFailure = thirdEmailOperationalFailure;
	}

	public boolean isNotificateKeepAliveFailures() {
		return notificateKeepAliveFailures;
	}

	public void setNotificateKeepAliveFailures(boolean notificateKeepAliveFailures) {
		this.notificateKeepAliveFailures = notificateKeepAliveFailures;
	}

	public String getNotificationRecipientEmail() {
		return notificationRecipientEmail;
	}

	/**
	 * The parameter name differs from the field, but the value lands in notificationRecipientEmail
	 * and is read back by getNotificationRecipientEmail.
	 */
	public void setNotificationRecipientEmail(String notificationEmail) {
		this.notificationRecipientEmail = notificationEmail;
	}

	public boolean isProcessEventsEnabled() {
		return processEventsEnabled;
	}

	public void setProcessEventsEnabled(boolean processEventsEnabled) {
		this.processEventsEnabled = processEventsEnabled;
	}

	public boolean isOperationalFailureEnabled() {
		return operationalFailureEnabled;
	}

	public void setOperationalFailureEnabled(boolean operationalFailureEnabled) {
		this.operationalFailureEnabled = operationalFailureEnabled;
	}

	public boolean isNotificateBufferOverflow() {
		return notificateBufferOverflow;
	}

	public void setNotificateBufferOverflow(boolean notificateBufferOverflow) {
		this.notificateBufferOverflow = notificateBufferOverflow;
	}

	public boolean isExecuteVerifications() {
		return executeVerifications;
	}

	public void setExecuteVerifications(boolean executeVerifications) {
		this.executeVerifications = executeVerifications;
	}

	public String getIdCentralErrorReport() {
		return idCentralErrorReport;
	}

	public void setIdCentralErrorReport(String idCentralErrorReport) {
		this.idCentralErrorReport = idCentralErrorReport;
	}

	public String getPartitionErrorReport() {
		return partitionErrorReport;
	}

	public void setPartitionErrorReport(String partitionErrorReport) {
		this.partitionErrorReport = partitionErrorReport;
	}

	public boolean isOperationalFailureNotifyAlarm() {
		return operationalFailureNotifyAlarm;
	}

	public void setOperationalFailureNotifyAlarm(boolean operationalFailureNotifyAlarm) {
		this.operationalFailureNotifyAlarm = operationalFailureNotifyAlarm;
	}

	public boolean isOperationalFailureNotifyArm() {
		return operationalFailureNotifyArm;
	}

	public void setOperationalFailureNotifyArm(boolean operationalFailureNotifyArm) {
		this.operationalFailureNotifyArm = operationalFailureNotifyArm;
	}

	public boolean isOperationalFailureNotifyUnarm() {
		return operationalFailureNotifyUnarm;
	}

	public void setOperationalFailureNotifyUnarm(boolean operationalFailureNotifyUnarm) {
		this.operationalFailureNotifyUnarm = operationalFailureNotifyUnarm;
	}

	public boolean isOperationalFailureNotifyAutomaticTest() {
		return operationalFailureNotifyAutomaticTest;
	}

	public void setOperationalFailureNotifyAutomaticTest(boolean operationalFailureNotifyAutomaticTest) {
		this.operationalFailureNotifyAutomaticTest = operationalFailureNotifyAutomaticTest;
	}

	public boolean isOperationalFailureNotifyWithoutControl() {
		return operationalFailureNotifyWithoutControl;
	}

	public void setOperationalFailureNotifyWithoutControl(boolean operationalFailureNotifyWithoutControl) {
		this.operationalFailureNotifyWithoutControl = operationalFailureNotifyWithoutControl;
	}

	public boolean isOperationalFailureNotifyPatrol() {
		return operationalFailureNotifyPatrol;
	}

	public void setOperationalFailureNotifyPatrol(boolean operationalFailureNotifyPatrol) {
		this.operationalFailureNotifyPatrol = operationalFailureNotifyPatrol;
	}

	public Long getCdEmpresa() {
		return cdEmpresa;
	}

	public void setCdEmpresa(Long cdEmpresa) {
		this.cdEmpresa = cdEmpresa;
	}

	public boolean isExcludeUsedCompanies() {
		return excludeUsedCompanies;
	}

	public void setExcludeUsedCompanies(boolean excludeUsedCompanies) {
		this.excludeUsedCompanies = excludeUsedCompanies;
	}

	/**
	 * Like the other switches, it is off until set to true, and this class takes no action when it
	 * changes: reading it and reacting to it is left to the caller.
	 */
	public boolean isRestartSerialPortOnKeepAliveFailure() {
		return restartSerialPortOnKeepAliveFailure;
	}

	public void setRestartSerialPortOnKeepAliveFailure(boolean restartSerialPortOnKeepAliveFailure) {
		this.restartSerialPortOnKeepAliveFailure = restartSerialPortOnKeepAliveFailure;
	}

}
