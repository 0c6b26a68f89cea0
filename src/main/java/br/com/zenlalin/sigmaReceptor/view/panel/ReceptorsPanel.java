/*
 * Shows the receptors in a table and lets the user add, edit, delete, enable and disable them,
 * with all data access going through a ReceptorDelegate. Add and edit share one modal dialog; the
 * selectedReceptor field decides whether a save inserts a new receptor or updates an existing one.
 * A background thread calls updateReceptorsList every second while the table is on screen and
 * otherwise waits until it is notified. That refresh reloads the list off the event thread, then
 * refills the shared receptors list on the event thread and sorts it with the filter. Clicks on
 * the column headers change the sort column and direction held in both the filter and the table
 * model.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.delegate.ReceptorDelegate;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorsListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.business.thread.task.TaskScheduler;
import br.com.zenlalin.sigmaReceptor.enumeration.CommunicationProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.OrderByDirection;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.comparator.ReceptorComparator;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;
import br.com.zenlalin.sigmaReceptor.util.exception.PortAlreadyUsedException;
import br.com.zenlalin.sigmaReceptor.view.comboModel.ReceptorTypeComboModel;
import br.com.zenlalin.sigmaReceptor.view.tableModel.IconTableCellRenderer;
import br.com.zenlalin.sigmaReceptor.view.tableModel.ReceptorTableModel;
import br.com.zenlalin.sigmaReceptor.view.tableModel.SortHeaderRenderer;
import br.com.zenlalin.sigmaReceptor.view.tableModel.SortableTableModel;
import br.com.zenlalin.sigmaReceptor.view.util.MaxSizeDocument;
import br.com.zenlalin.util.I18NUtils;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReceptorsPanel extends javax.swing.JPanel {
	
	/**
	 * Single delegate for all reads, saves, deletes and start/stop calls; it is created first in
	 * the constructor because initComponents needs the data it loads.
	 */
	private ReceptorDelegate receptorDelegate;
	/**
	 * Shared list behind the table. Refreshes empty and refill this same object on the event
	 * thread instead of assigning a new list, so the reference handed to ReceptorTableModel stays
	 * the one being updated.
	 */
	private List<Receptor> receptors;
	/**
	 * Null while adding and set to the row being edited; saveReceptorButtonActionPerformed inserts
	 * when it is null and updates otherwise.
	 */
	private Receptor selectedReceptor;
	/**
	 * Receptor types loaded once at construction and used to build the type combo model.
	 */
	private List<ReceptorType> receptorsTypes;
	/**
	 * Callback object passed on to the delegate for insert, update and initialization, and used
	 * here to show error dialogs when a receptor fails to start.
	 */
	private TOUpdateInterface to;	
	/**
	 * Refresh thread. It is also the monitor that notifyUpdateReceptorList and updateReceptorsList
	 * notify to wake it from its wait.
	 */
	private final UpdateReceptorList updateReceptorList = new UpdateReceptorList();	
	/**
	 * Column titles in display order: status, name, type, port, company, connected.
	 * formatReceptorsTable assigns widths and renderers by these indexes 0 to 5.
	 */
	private String[] receptorsTableHeader = {I18NUtils.getString(I18N_N_Z.STATUS), I18NUtils.getString(I18N_N_Z.NAME), I18NUtils.getString(I18N_N_Z.TYPE), I18NUtils.getString(I18N_N_Z.PORT), I18NUtils.getString(I18N_A_M.COMPANY), I18NUtils.getString(I18N_A_M.CONNECTED_PLURAL)};
	/**
	 * Sort column and direction, written by setSortingInfo and read by the ReceptorComparator on
	 * each refresh.
	 */
	private ReceptorsListFilter filter;

	
	/**
	 * The steps must run in this order: types and receptors are loaded before initComponents
	 * builds the combo and table models from them, the table is formatted only after its columns
	 * exist, and the refresh thread starts last, once the table is in place. Any failure is logged
	 * and rethrown wrapped in a plain Exception.
	 */
	public ReceptorsPanel(TOUpdateInterface to) throws Exception {
		try {
			receptorDelegate = new ReceptorDelegate();			
			// Loaded before initComponents, which passes this list to ReceptorTypeComboModel.
			receptorsTypes = receptorDelegate.getReceptorTypes();
			filter = new ReceptorsListFilter();
			
			// Loads the receptors
			receptors = receptorDelegate.getAllReceptors();
			
			this.to = to;
			this.initComponents();
			
			// Hides the message warning
			jlObservacaoProtocolo.setVisible(false);
			
			// Initializes receptors connection status
			receptorDelegate.initializeConnectionStatus();
			
			// Schedules tasks
			new TaskScheduler().scheduleTasks();
			// A second TaskScheduler from a different package; both schedulers have scheduleTasks
			// called once per panel construction.
			new br.com.zenlalin.sigmaReceptor.business.task.TaskScheduler().scheduleTasks();
			
			// Sets the table visual format
			formatReceptorsTable();
			
			// Sets contentPane to dialog
			this.receptorDialog.setContentPane(this.receptorDialogContentPane);
			// pack sizes the dialog from its content pane's layout; it runs after setContentPane
			// so the size reflects the form panel.
			this.receptorDialog.pack();
			
			// Starts the list update thread
			updateReceptorList.start();
			// The VIAWEB control port and password fields start hidden;
			// receptorTypeComboActionPerformed shows them only when VIAWEB is chosen.
			jlViaWebPassword.setVisible(false);
			jlViaWebPort.setVisible(false);
			jtfViaWebPassword.setVisible(false);
			jtfViaWebPort.setVisible(false);
			
		} catch (Exception ex) {
			// REPAN01 marks construction failures in the log; the exception is then wrapped so
			// callers see one checked Exception type.
			LOGGER.error("REPAN01: " + LogUtils.getExceptionMessage(ex));
			throw new Exception(ex);
		}		
	}
	
	/**
	 * Builds every Swing component and its GroupLayout. Its order matters: the type combo and
	 * table models read receptorsTypes and receptors, so both must be loaded before this runs.
	 */
	private void initComponents() {

		receptorDialog = new javax.swing.JDialog();
		receptorDialogContentPane = new javax.swing.JPanel();
		jPanel1 = new javax.swing.JPanel();
		receptorTypeCombo = new javax.swing.JComboBox<>();
		receptorPortEdit = new javax.swing.JTextField();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		nameTf = new javax.swing.JTextField();
		companyCombo = new javax.swing.JComboBox();
		jlViaWebPort = new javax.swing.JLabel();
		jtfViaWebPort = new javax.swing.JTextField();
		jlViaWebPassword = new javax.swing.JLabel();
		jtfViaWebPassword = new javax.swing.JTextField();
		cancelReceptorButton = new javax.swing.JButton();
		saveReceptorButton = new javax.swing.JButton();
		jlObservacaoProtocolo = new javax.swing.JLabel();
		receptorsPannel = new javax.swing.JPanel();
		receptorsPanel = new javax.swing.JScrollPane();
		receptorsTable = new javax.swing.JTable();
		deleteRepceptorButton = new javax.swing.JButton();
		editReceptorButton = new javax.swing.JButton();
		insertReceptorButton = new javax.swing.JButton();
		toggleActiveReceptorButton = new javax.swing.JToggleButton();

		receptorDialog.setTitle(I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION));
		receptorDialog.setMinimumSize(new java.awt.Dimension(298, 243));
		receptorDialog.setModal(true);
		receptorDialog.setResizable(false);

		jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
															I18NUtils.getString(I18N_N_Z.RECEPTOR_FEMALE), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
															javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Arial", 0, 11)));

		receptorTypeCombo.setFont(new java.awt.Font("Arial", 0, 11));
		// The combo is filled from the types loaded in the constructor; selecting a type fires
		// receptorTypeComboActionPerformed, which shows the type's warning and the VIAWEB fields.
		receptorTypeCombo.setModel(new ReceptorTypeComboModel(receptorsTypes));
		receptorTypeCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				receptorTypeComboActionPerformed(evt);
			}
		});

		// The port field uses MaxSizeDocument(5) to match the five-digit pattern checked in
		// validateReceptor.
		receptorPortEdit.setDocument(new MaxSizeDocument(5));
		receptorPortEdit.setFont(new java.awt.Font("Arial", 0, 11));

		jLabel1.setFont(new java.awt.Font("Arial", 0, 11));
		jLabel1.setText(I18NUtils.getString(I18N_N_Z.TYPE_COLON));

		jLabel2.setFont(new java.awt.Font("Arial", 0, 11));
		jLabel2.setText(I18NUtils.getString(I18N_N_Z.PORT_COLON));

		jLabel3.setFont(new java.awt.Font("Arial", 0, 11));
		jLabel3.setText(I18NUtils.getString(I18N_N_Z.NAME_COLON));

		jLabel4.setFont(new java.awt.Font("Arial", 0, 11));
		jLabel4.setText(I18NUtils.getString(I18N_A_M.COMPANY_COLON));

		nameTf.setDocument(new MaxSizeDocument(20));
		nameTf.setFont(new java.awt.Font("Arial", 0, 11));

		companyCombo.setFont(new java.awt.Font("Arial", 0, 11));

		jlViaWebPort.setFont(new java.awt.Font("Arial", 0, 11));
		jlViaWebPort.setText(I18NUtils.getString(I18N_A_M.CONTROL_PORT));

		jtfViaWebPort.setDocument(new MaxSizeDocument(5));

		jlViaWebPassword.setFont(new java.awt.Font("Arial", 0, 11));
		jlViaWebPassword.setText(I18NUtils.getString(I18N_A_M.CONTROL_PASSWORD));

		jtfViaWebPassword.setDocument(new MaxSizeDocument(15));

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(
																jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jLabel4)
												.addComponent(jLabel2)
												.addComponent(jLabel1)
												.addComponent(jLabel3)
												.addComponent(jlViaWebPort)
												.addComponent(jlViaWebPassword,
														javax.swing.GroupLayout.PREFERRED_SIZE, 101, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jtfViaWebPort,
														javax.swing.GroupLayout.Alignment.TRAILING)
												.addComponent(receptorPortEdit,
														javax.swing.GroupLayout.Alignment.TRAILING)
												.addComponent(receptorTypeCombo,
														javax.swing.GroupLayout.Alignment.TRAILING, 0, 184,
														Short.MAX_VALUE)
												.addComponent(jtfViaWebPassword,
														javax.swing.GroupLayout.Alignment.TRAILING)
												.addComponent(companyCombo,
														javax.swing.GroupLayout.Alignment.TRAILING, 0,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(nameTf,
														javax.swing.GroupLayout.Alignment.TRAILING))
								.addContainerGap()));
		jPanel1Layout.setVerticalGroup(jPanel1Layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel1Layout
								.createSequentialGroup()
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(jLabel3)
												.addComponent(
														nameTf,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(jLabel4)
												.addComponent(
														companyCombo,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGap(6, 6, 6)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(jLabel1)
												.addComponent(
														receptorTypeCombo,
														javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(jLabel2)
												.addComponent(
														receptorPortEdit,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(jtfViaWebPort,
														javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(
														jlViaWebPort))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(jlViaWebPassword)
												.addComponent(jtfViaWebPassword,
														javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addContainerGap(18, Short.MAX_VALUE)));
		// Gives the name, company, port and type rows one shared height so the form lines up.
		jPanel1Layout
				.linkSize(
						javax.swing.SwingConstants.VERTICAL,
						new java.awt.Component[] { companyCombo, nameTf,
								receptorPortEdit, receptorTypeCombo });

		cancelReceptorButton.setFont(new java.awt.Font("Arial", 0, 11));
		cancelReceptorButton.setText(I18NUtils.getString(I18N_A_M.CANCEL));
		cancelReceptorButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelReceptorButtonActionPerformed(evt);
			}
		});

		saveReceptorButton.setFont(new java.awt.Font("Arial", 0, 11));
		saveReceptorButton.setText(I18NUtils.getString(I18N_N_Z.SAVE));
		saveReceptorButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveReceptorButtonActionPerformed(evt);
			}
		});

		jlObservacaoProtocolo.setFont(new java.awt.Font("Arial", 1, 12));
		jlObservacaoProtocolo.setForeground(new java.awt.Color(255, 0, 0));
		jlObservacaoProtocolo.setText(I18NUtils.getString(I18N_A_M.INTEGRATION_IN_BETA_VERSION));

		javax.swing.GroupLayout receptorDialogContentPaneLayout = new javax.swing.GroupLayout(receptorDialogContentPane);
		receptorDialogContentPane.setLayout(receptorDialogContentPaneLayout);
		receptorDialogContentPaneLayout.setHorizontalGroup(receptorDialogContentPaneLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(receptorDialogContentPaneLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(receptorDialogContentPaneLayout
								.createParallelGroup(
										javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(
										javax.swing.GroupLayout.Alignment.TRAILING,
										receptorDialogContentPaneLayout
												.createSequentialGroup().addComponent(saveReceptorButton)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(cancelReceptorButton)).addComponent(jPanel1,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jlObservacaoProtocolo, javax.swing.GroupLayout.Alignment.TRAILING))
						.addContainerGap()));
		receptorDialogContentPaneLayout
				.setVerticalGroup(receptorDialogContentPaneLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								receptorDialogContentPaneLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(jPanel1,
												javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, 40,
												Short.MAX_VALUE)
										.addComponent(jlObservacaoProtocolo)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												receptorDialogContentPaneLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(cancelReceptorButton)
														.addComponent(saveReceptorButton))
										.addContainerGap()));

		javax.swing.GroupLayout receptorDialogLayout = new javax.swing.GroupLayout(
																receptorDialog.getContentPane());
		receptorDialog.getContentPane().setLayout(receptorDialogLayout);
		receptorDialogLayout
				.setHorizontalGroup(receptorDialogLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(receptorDialogContentPane,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		receptorDialogLayout
				.setVerticalGroup(receptorDialogLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(receptorDialogContentPane,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

		receptorsPannel.setFont(new java.awt.Font("Arial", 0, 11));

		receptorsTable.setFont(new java.awt.Font("Arial", 0, 11));
		// The model gets the receptors list field itself, which refreshes later empty and refill.
		receptorsTable.setModel(new ReceptorTableModel(receptors, receptorsTableHeader));
		receptorsTable.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				receptorsTableMouseClicked(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt) {
				receptorsTableMouseReleased(evt);
			}
		});
		receptorsPanel.setViewportView(receptorsTable);

		deleteRepceptorButton.setFont(new java.awt.Font("Arial", 0, 11));
		deleteRepceptorButton.setText(I18NUtils.getString(I18N_A_M.DELETE));
		// Delete, edit and toggle start disabled; receptorsTableMouseReleased enables them once a
		// row is selected.
		deleteRepceptorButton.setEnabled(false);
		deleteRepceptorButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deleteRepceptorButtonActionPerformed(evt);
			}
		});

		editReceptorButton.setFont(new java.awt.Font("Arial", 0, 11));
		editReceptorButton.setText(I18NUtils.getString(I18N_A_M.EDIT));
		editReceptorButton.setEnabled(false);
		editReceptorButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				editReceptorButtonActionPerformed(evt);
			}
		});

		insertReceptorButton.setFont(new java.awt.Font("Arial", 0, 11));
		insertReceptorButton.setText(I18NUtils.getString(I18N_A_M.ADD));
		insertReceptorButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				insertReceptorButtonActionPerformed(evt);
			}
		});

		toggleActiveReceptorButton.setFont(new java.awt.Font("Arial", 0, 11));
		toggleActiveReceptorButton.setText(I18NUtils.getString(I18N_A_M.ENABLE));
		toggleActiveReceptorButton.setEnabled(false);
		toggleActiveReceptorButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				toggleActiveReceptorButtonActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout deviceManagerUpdatePannelLayout = new javax.swing.GroupLayout(
																receptorsPannel);
		receptorsPannel.setLayout(deviceManagerUpdatePannelLayout);
		deviceManagerUpdatePannelLayout
				.setHorizontalGroup(deviceManagerUpdatePannelLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								deviceManagerUpdatePannelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												deviceManagerUpdatePannelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(receptorsPanel,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.DEFAULT_SIZE, 806,
																Short.MAX_VALUE)
														.addGroup(
																deviceManagerUpdatePannelLayout
																		.createSequentialGroup()
																		.addComponent(toggleActiveReceptorButton)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(insertReceptorButton)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(editReceptorButton)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(deleteRepceptorButton)))
										.addContainerGap()));
		deviceManagerUpdatePannelLayout
				.setVerticalGroup(deviceManagerUpdatePannelLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								deviceManagerUpdatePannelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(receptorsPanel,
												javax.swing.GroupLayout.DEFAULT_SIZE, 428,
												Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												deviceManagerUpdatePannelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(deleteRepceptorButton)
														.addComponent(editReceptorButton)
														.addComponent(insertReceptorButton)
														.addComponent(toggleActiveReceptorButton))
										.addContainerGap()));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(
						receptorsPannel,
				javax.swing.GroupLayout.DEFAULT_SIZE,
				javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
						layout.createSequentialGroup()
								.addComponent(receptorsPannel,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addContainerGap()));
	}

	/**
	 * Validates the form, builds a receptor of the chosen type through ReceptorFactory, and fills
	 * in port, trimmed name and company, plus the control password and port for VIAWEB. It then
	 * inserts or updates depending on selectedReceptor. The dialog is hidden and the list
	 * refreshed only on success; on any exception the dialog stays open with the entered values
	 * still in place.
	 */
	private void saveReceptorButtonActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			if (validateReceptor()) {
				// validateReceptor has already required a selected index above -1, so index 0 of
				// the selected objects exists.
				ReceptorType type = (ReceptorType) receptorTypeCombo.getSelectedObjects()[0];
				Receptor receptor = ReceptorFactory.createReceptor(type);
				
				// Integer.valueOf cannot fail here, because validateReceptor accepts only one to
				// five digits, for example "8080", and any five-digit value fits in an int.
				receptor.setPort(Integer.valueOf(receptorPortEdit.getText()));
				receptor.setName(nameTf.getText().trim());
				receptor.setCompany((Company)companyCombo.getSelectedItem());
				
				// Only VIAWEB receptors carry the control password and port; other types leave
				// those fields unset.
				if(type == ReceptorType.VIAWEB) {
					receptor.setViawebPassword(jtfViaWebPassword.getText().trim());
					receptor.setViawebPort(Integer.valueOf(jtfViaWebPort.getText().trim()));
				}
				
				// Null means the dialog was opened by Add; otherwise the new object takes over the
				// edited receptor's id, and the update call receives both the new object and the
				// old one.
				if (selectedReceptor == null) {
					receptorDelegate.insertReceptor(receptor, to);
				} else {
					receptor.setId(selectedReceptor.getId());
					receptorDelegate.updateReceptor(receptor, selectedReceptor, to);
				}
				
				// The information message is shown before the dialog closes, so it appears over
				// the receptor dialog.
				showMultipleInstanceMessage();
				receptorDialog.setVisible(false);
				
				// The list is refreshed before the form is cleared; cleanFormReceptora also sets
				// selectedReceptor back to null, so the next open of the dialog starts in insert
				// mode.
				updateReceptorsList();
				cleanFormReceptora();
			}
		} catch (PortAlreadyUsedException e) {
			// A port clash is reported with the typed port text filled into the message, for
			// example "9000"; the dialog stays open so the port can be changed.
			javax.swing.JOptionPane.showMessageDialog(
					receptorDialog,
					I18NUtils.getString(I18N_N_Z.PORT_ALREADY_REGISTERED_ANOTHER_RECEPTOR, new Object[] { receptorPortEdit.getText() }),
					I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			LOGGER.error("REPAN02: " + LogUtils.getExceptionMessage(e));
		} catch (Exception e) {
			// Any other failure, including errors from the factory or the delegate, gets a generic
			// message and is logged as REPAN03.
			javax.swing.JOptionPane.showMessageDialog(receptorDialog,
					I18NUtils.getString(I18N_N_Z.UNABLE_SAVE_RECEPTOR),
					I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			LOGGER.error("REPAN03: " + LogUtils.getExceptionMessage(e));
		}
	}

	/**
	 * Clearing the form also resets selectedReceptor, so a later Add cannot turn into an update of
	 * the last edited row.
	 */
	private void cancelReceptorButtonActionPerformed(java.awt.event.ActionEvent evt) {
		this.cleanFormReceptora();
		receptorDialog.setVisible(false);
	}

	/**
	 * By the time this runs, the toggle's selected state already shows the state the user clicked
	 * to. Selected starts the receptor at the selected row and unselected stops it; the table is
	 * then repainted and the list reloaded.
	 */
	private void toggleActiveReceptorButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (this.receptorsTable.getSelectedRow() > -1) {
			// When initialization fails, requestReceptorInitialization shows an error and the
			// button label is not changed to Disable, but the button stays selected.
			if (toggleActiveReceptorButton.isSelected()) {
				Receptor receptor = this.receptors.get(this.receptorsTable.getSelectedRow());
				requestReceptorInitialization(receptor);
			} else {
				finalizeReceptor();
			}
			
			this.receptorsTable.updateUI();
			updateReceptorsList();
		}
	}

	/**
	 * Centers the dialog, reloads the companies, clears the form, then opens the dialog in insert
	 * mode.
	 */
	private void insertReceptorButtonActionPerformed(java.awt.event.ActionEvent evt) {
		this.centralizeDialogInWindow(receptorDialog);
		populateCompanyCombo();
		
		this.cleanFormReceptora();
		this.receptorDialog.setVisible(true);
		
		// The dialog is modal, so setVisible(true) blocks until save or cancel hides it, and this
		// reset runs only after the dialog has closed.
		this.selectedReceptor = null;
	}

	/**
	 * Copies the selected row into the form and opens the dialog in update mode. The row index is
	 * used directly as an index into the receptors list.
	 */
	private void editReceptorButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (this.receptorsTable.getSelectedRow() > -1) {
			populateCompanyCombo();
			this.selectedReceptor = this.receptors.get(this.receptorsTable.getSelectedRow());
			this.receptorPortEdit.setText(selectedReceptor.getPort().toString());
			// Setting the type fires the combo's action listener, which shows or hides the warning
			// label and the VIAWEB fields to match the receptor's type.
			this.receptorTypeCombo.setSelectedItem(this.selectedReceptor.getType());
			this.companyCombo.setSelectedItem(this.selectedReceptor.getCompany());
			
			centralizeDialogInWindow(receptorDialog);
			this.nameTf.setText(this.selectedReceptor.getName());
			
			// The VIAWEB fields are filled only for that type; for other types they keep whatever
			// the last cleanFormReceptora left, which is empty.
			if(selectedReceptor.getType() == ReceptorType.VIAWEB) {
				jtfViaWebPassword.setText(selectedReceptor.getViawebPassword());
				jtfViaWebPort.setText(selectedReceptor.getViawebPort().toString());
			}
			
			this.receptorDialog.setVisible(true);
		}
	}

	/**
	 * Asks for confirmation, then deletes the selected receptor, refreshes the list and disables
	 * the row buttons because the selection no longer refers to a row.
	 */
	private void deleteRepceptorButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (this.receptorsTable.getSelectedRow() > -1) {
			String[] options = { I18NUtils.getString(I18N_N_Z.YES), I18NUtils.getString(I18N_N_Z.NO)};
			// showOptionDialog returns the index of the chosen option, so "Yes" at index 0 equals
			// YES_OPTION (0). "No" is the default button, and closing the dialog returns -1, which
			// deletes nothing.
			int ret = javax.swing.JOptionPane.showOptionDialog(
					this,
					I18NUtils.getString(I18N_N_Z.REALLY_WANT_DELETE_RECEPTOR),
					I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
					javax.swing.JOptionPane.YES_NO_OPTION,
					javax.swing.JOptionPane.QUESTION_MESSAGE, null, options,
					options[1]);
			
			if (ret == javax.swing.JOptionPane.YES_OPTION) {
				try {
					Receptor receptor = this.receptors.get(this.receptorsTable.getSelectedRow());
					receptorDelegate.deleteReceptor(receptor);
					
					updateReceptorsList();
					showMultipleInstanceMessage();
					// Disabling the buttons after a delete stops edit or toggle from acting on a
					// row index that now points to a different receptor or past the end of the
					// list.
					enableReceptorButtons(false);
				} catch (Exception e) {
					LOGGER.error("REUIN11: " + LogUtils.getExceptionMessage(e), e);
					javax.swing.JOptionPane.showMessageDialog(this,
							I18NUtils.getString(I18N_N_Z.UNABLE_DELETE_RECEPTOR),
							I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
							javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Runs on every mouse release over the table. With no selected row it disables the three row
	 * buttons and returns. Otherwise it enables them, sets the toggle to match the receptor's
	 * active state, and finally disables the toggle again for UDP receptors.
	 */
	private void receptorsTableMouseReleased(java.awt.event.MouseEvent evt) {
		
		if (this.receptorsTable.getSelectedRow() > -1) {
			enableReceptorButtons(true);
		} else {		
			toggleActiveReceptorButton.setEnabled(false);
		    editReceptorButton.setEnabled(false);
		    deleteRepceptorButton.setEnabled(false);
		    return;
		}
		
		// The selected view row is used as the index into receptors; both come from the same list,
		// sorted by the refresh.
		Receptor receptor = this.receptors.get(this.receptorsTable.getSelectedRow());
		
		if(receptor.isActive()) {
			toggleActiveReceptorButton(true);
		} else {
			toggleActiveReceptorButton(false);
		}
		
		// This check runs after enableReceptorButtons(true), so for a UDP receptor edit and delete
		// stay enabled while the toggle is turned off.
		if (receptor.getCommunicationProtocol() == CommunicationProtocol.UDP) {
			toggleActiveReceptorButton.setEnabled(false);
		}
	}
	
	/**
	 * Sets the button's pressed state without firing its action, and labels it with the action a
	 * click would take next: Disable when active, Enable when inactive.
	 */
	public void toggleActiveReceptorButton(boolean active) {	
		toggleActiveReceptorButton.setSelected(active);
		if(active) {
			toggleActiveReceptorButton.setText(I18NUtils.getString(I18N_A_M.DISABLE));
		} else {
			toggleActiveReceptorButton.setText(I18NUtils.getString(I18N_A_M.ENABLE));
		}
	}

	/**
	 * Checks run in this order and stop at the first failure, which shows an error over the dialog
	 * and returns false: a type is selected, the port is one to five digits, the trimmed name is
	 * not empty, and for VIAWEB also the control port digits and a non-blank password.
	 */
	private boolean validateReceptor() {
		if (this.receptorTypeCombo.getSelectedIndex() > -1) {
			// The pattern checks the digit count and nothing else, so "0" and "99999" pass while
			// "" and "80a" fail.
			if (receptorPortEdit.getText().matches("[0-9]{1,5}")) {
				if(nameTf.getText().trim().isEmpty()) {
					javax.swing.JOptionPane.showMessageDialog(receptorDialog, I18NUtils.getString(I18N_N_Z.THE_FIELD_NAME_IS_REQUIRED),
							I18NUtils.getString(I18N_A_M.INVALID_NAME),
							javax.swing.JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// The control port is checked for blank input and for the same one-to-five-digit
				// pattern after trimming, so " 8080 " passes.
				if(receptorTypeCombo.getSelectedItem() == ReceptorType.VIAWEB) {
					if((StringUtils.isBlank(jtfViaWebPort.getText().trim()) || !jtfViaWebPort.getText().trim().matches("[0-9]{1,5}"))) {
						javax.swing.JOptionPane.showMessageDialog(receptorDialog, I18NUtils.getString(I18N_A_M.INVALID_PORT),
								I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
								javax.swing.JOptionPane.ERROR_MESSAGE);
						return false;
					}
					if(StringUtils.isBlank(jtfViaWebPassword.getText().trim())) {
						javax.swing.JOptionPane.showMessageDialog(receptorDialog, I18NUtils.getString(I18N_N_Z.THE_FIELD_PASSWORD_IS_REQUIRED),
								I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
								javax.swing.JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				return true;
			} else {
				javax.swing.JOptionPane.showMessageDialog(receptorDialog, I18NUtils.getString(I18N_A_M.INVALID_PORT),
						I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				return false;
			}

		} else {
			javax.swing.JOptionPane.showMessageDialog(receptorDialog, I18NUtils.getString(I18N_N_Z.SELECT_A_RECEPTOR),
					I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Fetches the receptors on the calling thread, usually the refresh thread, then queues the
	 * list swap and sort on the event thread so the table model's list only changes there. Finally
	 * it wakes the refresh thread if it is waiting.
	 */
	private void updateReceptorsList() {
		try {			
			// Final so the Runnable below can capture it; the slow fetch happens here, outside the
			// event thread.
			final List <Receptor> recAux = receptorDelegate.getAllReceptors();
			
			EventQueue.invokeLater(new Runnable() {
		        @Override
		        public void run() {
		        	// Emptying the list in place and refilling it keeps the same list object that
		        	// the table model was given.
		        	receptors.removeAll(receptors);
		        	receptors.addAll(recAux);
		        	// The order comes from the sort column and direction that setSortingInfo
		        	// stored in filter, so a header click takes effect on this refresh.
		        	Collections.sort(receptors, new ReceptorComparator(filter));
		        	receptorsTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
		        }
		    });
			
			// notify has to be called while holding the thread object's monitor, or Java throws
			// IllegalMonitorStateException.
			synchronized (updateReceptorList) {
				updateReceptorList.notify();
			}
		} catch (Exception e) {
			javax.swing.JOptionPane.showMessageDialog(this,
					I18NUtils.getString(I18N_N_Z.UNABLE_UPDATE_RECEPTORS_LIST),
					I18NUtils.getString(I18N_N_Z.RECEPTOR_REGISTRATION),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			LOGGER.error("REPAN05: " + LogUtils.getExceptionMessage(e));
		}
	}

	/**
	 * Resets every form field and leaves insert mode as the default for the next open of the
	 * dialog.
	 */
	private void cleanFormReceptora() {
		this.nameTf.setText("");
		this.receptorPortEdit.setText("");
		// Setting a null type fires the combo's action listener, whose else branches hide the
		// warning label and the VIAWEB fields.
		this.receptorTypeCombo.setSelectedItem(null);
		this.jtfViaWebPassword.setText("");
		this.jtfViaWebPort.setText("");
		this.selectedReceptor = null;
	}

	/**
	 * Centers the dialog on the whole screen, not on the parent window, using the dialog's current
	 * size.
	 */
	public void centralizeDialogInWindow(JDialog dialog) {
		java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
		java.awt.Dimension screenSize = toolkit.getScreenSize();
		// The cast applies to the difference before the integer division; on a 1920 by 1080 screen
		// a 298 by 243 dialog goes to x = 1622 / 2 = 811 and y = 837 / 2 = 418.
		int x = (int)(screenSize.getWidth() - dialog.getWidth()) / 2;
		int y = (int)(screenSize.getHeight() - dialog.getHeight()) / 2;
		dialog.setLocation(x, y);
	}

	/**
	 * Receives every click from the table's mouse listener but does nothing; button state is
	 * handled in receptorsTableMouseReleased.
	 */
	private void receptorsTableMouseClicked(java.awt.event.MouseEvent evt) {
	}

	/**
	 * Chooses the warning text by type: beta-integration notice for TECNATEL and VIAS2000,
	 * unencrypted notice for both Pegasus types, multiple-instance notice for VIAWEB. Every other
	 * type, and a null selection, hides the label.
	 */
	private void receptorTypeComboActionPerformed(java.awt.event.ActionEvent evt) {
		if (receptorTypeCombo.getSelectedItem() == ReceptorType.TECNATEL
				|| receptorTypeCombo.getSelectedItem() == ReceptorType.VIAS2000) {			
			jlObservacaoProtocolo.setText(I18NUtils.getString(I18N_A_M.INTEGRATION_IN_BETA_VERSION));
			jlObservacaoProtocolo.setVisible(true);
		} else if (receptorTypeCombo.getSelectedItem() == ReceptorType.PEGASUS 
					|| receptorTypeCombo.getSelectedItem() == ReceptorType.PEGASUS_V2_TCP) {
			jlObservacaoProtocolo.setText(I18NUtils.getString(I18N_A_M.COMMUNICATION_NOT_CRYPTOGRAPHED));
			jlObservacaoProtocolo.setVisible(true);
		} else if (receptorTypeCombo.getSelectedItem() == ReceptorType.VIAWEB) {
			jlObservacaoProtocolo.setText(I18NUtils.getString(I18N_A_M.GPRS_MULTIPLE_INSTANCE_VIAWEB_WARNING));
			jlObservacaoProtocolo.setVisible(true);
		} else {
			jlObservacaoProtocolo.setVisible(false);
		}
		
		// The control port and password fields are visible only for VIAWEB, the same condition
		// saveReceptorButtonActionPerformed and validateReceptor use to read them.
		if(receptorTypeCombo.getSelectedItem() == ReceptorType.VIAWEB) {
			jlViaWebPassword.setVisible(true);
			jlViaWebPort.setVisible(true);
			jtfViaWebPassword.setVisible(true);
			jtfViaWebPort.setVisible(true);
		} else {
			jlViaWebPassword.setVisible(false);
			jlViaWebPort.setVisible(false);
			jtfViaWebPassword.setVisible(false);
			jtfViaWebPort.setVisible(false);
		}
	}

	/**
	 * Applies the column renderers, the selection and header behavior from prepareTable, the
	 * preferred widths and the sort header renderers. It must run after initComponents has created
	 * the columns.
	 */
	private void formatReceptorsTable() {	

		// Column 0 (status) gets an icon renderer; the loop below skips index 0 so this renderer
		// is not replaced.
		receptorsTable.getColumnModel().getColumn(0).setCellRenderer( new IconTableCellRenderer() );
		
		prepareTable(receptorsTable);
		
		// Widths follow the header order and add up to 919 pixels; with AUTO_RESIZE_OFF they stay
		// fixed and the scroll pane scrolls horizontally when the view is narrower.
		receptorsTable.getColumnModel().getColumn(0).setPreferredWidth(50);
		receptorsTable.getColumnModel().getColumn(1).setPreferredWidth(280);
		receptorsTable.getColumnModel().getColumn(2).setPreferredWidth(205);
		receptorsTable.getColumnModel().getColumn(3).setPreferredWidth(100);
		receptorsTable.getColumnModel().getColumn(4).setPreferredWidth(204);
		receptorsTable.getColumnModel().getColumn(5).setPreferredWidth(80);
		
		// One centered renderer is shared by columns 1 to 5, while every column, including 0, gets
		// its own SortHeaderRenderer.
		int numCols = receptorsTable.getColumnCount();
		DefaultTableCellRenderer r = new DefaultTableCellRenderer();
		r.setHorizontalAlignment(SwingConstants.CENTER);
		
		for (int i = 0; i < numCols; i++) {
			if(i > 0) {
				receptorsTable.getColumnModel().getColumn(i).setCellRenderer(r);
			}
			receptorsTable.getColumnModel().getColumn(i).setHeaderRenderer(new SortHeaderRenderer());
		}
	}

	/**
	 * Rebuilds the company choices each time the dialog opens, so new companies appear without
	 * restarting the panel. On failure the error is only logged, and the combo may be left with no
	 * items, since the load runs before the combo is cleared and any later exception stops the
	 * refill.
	 */
	private void populateCompanyCombo() {
		try {
			List<Company> companies = receptorDelegate.getAllCompanies();
			companyCombo.removeAllItems();
			// The first entry is a synthetic company with id 0 and the translated "all" label, so
			// it is the default choice for a new receptor.
			Company all = new Company(0L, I18NUtils.getString(I18N_A_M.ALL_FEMALE));
			companyCombo.addItem(all);
			for (Company c : companies) {
				companyCombo.addItem(c);
			}
			
		} catch (Exception e) {
			LOGGER.error("REPAN06: " + LogUtils.getExceptionMessage(e));
		}
	}
		
	/**
	 * Sets single-row selection without cell or column selection, fixed column order, no
	 * auto-resize and a bold header, then attaches the header click listener used for sorting.
	 */
	private void prepareTable(JTable table) {
		table.getTableHeader().setFont(new java.awt.Font("Arial", 1, 11));
		table.setCellSelectionEnabled(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setRequestFocusEnabled(false);
		// With reordering off, the view column index read in setSortingInfo is also the model
		// column index, so it can be stored directly as the sort field.
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setFocusable(false);
		table.getTableHeader().addMouseListener(new ReceptorsPanelColumnHeaderListener());
	}
	
	/**
	 * On a header click that changes the sort, selects the first row when the list is not empty
	 * and then reloads and re-sorts through updateReceptorsList.
	 */
	private class ReceptorsPanelColumnHeaderListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent evt) {
			if (setSortingInfo(evt)) {
				if(receptors.size() > 0) {	
					// changeSelection(0, 0, false, false) replaces any selection with row 0,
					// column 0.
					receptorsTable.changeSelection(0, 0, false, false);
				}
				updateReceptorsList();
			}
		}
	}
	
	/**
	 * Turns a header click into a sort setting in both the table model and the filter. It returns
	 * false only when the click falls outside every column, for which getColumnIndexAtX returns
	 * -1.
	 */
	private boolean setSortingInfo(MouseEvent evt) {
		JTable table = ((JTableHeader) evt.getSource()).getTable();
		TableColumnModel colModel = table.getColumnModel();

		// The index of the column whose header was clicked
		int vColIndex = colModel.getColumnIndexAtX(evt.getX());

		// If not found, do nothing
		if (vColIndex <= -1) {
			return false;
		}

		// Get the table model (type SortableTableModel)
		SortableTableModel model = (SortableTableModel) table.getModel();
		
		// If this column is already the sort order column `toggle' the sort order
		if (vColIndex == model.getSortingField()) {
			filter.setOrderByDirection(model.isAscendingOrder() ? OrderByDirection.DESC : OrderByDirection.ASC);
			model.setAscendingOrder(!model.isAscendingOrder());
		} else {
			// Clicking a different column resets only the model's ascending flag; the filter's
			// direction stays as it was.
			model.setAscendingOrder(true);
		}
		
		// Set the new sort order column
		model.setSortingField(vColIndex);
		// The filter stores the clicked column's index, which ReceptorComparator receives on the
		// next refresh.
		filter.setOrderByField(vColIndex);
		
		return true;
	}
	
	public JTable getReceptorsTable() {
		return receptorsTable;
	}

	public JToggleButton getToggleActiveReceptorButton() {
		return toggleActiveReceptorButton;
	}


	/**
	 * Returns the panel's own list object, the one that refreshes empty and refill on the event
	 * thread.
	 */
	public List<Receptor> getReceptors() {
		return this.receptors;
	}

	/**
	 * Enables or disables the toggle, edit and delete buttons together; insert is never affected.
	 */
	public void enableReceptorButtons(boolean enable) {
		toggleActiveReceptorButton.setEnabled(enable);
	    editReceptorButton.setEnabled(enable);
	    deleteRepceptorButton.setEnabled(enable);
	}
	
	/**
	 * Wakes the refresh thread when it is waiting because the table was hidden; if the thread is
	 * not waiting, the notify has no effect.
	 */
	public void notifyUpdateReceptorList() {
		synchronized (updateReceptorList) {
			updateReceptorList.notify();
		}
	}
	
	private javax.swing.JButton cancelReceptorButton;
	private javax.swing.JComboBox companyCombo;
	private javax.swing.JButton deleteRepceptorButton;
	private javax.swing.JButton editReceptorButton;
	private javax.swing.JButton insertReceptorButton;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JLabel jlObservacaoProtocolo;
	private javax.swing.JLabel jlViaWebPassword;
	private javax.swing.JLabel jlViaWebPort;
	private javax.swing.JTextField jtfViaWebPassword;
	private javax.swing.JTextField jtfViaWebPort;
	private javax.swing.JTextField nameTf;
	private javax.swing.JDialog receptorDialog;
	private javax.swing.JPanel receptorDialogContentPane;
	private javax.swing.JTextField receptorPortEdit;
	private javax.swing.JComboBox receptorTypeCombo;
	private javax.swing.JScrollPane receptorsPanel;
	private javax.swing.JPanel receptorsPannel;
	private javax.swing.JTable receptorsTable;
	private javax.swing.JButton saveReceptorButton;
	private javax.swing.JToggleButton toggleActiveReceptorButton;
	private static final long serialVersionUID = 1L;
	static Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Loops forever. After each one-second sleep it refreshes while the table is showing;
	 * otherwise it blocks on its own monitor until a notify arrives. InterruptedException and
	 * Error are logged and the loop carries on, so neither one ends the thread.
	 */
	private class UpdateReceptorList extends Thread {		
		public void run() {
			while (true) {
				try {
					sleep(1000);
					// isShowing is true only when the table is on screen, so a hidden panel stops
					// polling the delegate.
					if (receptorsTable.isShowing()) {
						updateReceptorsList();
					} else {
						// wait must be called while holding this monitor; after a notify the loop
						// sleeps one more second before checking visibility again.
						synchronized (this) {
							this.wait();
						}
					}
				} catch (InterruptedException e) {
					LOGGER.error("REPAN07: " + LogUtils.getExceptionMessage(e));
				} catch (Error e) {
					LOGGER.error("updateReceptorList.error: " + LogUtils.getErrorMessage(e));
				}
			}
		}
	}
	
	/**
	 * Starts the receptor and turns the two expected failures into dialogs through the to
	 * callback. A SocketException is reported as the receptor's port being used by another
	 * application, with the port number filled in. An invalid type gets its own message.
	 */
	private void requestReceptorInitialization(Receptor receptor) {
		try {
			initializeReceptor(receptor);			
		} catch (SocketException ex) {
			to.showErrorMessageDialog(I18NUtils.getString(I18N_N_Z.PORT_ALREADY_BEING_USED_ANOTHER_APP, new Object[] { receptor.getPort() }), I18NUtils.getString(I18N_A_M.ATTENTION));
		} catch (InvalidReceptorTypeException ex) {
			to.showErrorMessageDialog(I18NUtils.getString(I18N_A_M.INVALID_RECEIVER_TYPE), 	I18NUtils.getString(I18N_A_M.ATTENTION));			
		}
	}
	
	/**
	 * Stops the receptor at the selected row and sets the button label back to Enable. The caller
	 * has already checked that a row is selected.
	 */
	private void finalizeReceptor() {
		receptorDelegate.finalizeReceptor(this.receptors.get(this.receptorsTable.getSelectedRow()));
		toggleActiveReceptorButton.setText(I18NUtils.getString(I18N_A_M.ENABLE));		
	}
	
	/**
	 * The Disable label is set only after initializeReceptor returns; when it throws, the label
	 * stays as it was.
	 */
	private void initializeReceptor(Receptor receptor) throws SocketException, InvalidReceptorTypeException {
		receptorDelegate.initializeReceptor(receptor, to);
		toggleActiveReceptorButton.setText(I18NUtils.getString(I18N_A_M.DISABLE));
	}
	
	/**
	 * Shown after each successful save or delete, with the receptor dialog as parent so it is
	 * centered over it when the dialog is open.
	 */
	private void showMultipleInstanceMessage() {
		JOptionPane.showMessageDialog(receptorDialog, I18NUtils.getString(I18N_A_M.MULTIPLE_INSTANCE_MODIFICATION_WARNING), 
				I18NUtils.getString(I18N_A_M.ATTENTION), JOptionPane.INFORMATION_MESSAGE);
	}
}
