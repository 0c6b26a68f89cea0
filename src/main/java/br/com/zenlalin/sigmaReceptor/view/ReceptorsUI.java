/*
 * Builds and runs the main window of a GPRS receiver application, in one of two modes chosen by
 * the station flag: full mode with six tabs, or station mode with three tabs. A static initializer
 * sets up Log4j, and the constructor then runs a fixed startup sequence: load properties, check
 * the database version, tune logging, record this machine as a receiver instance, build the Swing
 * components and panels, fill the tab pane, and apply branding. The instance record, the update
 * transfer object and the user are held in static fields so other classes can reach them through
 * static getters. Station mode shows fewer tabs, keeps file logging off, stores no instance
 * record, and disposes the frame instead of exiting the JVM on failure or close.
 */
package br.com.zenlalin.sigmaReceptor.view;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigma9.lib.branding.BrandingLoader;
import br.com.zenlalin.sigmaConfig.business.SuiteVersion;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.IGPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.IReceptorDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.IReceptorGPRSInstanceDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.ReceptorDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.ReceptorGPRSInstanceDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.SigmaSettingsDelegate;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.UsuarioGprs;
import br.com.zenlalin.sigmaReceptor.swing.worker.AutenticationFailureCommandsSwingWorker;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;
import br.com.zenlalin.sigmaReceptor.util.TranslateError;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.view.panel.AutenticationFailurePanel;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.MessagesPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.ReceptorsPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.SettingsPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.StatusPanel;
import br.com.zenlalin.util.I18NUtils;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class ReceptorsUI extends JFrame {

	/**
	 * Placeholder serial version; the frame is never shown to be serialized here.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set by initReceptorGPRSInstance during startup and shared statically; finalizeApplication
	 * later flips its status to false and persists it.
	 */
	private static ReceptorGPRSInstance receptorGPRSInstance;

	/**
	 * Assigned only after the static initializer's try block, so it is set even when log setup
	 * throws.
	 */
	private static final Logger LOGGER;

	/**
	 * Created from this frame in initializeSigmaReceptorGprs and passed to the receptor and
	 * authentication-failure panels; getTo exposes it statically.
	 */
	private static TOUpdateInterface to;

	/**
	 * Static, so a user set by one constructor call is still present for any later instance; when
	 * it is still null at the end of startup, a default receiver user is built.
	 */
	private static UsuarioGprs usuarioGprs;

	private IReceptorDelegate receptorDelegate;
	private IGPRSDelegate gprsDelegate;
	private IReceptorGPRSInstanceDelegate receptorGPRSInstanceDelegate;

	/**
	 * True for station mode, which uses a reduced tab set, no instance persistence, and
	 * dispose-instead-of-exit on failure.
	 */
	private boolean station;

	/**
	 * The messages, receptors and settings panels stay null in station mode, so code that touches
	 * them must check station first.
	 */
	private MessagesPanel messagesPanel;
	private StatusPanel statusPanel;
	private ConnectionPanel connectionPanel;
	private AutenticationFailurePanel autenticationFailurePanel;
	private ReceptorsPanel receptorsPanel;
	private SettingsPanel settingsPanel;
	/**
	 * Created in handleAuthenticationFailureWarningLabel but never started in this class; it is
	 * handed out through getBlinkTimer.
	 */
	private Timer blinkTimer;
	/**
	 * Path without extension, for example ./log/ + brandingPrefix + ReceptorGPRS_host1;
	 * getLogFileName adds .log.
	 */
	private static String logFileName;

	static {
		try {
			// Built from the branding prefix and the local hostname, so each machine writes its
			// own log file.
			logFileName = "./log/" + new BrandingLoader().getLogFileName() + "ReceptorGPRS_" + InetAddress.getLocalHost().getHostName();
			// Published as the system property fileName before the first logger is obtained at the
			// end of this block.
			System.setProperty("fileName", logFileName);
			// Asks Log4j to use its asynchronous logger context selector for the whole process.
			System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");

			// The console appender is removed from the root logger unless the
			// enableConsoleLogAppender property is set to any value.
			if (System.getProperty("enableConsoleLogAppender") == null) {
				LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
				Configuration config = ctx.getConfiguration();
				config.getRootLogger().removeAppender("Console");
			}
		} catch (Exception e) {

		}

		// Runs outside the try block, so any failure above, such as an unresolvable hostname,
		// leaves logging on its defaults but never leaves LOGGER unset.
		LOGGER = LogManager.getLogger();
	}

	/**
	 * Full or station mode, keeping whatever user the static field already holds.
	 */
	public ReceptorsUI(boolean station) {
		initializeSigmaReceptorGprs(station);
	}

	/**
	 * Stores the user before startup so that the panels and the instance record receive it instead
	 * of the default user.
	 */
	public ReceptorsUI(boolean station, UsuarioGprs usuarioGprs) {
		ReceptorsUI.usuarioGprs = usuarioGprs;
		initializeSigmaReceptorGprs(station);
	}

	/**
	 * The order matters: properties must be loaded before the version check and the log level, the
	 * transfer object before the panels that take it, initComponents before anything that touches
	 * its widgets, and configureInstanceStatus before the user is attached to the instance record
	 * at the end.
	 */
	private void initializeSigmaReceptorGprs(boolean station) throws HeadlessException {
		try {
			this.station = station;
			// Puts the key into the Log4j thread context of the calling thread, normally the event
			// dispatch thread, so its log lines carry this identifier.
			ThreadContext.put("panel_identifier", "GPRS Receptor");

			SystemPropertiesUtils.loadSystemProperties();

			// If the module and database versions differ, this shows an error and exits the JVM,
			// even in station mode.
			checkDatabaseCompatibility();

			setLogLevelFromProperties();

			// Must follow setLogLevelFromProperties because both edit the same root LoggerConfig.
			removeLoggerIfStation();

			new SigmaSettingsDelegate().updateVersion();

			LOGGER.info("Inicializando Receptor GPRS versão " + SuiteVersion.getSuiteVersion() + " ...");

			// Must exist before initializePanels, which passes it to ReceptorsPanel and
			// AutenticationFailurePanel.
			to = TOUpdateInterface.createInstance(this);

			receptorDelegate = new ReceptorDelegate();
			gprsDelegate = new GPRSDelegate();
			receptorGPRSInstanceDelegate = new ReceptorGPRSInstanceDelegate();

			// Starts a background SwingWorker whose result is not awaited here, so startup
			// continues at once.
			new AutenticationFailureCommandsSwingWorker().execute();

			// Failures in this step are only logged, so startup goes on even if the instance
			// record could not be built or saved.
			configureInstanceStatus();

			// Creates every widget field; the warning label, the tab pane and the dialogs are null
			// before this call.
			initComponents();

			handleAuthenticationFailureWarningLabel();

			// Requires jTabbedPane1 from initComponents, since each panel names it as its
			// accessible parent.
			initializePanels();

			configureTabbedPane();

			// Runs after pack() inside initComponents, so the frame already has its real size when
			// the offset is computed.
			centralizeFrameInWindow(this);
				
			
			// CARREGA LOGOS
			jlVersion.setText(SuiteVersion.getSuiteVersion());
			// Centers both dialogs on the frame; the version label set just above replaces the
			// placeholder text from initComponents.
			jdSobre.setLocationRelativeTo(this);
			jdReiniciandoReceptora.setLocationRelativeTo(this);

			// The branding logo, site and email overwrite the icon and the fixed texts that
			// initComponents put into these labels.
			final BrandingLoader brandingLoader = new BrandingLoader();
			setIconImage(brandingLoader.getIcon());
			jLabel1.setIcon(brandingLoader.getLogo());
			jLabel3.setText(brandingLoader.getSite());
			jLabel4.setText(brandingLoader.getEmail());

			// With no user given, a default user is built from translated strings and given the
			// GPRS application permissions.
			if (usuarioGprs == null) {
				usuarioGprs = new UsuarioGprs();
				usuarioGprs.setLoginUsuario(I18NUtils.getString(I18N_N_Z.SIGMA_GPRS_RECEIVER_USER));
				usuarioGprs.setNomeColaborador(I18NUtils.getString(I18N_N_Z.SIGMA_GPRS_RECEIVER));
				usuarioGprs.setGprsApplicationPermissions();
			}

			// Assumes configureInstanceStatus created the instance; if it failed, this call throws
			// and falls into the generic handler below.
			receptorGPRSInstance.setUsuarioGprs(usuarioGprs);
		} catch (SQLException ex) {
			// SQL errors get a more specific message; everything else takes the generic branch
			// below.
			handleDatabaseErrors(ex);
		} catch (Exception ex) {
			// The dialog is shown before logging; in full mode the process then shuts Log4j down
			// and exits with status 1, while station mode only disposes this frame.
			JOptionPane.showMessageDialog(this, I18NUtils.getString(I18N_N_Z.UNABLE_INITIALIZE_APPLICATION));
			LOGGER.error("REUIN03: " + LogUtils.getExceptionMessage(ex));
			if (station) {
				this.dispose();
			} else {
				LogManager.shutdown();
				System.exit(1);
			}
		}
	}

	/**
	 * In station mode the file appender named rollingFile is removed from the root logger, so that
	 * mode writes no rolling log file.
	 */
	private void removeLoggerIfStation() {
		if (station) {
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			Configuration config = ctx.getConfiguration();
			config.getRootLogger().removeAppender("rollingFile");
		}
	}

	/**
	 * Blocks on a modal error dialog and then terminates the JVM with status 1; it returns
	 * normally only when the versions are compatible.
	 */
	private void checkDatabaseCompatibility() throws Exception {
		// The message receives two arguments, the suite version and the database version, in that
		// order.
		if (!SuiteVersion.isModuleVersionCompatibleWithDatabaseVersion()) {
			JOptionPane.showMessageDialog(null,
					I18NUtils.getString(I18N_N_Z.SIGMA_VERSION_DIFFERENT_DATABASE_VERSION, new Object[] { SuiteVersion.getSuiteVersion(), SuiteVersion.getDatabaseVersion() }),
					I18NUtils.getString(I18N_A_M.ERROR), JOptionPane.ERROR_MESSAGE);
			// Log4j is shut down before System.exit so that buffered asynchronous log events are
			// flushed.
			LogManager.shutdown();
			System.exit(1);
		}
	}

	/**
	 * Changes the root logger level at runtime from the loaded system properties.
	 */
	private void setLogLevelFromProperties() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		LoggerConfig loggerConfig = config.getLoggerConfig(LogManager.ROOT_LOGGER_NAME);
		// getLogLevel receives the currently configured root level, and its result becomes the new
		// root level.
		loggerConfig.setLevel(SystemPropertiesUtils.getLogLevel(loggerConfig.getLevel()));
		// Without updateLoggers, existing loggers would keep the old level even though the
		// LoggerConfig has changed.
		ctx.updateLoggers();
	}

	/**
	 * Hides the warning label and prepares a timer that, once started, makes it blink.
	 */
	private void handleAuthenticationFailureWarningLabel() {
		jlAvisoGPRS.setVisible(false);
		// Fires every 750 ms, so one visible-plus-blank cycle takes 1.5 s.
		blinkTimer = new Timer(750, new ActionListener() {
			private boolean blink;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The first tick sees blink as false and shows the text, the second clears it, and
				// so on.
				if (blink) {
					jlAvisoGPRS.setText(null);
				} else {
					jlAvisoGPRS.setText(I18NUtils.getString(I18N_A_M.ATTENTION_AUTHENTICATION_FAILURE_DETECTED));
				}

				// The flag lives in the anonymous listener, so each timer keeps its own blink
				// phase.
				blink = !blink;
			}
		});
	}

	/**
	 * Builds panels according to mode; the connection, status and authentication-failure panels
	 * are always created, the others only in full mode.
	 */
	private void initializePanels() throws Exception {
		if (!station) {
			messagesPanel = new MessagesPanel(this);
			messagesPanel.getAccessibleContext().setAccessibleParent(jTabbedPane1);

			// In full mode the receptors are initialized from the panel's receptor collection and
			// the transfer object right after the panel exists.
			receptorsPanel = new ReceptorsPanel(to);
			receptorDelegate.initializeReceptors(receptorsPanel.getReceptors(), to);
		}

		statusPanel = new StatusPanel();
		statusPanel.getAccessibleContext().setAccessibleParent(jTabbedPane1);

		connectionPanel = new ConnectionPanel(station, usuarioGprs);
		connectionPanel.getAccessibleContext().setAccessibleParent(jTabbedPane1);

		autenticationFailurePanel = new AutenticationFailurePanel(station, to, usuarioGprs);
		autenticationFailurePanel.getAccessibleContext().setAccessibleParent(jTabbedPane1);

		// Settings exist only in full mode, which matches the sixth tab added in
		// configureTabbedPane.
		if (!station) {
			settingsPanel = new SettingsPanel();
			settingsPanel.getAccessibleContext().setAccessibleParent(jTabbedPane1);
		}
	}

	/**
	 * Both branches show a message, log with a distinct code, and then either dispose the frame in
	 * station mode or shut down logging and exit with status 1.
	 */
	private void handleDatabaseErrors(SQLException ex) throws HeadlessException {
		// A message that contains DBPOOL01 is treated as a missing settings file; a null message
		// falls through to the general database-error branch.
		if (ex.getMessage() != null && ex.getMessage().indexOf("DBPOOL01") > -1) {
			JOptionPane.showMessageDialog(this, I18NUtils.getString(I18N_N_Z.UNABLE_FIND_SETTING_FILE_SYSGM));
			LOGGER.error("REUIN01: " + LogUtils.getExceptionMessage(ex));
			if (station) {
				this.dispose();
			} else {
				LogManager.shutdown();
				System.exit(1);
			}
		} else {
			// Appends the translated SQL message on a new line after the generic database-error
			// text.
			JOptionPane.showMessageDialog(this, I18NUtils.getString(I18N_A_M.COULD_NOT_INITIALIZE_APPLICATION_DATABASE_ERROR) + "\n" + TranslateError.translateError(ex.getMessage()));
			LOGGER.error("REUIN02: " + LogUtils.getExceptionMessage(ex));
			if (station) {
				this.dispose();
			} else {
				LogManager.shutdown();
				System.exit(1);
			}
		}
	}

	/**
	 * Tab titles are set by index, so the add order here fixes the indices that
	 * jTabbedPane1MouseReleased switches on; a change in one place needs the same change in the
	 * other.
	 */
	private void configureTabbedPane() {
		// Station layout: 0 connections, 1 authentication-failure history, 2 status.
		if (station) {
			jTabbedPane1.add(connectionPanel);
			jTabbedPane1.add(autenticationFailurePanel);
			jTabbedPane1.add(statusPanel);

			jTabbedPane1.setTitleAt(0, I18NUtils.getString(I18N_A_M.CONNECTIONS));
			jTabbedPane1.setTitleAt(1, I18NUtils.getString(I18N_A_M.AUTHENTICATION_FAILURE_HISTORY));
			jTabbedPane1.setTitleAt(2, I18NUtils.getString(I18N_N_Z.STATUS));
		} else {
			// Full layout: 0 messages, 1 connections, 2 authentication failures, 3 status, 4
			// receivers, 5 settings.
			jTabbedPane1.add(messagesPanel);
			jTabbedPane1.add(connectionPanel);
			jTabbedPane1.add(autenticationFailurePanel);
			jTabbedPane1.add(statusPanel);
			jTabbedPane1.add(receptorsPanel);
			jTabbedPane1.add(settingsPanel);

			jTabbedPane1.setTitleAt(0, I18NUtils.getString(I18N_A_M.MESSAGES));
			jTabbedPane1.setTitleAt(1, I18NUtils.getString(I18N_A_M.CONNECTIONS));
			jTabbedPane1.setTitleAt(2, I18NUtils.getString(I18N_A_M.AUTHENTICATION_FAILURE_HISTORY));
			jTabbedPane1.setTitleAt(3, I18NUtils.getString(I18N_N_Z.STATUS));
			jTabbedPane1.setTitleAt(4, I18NUtils.getString(I18N_N_Z.RECEIVER_FEMALE_PLURAL));
			jTabbedPane1.setTitleAt(5, I18NUtils.getString(I18N_N_Z.SETTINGS));
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		// Builds the about dialog, the restart-notice dialog, the tab pane, the warning label and
		// the menu, all owned by this frame.
		jdSobre = new javax.swing.JDialog(this);
		jLabel1 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		jLabel7 = new javax.swing.JLabel();
		jlVersion = new javax.swing.JLabel();
		jLabel8 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jButton1 = new javax.swing.JButton();
		// The restart dialog is only shown through showDialogReiniciando and hidden by its close
		// button.
		jdReiniciandoReceptora = new javax.swing.JDialog(this);
		jPanel1 = new javax.swing.JPanel();
		jbFecharDialogReiniciando = new javax.swing.JButton();
		jLabel5 = new javax.swing.JLabel();
		jLabel10 = new javax.swing.JLabel();
		jLabel9 = new javax.swing.JLabel();
		jTabbedPane1 = new JTabbedPane();
		jlAvisoGPRS = new javax.swing.JLabel();
		jMenuBar1 = new javax.swing.JMenuBar();
		jMenu1 = new javax.swing.JMenu();
		jMenuItem1 = new javax.swing.JMenuItem();

		jdSobre.setTitle(I18NUtils.getString(I18N_A_M.ABOUT_SIGMA_SECURITY_SUITE));
		jdSobre.setMinimumSize(new java.awt.Dimension(390, 220));

		jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		// This packaged image is a default that the branding logo replaces after initComponents
		// returns.
		jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/zenlalin/sigmaReceptor/view/SigmaSS.png"))); // NOI18N

		jLabel3.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		// Placeholder contact texts on this and the email label are overwritten with branding
		// values during startup.
		jLabel3.setText("<html><b>Site:</b> www.vendor.example</html>");

		jLabel6.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		jLabel6.setText(I18NUtils.getString(I18N_A_M.DESIGNED_BY));

		jLabel7.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/zenlalin/sigmaReceptor/view/zenlalin_mini.png"))); // NOI18N

		jlVersion.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		jlVersion.setText(I18NUtils.getString(I18N_N_Z.VERSION));

		jLabel8.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		jLabel8.setText(I18NUtils.getString(I18N_A_M.MODULE_GPRS_HTML));

		jLabel4.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		jLabel4.setText("<html><b>Email:</b> contact@vendor.example</html>");

		jLabel2.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
		jLabel2.setText(I18NUtils.getString(I18N_N_Z.VERSION_COLON));

		jButton1.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		jButton1.setText(I18NUtils.getString(I18N_A_M.CLOSE));
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout jdSobreLayout = new javax.swing.GroupLayout(jdSobre.getContentPane());
		jdSobre.getContentPane().setLayout(jdSobreLayout);
		jdSobreLayout
				.setHorizontalGroup(jdSobreLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jdSobreLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jdSobreLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(jdSobreLayout
												.createSequentialGroup()
												.addComponent(jLabel1)
												.addGap(10, 10, 10)
												.addGroup(
														jdSobreLayout
																.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																.addGroup(
																		jdSobreLayout
																				.createSequentialGroup()
																				.addComponent(jLabel2)
																				.addPreferredGap(
																						javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																				.addComponent(jlVersion))
																.addComponent(jLabel3,
																		javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)
																.addComponent(jLabel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)
																.addComponent(jLabel8,
																		javax.swing.GroupLayout.PREFERRED_SIZE, 169,
																		javax.swing.GroupLayout.PREFERRED_SIZE)))
										.addGroup(jdSobreLayout.createSequentialGroup()
												.addComponent(jLabel6)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(jLabel7)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 131, Short.MAX_VALUE).addComponent(jButton1)))
								.addContainerGap()));
		jdSobreLayout.setVerticalGroup(jdSobreLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				jdSobreLayout
						.createSequentialGroup()
						.addGroup(
								jdSobreLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(
												jdSobreLayout
														.createSequentialGroup()
														.addGap(19, 19, 19)
														.addComponent(jLabel8, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addGap(4, 4, 4)
														.addGroup(
																jdSobreLayout
																		.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jlVersion)
																		.addComponent(jLabel2))
														.addGap(18, 18, 18)
														.addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGroup(jdSobreLayout.createSequentialGroup().addContainerGap().addComponent(jLabel1)))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 82, Short.MAX_VALUE)
						.addGroup(
								jdSobreLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING).addComponent(jLabel6).addComponent(jLabel7)
										.addComponent(jButton1))
						.addContainerGap()));

		jdReiniciandoReceptora.setTitle(I18NUtils.getString(I18N_N_Z.RECEPTION_ROUTINE_RESTARTED));
		jdReiniciandoReceptora.setBackground(new java.awt.Color(255, 255, 0));
		jdReiniciandoReceptora.setMinimumSize(new java.awt.Dimension(390, 220));

		jPanel1.setBackground(new java.awt.Color(255, 255, 51));

		jbFecharDialogReiniciando.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		jbFecharDialogReiniciando.setText(I18NUtils.getString(I18N_A_M.CLOSE));
		jbFecharDialogReiniciando.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jbFecharDialogReiniciandoActionPerformed(evt);
			}
		});

		jLabel5.setBackground(new java.awt.Color(255, 255, 0));
		jLabel5.setFont(new java.awt.Font("Arial", 1, 18)); // NOI18N
		jLabel5.setText(I18NUtils.getString(I18N_A_M.ATTENTION_EXCLAMATION));

		jLabel10.setFont(new java.awt.Font("Arial", 1, 12)); // NOI18N
		jLabel10.setText(I18NUtils.getString(I18N_N_Z.RECEPTION_ROUTINE_WAS_RESTARTED));

		jLabel9.setFont(new java.awt.Font("Arial", 1, 12)); // NOI18N
		jLabel9.setText(I18NUtils.getString(I18N_N_Z.NO_MEMORY_RECEVIE_CONNECTIONS));

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanel1Layout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(jPanel1Layout.createSequentialGroup().addGap(151, 151, 151).addComponent(jbFecharDialogReiniciando))
										.addComponent(jLabel5).addComponent(jLabel9).addComponent(jLabel10))
						.addContainerGap(36, Short.MAX_VALUE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel5)
						.addGap(26, 26, 26)
						.addComponent(jLabel9)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabel10)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 31, Short.MAX_VALUE)
						.addComponent(jbFecharDialogReiniciando)
						.addContainerGap()));

		javax.swing.GroupLayout jdReiniciandoReceptoraLayout = new javax.swing.GroupLayout(jdReiniciandoReceptora.getContentPane());
		jdReiniciandoReceptora.getContentPane().setLayout(jdReiniciandoReceptoraLayout);
		jdReiniciandoReceptoraLayout.setHorizontalGroup(jdReiniciandoReceptoraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		jdReiniciandoReceptoraLayout.setVerticalGroup(jdReiniciandoReceptoraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

		// The frame does not close by itself; the window listener below decides between asking for
		// confirmation and disposing.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle(I18NUtils.getString(I18N_A_M.GPRS_RECEIVER_SIGMA) + " - " + SuiteVersion.getSuiteVersion());
		// With a 1024x768 minimum, centralizeFrameInWindow on a 1920x1080 screen puts the frame at
		// x 448, y 156.
		setMinimumSize(new java.awt.Dimension(1024, 768));
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				finalizeApplication(evt);
			}
		});

		jTabbedPane1.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		jTabbedPane1.setMinimumSize(new java.awt.Dimension(681, 482));
		jTabbedPane1.setName("tabs"); // NOI18N
		jTabbedPane1.setPreferredSize(new java.awt.Dimension(950, 482));
		// Each mouse release on the tab pane, including clicks on the tab already selected,
		// refreshes the selected tab's data.
		jTabbedPane1.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jTabbedPane1MouseReleased(evt);
			}
		});

		// Opaque is set, so the red background actually paints behind the white bold text.
		jlAvisoGPRS.setBackground(new java.awt.Color(255, 0, 0));
		jlAvisoGPRS.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
		jlAvisoGPRS.setForeground(new java.awt.Color(255, 255, 255));
		jlAvisoGPRS.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		// This text only shows the label's initial look; handleAuthenticationFailureWarningLabel
		// hides the label right after initComponents returns.
		jlAvisoGPRS.setText(I18NUtils.getString(I18N_A_M.ATTENTION_AUTHENTICATION_FAILURE_DETECTED));
		jlAvisoGPRS.setOpaque(true);

		jMenu1.setText(I18NUtils.getString(I18N_A_M.HELP));
		jMenu1.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N

		jMenuItem1.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
		jMenuItem1.setText(I18NUtils.getString(I18N_A_M.ABOUT));
		jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMenuItem1ActionPerformed(evt);
			}
		});
		jMenu1.add(jMenuItem1);

		jMenuBar1.add(jMenu1);

		setJMenuBar(jMenuBar1);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 1262, Short.MAX_VALUE)
										.addComponent(jlAvisoGPRS, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap()));
		// The warning row is fixed at 17 px high while the tab pane takes the remaining height.
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jlAvisoGPRS, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 595, Short.MAX_VALUE).addContainerGap()));

		jTabbedPane1.getAccessibleContext().setAccessibleName("tabs"); // NOI18N

		// Sizes the frame to its layout, and centralizeFrameInWindow later relies on that size.
		pack();
	}// </editor-fold>

	/**
	 * Clears selections in the tables first, so a refresh never leaves a stale row selected, and
	 * then reloads data for the tab that is now selected.
	 */
	private void jTabbedPane1MouseReleased(java.awt.event.MouseEvent evt) {

		connectionPanel.getConnectionsTable().clearSelection();
		autenticationFailurePanel.getAutenticationFailuresTable().clearSelection();

		// receptorsPanel is null in station mode, so this is the only guard needed before using
		// it.
		if (!station)
			receptorsPanel.getReceptorsTable().clearSelection();

		// In both layouts the status tab refreshes both the connections and the
		// authentication-failure data.
		if (station) {
			switch (jTabbedPane1.getSelectedIndex()) {
			case 0:
				connectionPanel.updateConnectionsTable();
				break;
			case 1:
				autenticationFailurePanel.updateGPRSAutenticationFailureList();
				break;
			case 2:
				connectionPanel.updateConnectionsTable();
				autenticationFailurePanel.updateGPRSAutenticationFailureList();
				break;
			default:
				break;
			}
		} else {
			// Index 0, the messages tab, has no refresh case and falls to default.
			switch (jTabbedPane1.getSelectedIndex()) {
			case 1:
				connectionPanel.updateConnectionsTable();
				break;
			case 2:
				autenticationFailurePanel.updateGPRSAutenticationFailureList();
				break;
			case 3:
				connectionPanel.updateConnectionsTable();
				autenticationFailurePanel.updateGPRSAutenticationFailureList();
				break;
			// Receptor buttons are disabled before the list refresh, presumably until a row is
			// selected again.
			case 4:
				receptorsPanel.enableReceptorButtons(false);
				receptorsPanel.notifyUpdateReceptorList();
				break;
			// Reloads the settings form from stored values each time the tab is opened, which
			// discards unsaved edits.
			case 5:
				settingsPanel.populateSettingsForm();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Close button of the about dialog, which hides it without disposing it so the menu can reopen
	 * it.
	 */
	private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

		jdSobre.setVisible(false);
	}

	/**
	 * Help, About menu item.
	 */
	private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {

		jdSobre.setVisible(true);
	}

	/**
	 * Close button of the restart notice.
	 */
	private void jbFecharDialogReiniciandoActionPerformed(java.awt.event.ActionEvent evt) {

		jdReiniciandoReceptora.setVisible(false);
	}

	/**
	 * Called from windowClosing; because the frame uses DO_NOTHING_ON_CLOSE, nothing closes unless
	 * this method acts.
	 */
	private void finalizeApplication(java.awt.event.WindowEvent evt) {

		try {
			// Full mode asks for confirmation, while station mode disposes at once without
			// updating the instance status.
			if (!station) {
				String[] options = { I18NUtils.getString(I18N_N_Z.YES), I18NUtils.getString(I18N_N_Z.NO) };
				// The options are Yes and No with No as default; showOptionDialog returns the
				// chosen index, so Yes is 0, which equals YES_OPTION, and closing the dialog
				// returns -1, which does nothing.
				int ret = JOptionPane.showOptionDialog(this, I18NUtils.getString(I18N_N_Z.REALLY_WANT_END_APPLICATION), I18NUtils.getString(I18N_N_Z.SIGMA_GPRS_RECEIVER),
						JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

				if (ret == JOptionPane.YES_OPTION) {
					LOGGER.info("Finalizando sistema...");
					// The instance is marked inactive and saved before the shutdown window is
					// created.
					receptorGPRSInstance.setStatus(false);
					receptorGPRSInstanceDelegate.updateReceptorGPRSInstanceStatus(receptorGPRSInstance);
					// Shutdown continues inside FinalizeAppWindow with both delegates; this method
					// does not exit the JVM itself.
					new FinalizeAppWindow(this, receptorDelegate, gprsDelegate);
				}
			} else {
				this.dispose();
			}
		} catch (Exception e) {
			// Any failure, including a database error while saving the status, is only logged, and
			// the window stays open.
			LOGGER.error("REUIN04: " + LogUtils.getExceptionMessage(e));
		}
	}

	/**
	 * Entry point, always in full mode.
	 */
	public static void main(String args[]) {

		// Construction runs on the event dispatch thread, as Swing requires.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				// A matching command-line argument sets a system property to 1 before anything
				// reads it.
				if (Arrays.asList(args).contains("digifort")) {
					System.setProperty("digifort", "1");
				}
				// The bundle must exist before construction, because initComponents and startup
				// read translated strings.
				I18NUtils.createBundle();
				new ReceptorsUI(false).setVisible(true);
			}
		});
	}

	public MessagesPanel getMessagesPanel() {
		return messagesPanel;
	}

	public ReceptorsPanel getReceptorsPanel() {
		return receptorsPanel;
	}

	public ConnectionPanel getConnectionPanel() {
		return connectionPanel;
	}

	/**
	 * Exposes the blink timer so other code can start or stop the warning blink.
	 */
	public Timer getBlinkTimer() {
		return blinkTimer;
	}

	/**
	 * Offsets are half the difference between screen and frame size; a frame larger than the
	 * screen gets negative coordinates.
	 */
	public void centralizeFrameInWindow(JFrame f) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		// The subtraction is done in double and cast before the integer division, so an odd
		// difference such as 1919 minus 1024 = 895 gives 447.
		int x = (int) (screenSize.getWidth() - f.getWidth()) / 2;
		int y = (int) (screenSize.getHeight() - f.getHeight()) / 2;
		f.setLocation(x, y);
	}

	// Variables declaration - do not modify
	private javax.swing.JButton jButton1;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel10;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	private javax.swing.JMenu jMenu1;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JMenuItem jMenuItem1;
	private javax.swing.JPanel jPanel1;
	/**
	 * Public, so other classes can reach the tab pane directly.
	 */
	public javax.swing.JTabbedPane jTabbedPane1;
	private javax.swing.JButton jbFecharDialogReiniciando;
	private javax.swing.JDialog jdReiniciandoReceptora;
	private javax.swing.JDialog jdSobre;
	/**
	 * Public, so other classes can show the warning label and change its text.
	 */
	public javax.swing.JLabel jlAvisoGPRS;
	private javax.swing.JLabel jlVersion;

	// End of variables declaration

	public void toggleActiveReceptorButton(boolean on) {
		// Passes the call to the receptors panel, which is null in station mode.
		receptorsPanel.toggleActiveReceptorButton(on);
	}

	public void updateGPRSAutenticationFailureList() {
		autenticationFailurePanel.updateGPRSAutenticationFailureList();
	}

	/**
	 * Shows the restart notice; it stays open until its close button hides it.
	 */
	public void showDialogReiniciando() {
		jdReiniciandoReceptora.setVisible(true);
	}

	/**
	 * Static access to the transfer object, which is null until a frame has been constructed.
	 */
	public static TOUpdateInterface getTo() {
		return to;
	}

	/**
	 * Builds the instance record in both modes but saves it only in full mode, and errors are only
	 * logged.
	 */
	private void configureInstanceStatus() {
		try {
			initReceptorGPRSInstance();

			if (!station) {
				LOGGER.info("Initializing instance with Hostname: " + receptorGPRSInstance.getHostname() + " and MAC: " + receptorGPRSInstance.getMac());
				// Inserts or updates this machine's row, with status true set by
				// initReceptorGPRSInstance.
				receptorGPRSInstanceDelegate.insertOrUpdateReceptorGPRSInstance(receptorGPRSInstance);
			}
		} catch (Exception ex) {
			LOGGER.error(ex);
		}
	}

	/**
	 * The identity is derived from the first MAC address reported by Utils, so a machine keeps the
	 * same hash id across restarts as long as that MAC stays the same.
	 */
	private void initReceptorGPRSInstance() throws UnknownHostException, SocketException {
		String macAddress = Utils.getMacAddress();
		receptorGPRSInstance = new ReceptorGPRSInstance();
		// The hash of the MAC becomes the record's id, and the raw MAC is also stored below.
		receptorGPRSInstance.setHashId(Utils.hashString(macAddress));
		receptorGPRSInstance.setHostname(InetAddress.getLocalHost().getHostName());
		// Starts active; finalizeApplication is the place in this class that sets it back to
		// false.
		receptorGPRSInstance.setStatus(true);
		receptorGPRSInstance.setMac(macAddress);
	}

	/**
	 * Null until startup has run initReceptorGPRSInstance.
	 */
	public static ReceptorGPRSInstance getReceptorGPRSInstance() {
		return receptorGPRSInstance;
	}

	/**
	 * Returns the user given to the constructor or the default one built during startup.
	 */
	public static UsuarioGprs getUsuarioGprs() {
		return usuarioGprs;
	}

	/**
	 * Adds the extension to the base path, for example ./log/PReceptorGPRS_host1 becomes
	 * ./log/PReceptorGPRS_host1.log.
	 */
	public static String getLogFileName() {
		return logFileName + ".log";
	}
}
