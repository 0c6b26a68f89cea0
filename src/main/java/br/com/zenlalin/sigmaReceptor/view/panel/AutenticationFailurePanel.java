/*
 * A Swing panel that lists GPRS authentication failures, fetched through the GPRS delegate with a
 * filter bound to the current user, and lets the operator select rows to delete them, disconnect
 * them, or register a failure's IMEI or password against an account code. Each action ends in
 * updateGPRSAutenticationFailureList, which fetches on a SwingWorker, sorts by the model's sort
 * column, refills the failure list in place, reconciles the selection and sets the button states.
 * selectedFailures is the selection state that all handlers share; actions clear it, and refreshes
 * prune it. A background thread triggers a refresh ten seconds after each completed refresh,
 * waiting for the notify that done() sends.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.IGPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.UsuarioGprs;
import br.com.zenlalin.sigmaReceptor.enumeration.CommunicationProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.comparator.GPRSAutenticationFailureComparator;
import br.com.zenlalin.sigmaReceptor.util.exception.AccountHasPgmConfigured;
import br.com.zenlalin.sigmaReceptor.util.exception.ContaAssociadaOutroPainel;
import br.com.zenlalin.sigmaReceptor.util.exception.DifferentViaWebISEPException;
import br.com.zenlalin.sigmaReceptor.util.exception.ISEPAlreadyExistsException;
import br.com.zenlalin.sigmaReceptor.util.exception.MultipleAccountsFoundException;
import br.com.zenlalin.sigmaReceptor.view.tableModel.AutenticationFailureTableModel;
import br.com.zenlalin.sigmaReceptor.view.tableModel.IconTableCellRenderer;
import br.com.zenlalin.sigmaReceptor.view.tableModel.SortHeaderRenderer;
import br.com.zenlalin.sigmaReceptor.view.tableModel.SortableTableModel;
import br.com.zenlalin.util.I18NUtils;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutenticationFailurePanel extends javax.swing.JPanel {
    private static final long serialVersionUID = 1L;
    /** LOG */
	static Logger LOGGER = LogManager.getLogger();

    /**
     * Rows shown in the table; done() refreshes it by emptying and refilling this same list object
     * instead of assigning a new one.
     */
    private List<GPRSAutenticationFailure> autenticationFailures;
    /**
     * Failures the user has ticked in column 0 or via select-all; its size drives which buttons
     * are enabled, and entries are matched against refreshed rows with equals.
     */
    ArrayList<GPRSAutenticationFailure> selectedFailures = new ArrayList<GPRSAutenticationFailure>();
    IGPRSDelegate gprsDelegate;
    /**
     * Opened when registering an account code matches several accounts, so the user can choose
     * one.
     */
    private SwitchAccountDialog switchAccounts;
    /**
     * Ten column titles; the first is empty because column 0 is the selection column, and the
     * order must match the column indexes used in formatAutenticationFailuresTable and the sort
     * comparator.
     */
    String[] header = { "", I18NUtils.getString(I18N_N_Z.STATUS), I18NUtils.getString(I18N_A_M.COMPANY), I18NUtils.getString(I18N_A_M.ACCOUNT),
    I18NUtils.getString(I18N_A_M.IMEI_SLASH_PASSWORD), I18NUtils.getString(I18N_N_Z.PORT), I18NUtils.getString(I18N_A_M.FAILURE), 
    I18NUtils.getString(I18N_A_M.DATE_SLASH_TIME), I18NUtils.getString(I18N_A_M.HOSTNAME), I18NUtils.getString(I18N_A_M.MAC)
   	};
    /**
     * Receives the show/hide signal for the authentication-failure warning after every refresh.
     */
    private TOUpdateInterface toui;
    /**
     * Periodic refresher; done() calls notify on this object, so it must be assigned before the
     * first refresh completes.
     */
    UpdateAuthenticationFailureList updateAuthenticationFailureList;
    /**
     * Built once in the constructor and reused for every fetch.
     */
    private ConnectionListFilter filter;
    
    private  JPanel AutenticationFailurePane;
    private  JScrollPane autenticationFailureScrollPane;
    private  JTable autenticationFailureTable;
    private  JButton cleanFailureListButton;
    private  JButton failureDisconnect;
    private  JLabel jLabel1;
    private  JPanel jPanel1;
    private JDialog jdSwitchAccounts;
    private JCheckBox selectAllFailuresChecbox;
    private  JButton updateCentralButton;

    /**
     * Each step depends on the one before: the filter must exist before the first fetch, the
     * fetched list must exist before initComponents builds the table model from it, and the
     * columns must exist before formatting. The refresher thread starts last. Both exception kinds
     * are logged and rethrown wrapped, so a failed fetch aborts construction of the panel.
     */
    public AutenticationFailurePanel(boolean isInStation, TOUpdateInterface toui, UsuarioGprs currentUser) throws SQLException, Exception {
        try {
        this.gprsDelegate = new GPRSDelegate();
        this.switchAccounts = new SwitchAccountDialog(this);
        setUserFilter(currentUser);
        this.autenticationFailures = this.gprsDelegate.getAllAutenticationFailures(filter);
        this.toui = toui;
        initComponents();
        
        formatAutenticationFailuresTable(isInStation);
        updateAuthenticationFailureList = new UpdateAuthenticationFailureList();
        updateAuthenticationFailureList.start();
        } catch(SQLException ex){
			LOGGER.error("AUPAN01:"+LogUtils.getExceptionMessage(ex));
        	throw new SQLException(ex);
        }catch(Exception ex){
        	LOGGER.error("AUPAN02:"+LogUtils.getExceptionMessage(ex));
        	throw new Exception(ex);
        }
        
    }
    
    /**
     * An empty account means the filter is narrowed only by the given user.
     */
    private void setUserFilter(UsuarioGprs currentUser){
    	this.filter = new ConnectionListFilter();
    	filter.setAccount("");
    	filter.setCurrentUser(currentUser);
    }

    private void initComponents() {
    	this.jdSwitchAccounts = new JDialog();
        this.AutenticationFailurePane = new JPanel();
        this.autenticationFailureScrollPane = new JScrollPane();
        this.autenticationFailureTable = new JTable();
        this.jLabel1 = new JLabel();
        this.jPanel1 = new JPanel();
        this.cleanFailureListButton = new JButton();
        this.updateCentralButton = new JButton();
        this.failureDisconnect = new JButton();
        this.selectAllFailuresChecbox = new JCheckBox();

        // Gives the dialog a 700x300 layout area inside an 800x400 minimum size; nothing is added
        // to it here.
        GroupLayout jdSwitchAccountsLayout = new GroupLayout(jdSwitchAccounts.getContentPane());
        jdSwitchAccounts.setMinimumSize(new java.awt.Dimension(800,400));
        jdSwitchAccounts.getContentPane().setLayout(jdSwitchAccountsLayout);
        jdSwitchAccountsLayout.setHorizontalGroup(
            jdSwitchAccountsLayout.createParallelGroup(Alignment.LEADING)
                .addGap(0, 700, Short.MAX_VALUE)
        );
        jdSwitchAccountsLayout.setVerticalGroup(
            jdSwitchAccountsLayout.createParallelGroup(Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
        );
        // Refreshes whenever the pane becomes visible, so the data is current when the user
        // switches to it.
        AutenticationFailurePane.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                AutenticationFailurePaneComponentShown(evt);
            }
        });

        autenticationFailureScrollPane.setPreferredSize(new java.awt.Dimension(500, 402));

        autenticationFailureTable.setFont(new Font("Arial", 0, 11)); // NOI18N
        // The model is built from the list fetched in the constructor, with the ten-entry header.
        autenticationFailureTable.setModel(new AutenticationFailureTableModel(autenticationFailures, header));
        autenticationFailureTable.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                autenticationFailureTableMouseReleased(evt);
            }
        });
        autenticationFailureScrollPane.setViewportView(autenticationFailureTable);

        jLabel1.setFont(new Font("Arial", 0, 11)); // NOI18N
        jLabel1.setText(I18NUtils.getString(I18N_A_M.FAILURES_OCCURRED_IN_THE_LAST_48_HOURS));

        cleanFailureListButton.setFont(new Font("Arial", 0, 11)); // NOI18N
        cleanFailureListButton.setText(I18NUtils.getString(I18N_A_M.DELETE));
        // The action buttons start disabled; only a refresh that finds a non-empty selection
        // enables them.
        cleanFailureListButton.setEnabled(false);
        cleanFailureListButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cleanFailureListButtonActionPerformed(evt);
            }
        });

        updateCentralButton.setFont(new Font("Arial", 0, 11)); // NOI18N
        updateCentralButton.setText(I18NUtils.getString(I18N_N_Z.REGISTER));
        updateCentralButton.setEnabled(false);
        updateCentralButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateCentralButtonActionPerformed(evt);
            }
        });
        
        failureDisconnect.setFont(new Font("Arial", 0, 11));
        failureDisconnect.setText(I18NUtils.getString(I18N_A_M.DISCONNECT));
        failureDisconnect.setEnabled(false);
        failureDisconnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                failureDisconnectActionPerformed(evt);
            }
        });

        selectAllFailuresChecbox.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        selectAllFailuresChecbox.setText(I18NUtils.getString(I18N_N_Z.SELECT_ALL_FEMALE));
        selectAllFailuresChecbox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        selectAllFailuresChecbox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        selectAllFailuresChecbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectAllFailuresChecboxActionPerformed(evt);
            }
        });

        // Check box on the left, then a stretchable gap of at least 298 that pushes the three
        // buttons to the right edge.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(selectAllFailuresChecbox)
                    .addPreferredGap(ComponentPlacement.RELATED, 298, Short.MAX_VALUE)
                    .addComponent(updateCentralButton)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(cleanFailureListButton)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(failureDisconnect)
                    .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(selectAllFailuresChecbox)
                        .addComponent(cleanFailureListButton)
                        .addComponent(updateCentralButton)
                        .addComponent(failureDisconnect))
                    .addContainerGap())
        );

        GroupLayout AutenticationFailurePaneLayout = new GroupLayout(AutenticationFailurePane);
        AutenticationFailurePane.setLayout(AutenticationFailurePaneLayout);
        AutenticationFailurePaneLayout.setHorizontalGroup(
            AutenticationFailurePaneLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(AutenticationFailurePaneLayout.createSequentialGroup()
                    .addGroup(AutenticationFailurePaneLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, AutenticationFailurePaneLayout.createSequentialGroup()
                            .addGap(14, 14, 14)
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(AutenticationFailurePaneLayout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(jLabel1))
                        .addComponent(autenticationFailureScrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        // The scroll pane takes all spare height, starting at 367; the label and the button row
        // keep their preferred heights below it.
        AutenticationFailurePaneLayout.setVerticalGroup(
            AutenticationFailurePaneLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, AutenticationFailurePaneLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(autenticationFailureScrollPane, GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabel1)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(AutenticationFailurePane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(AutenticationFailurePane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }                        

    /**
     * Any showing of the pane triggers a fresh fetch.
     */
    private void AutenticationFailurePaneComponentShown(ComponentEvent evt) {                                                        
       updateGPRSAutenticationFailureList();
    }                                                       

    /**
     * Ticked: every listed failure becomes selected. Unticked: the selection is emptied. The
     * refresh then sets the button states from the new selection size.
     */
    private void selectAllFailuresChecboxActionPerformed(ActionEvent evt) {                                                         
        selectedFailures.clear();
        if (selectAllFailuresChecbox.isSelected()){
        	for (GPRSAutenticationFailure c : autenticationFailures) {
        		selectedFailures.add(c);	
        	}
        }
        updateGPRSAutenticationFailureList();
 
    }                                                        

    /**
     * Registration works on a single failure only. Passing null as the account code makes
     * updateCentralImeiOrPassword use the failure's own code or ask for one. The selection is
     * cleared afterwards whatever the outcome.
     */
    private void updateCentralButtonActionPerformed(ActionEvent evt) {                                                    
        if (selectedFailures.size() == 1) {
        	GPRSAutenticationFailure f = selectedFailures.get(0);
        	updateCentralImeiOrPassword(f, null);
        	selectedFailures.clear();
        	selectAllFailuresChecbox.setSelected(false);
        	updateGPRSAutenticationFailureList();        	
        }
    }                                                   

    private void cleanFailureListButtonActionPerformed(ActionEvent evt) {                                                       
        // The options are listed YES then NO, so YES_OPTION (index 0) maps to the first, and NO is
        // the default button.
        String[] options = {I18NUtils.getString(I18N_N_Z.YES), I18NUtils.getString(I18N_N_Z.NO)};
        int ret = JOptionPane.showOptionDialog(
                this, 
                I18NUtils.getString(I18N_N_Z.REALLY_WANT_DELETE_AUTHENTICATION_FAILURE_HISTORY), 
                I18NUtils.getString(I18N_A_M.AUTHENTICATION_FAILURE_HISTORY), 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.QUESTION_MESSAGE, 
                null, 
                options, 
                options[1]);
        if (ret == JOptionPane.YES_OPTION) {
	        try {
	        	// Deletes by id, one call per selected failure. An exception stops the loop
	        	// partway, skips the clearing below, and leaves the selection as it was.
	        	for (GPRSAutenticationFailure f : selectedFailures) {
	        		gprsDelegate.deleteFailure(f.getId());
	        	}
	        	// Waits two seconds on the calling thread before the refresh, so the list is
	        	// fetched only after that pause.
	        	Thread.sleep(2000);
	        	selectedFailures.clear();
	        	selectAllFailuresChecbox.setSelected(false);
	        	updateGPRSAutenticationFailureList();
	        }
	        catch (Exception e) {
				LOGGER.error("AUPAN03: "+LogUtils.getExceptionMessage(e));
	        	JOptionPane.showMessageDialog(
	                    this, 
	                    I18NUtils.getString(I18N_N_Z.UNABLE_DELETE_AUTHENTICATION_FAILURE_HISTORY), 
	                    I18NUtils.getString(I18N_A_M.AUTHENTICATION_FAILURE_HISTORY), 
	                    JOptionPane.ERROR_MESSAGE);
	        }
        }
    }                                                      

    private void failureDisconnectActionPerformed(ActionEvent evt) {                                                      
		try {
			// The status is set to 0 on each failure before it is handed to the delegate. As with
			// delete, a failure in the loop keeps the selection and shows the error dialog.
			for (GPRSAutenticationFailure failure : selectedFailures) {
				failure.setConnectionStatus(0);;
				gprsDelegate.disconnectNonIdentifyedClient(failure);
			}
			Thread.sleep(2000);
			selectedFailures.clear();
        	selectAllFailuresChecbox.setSelected(false);
        	updateGPRSAutenticationFailureList();
		}
		catch (Exception e) {
			LOGGER.error("AUPAN04: "+LogUtils.getExceptionMessage(e));
			JOptionPane.showMessageDialog(this, I18NUtils.getString(I18N_N_Z.UNABLE_DISCONNECT), I18NUtils.getString(I18N_A_M.DISCONNECT),
			JOptionPane.ERROR_MESSAGE);
		}
    }                                                     

    private void autenticationFailureTableMouseReleased(MouseEvent evt) {                                                        
    	// Only clicks in column 0 toggle selection. The view row is used directly as a list index,
    	// which holds because done() sorts the list itself instead of using a table sorter.
    	if (autenticationFailureTable.getSelectedRow() > -1 && autenticationFailureTable.getSelectedColumn() == 0) {
    		int selectedRow = autenticationFailureTable.getSelectedRow();
    		GPRSAutenticationFailure f = autenticationFailures.get(selectedRow);
    		// Toggles membership by equals. Adding marks the object selected; removing leaves its
    		// selected flag as it is, and the refresh does not reset it.
    		if (selectedFailures.contains(f)) {
    			selectedFailures.remove(f);
    		}
    		else {
    			f.setSelected(true);
    			selectedFailures.add(f);
    		}
    		updateGPRSAutenticationFailureList();
    	}
    }                                                       

    /**
     * Column widths depend on the mode. In station mode column 5 is hidden by setting its minimum,
     * maximum and preferred widths to 0, and columns 8 and 9 keep their default widths. In the
     * other mode all ten columns get a width.
     */
    private void formatAutenticationFailuresTable(boolean isInStation) {
        prepareTable(autenticationFailureTable);
        autenticationFailureTable.getColumnModel().getColumn(0).setPreferredWidth(20);
        if (isInStation) {
        	autenticationFailureTable.getColumnModel().getColumn(1).setPreferredWidth(70);
    		autenticationFailureTable.getColumnModel().getColumn(2).setPreferredWidth(259);
    		autenticationFailureTable.getColumnModel().getColumn(3).setPreferredWidth(90);
    		autenticationFailureTable.getColumnModel().getColumn(4).setPreferredWidth(193);
    		autenticationFailureTable.getColumnModel().getColumn(5).setMinWidth(0);
    		autenticationFailureTable.getColumnModel().getColumn(5).setMaxWidth(0);
    		autenticationFailureTable.getColumnModel().getColumn(5).setPreferredWidth(0);
    		autenticationFailureTable.getColumnModel().getColumn(6).setPreferredWidth(190);
    		autenticationFailureTable.getColumnModel().getColumn(7).setPreferredWidth(170);
        } else {
	        autenticationFailureTable.getColumnModel().getColumn(1).setPreferredWidth(60);
	        autenticationFailureTable.getColumnModel().getColumn(2).setPreferredWidth(200);
	        autenticationFailureTable.getColumnModel().getColumn(3).setPreferredWidth(80);
	        autenticationFailureTable.getColumnModel().getColumn(4).setPreferredWidth(192);
	        autenticationFailureTable.getColumnModel().getColumn(5).setPreferredWidth(80);
	        autenticationFailureTable.getColumnModel().getColumn(6).setPreferredWidth(180);
	        autenticationFailureTable.getColumnModel().getColumn(7).setPreferredWidth(180);
	        autenticationFailureTable.getColumnModel().getColumn(8).setPreferredWidth(120);
	        autenticationFailureTable.getColumnModel().getColumn(9).setPreferredWidth(120);
        }
        // Column 1 is drawn by the icon renderer. The loop below starts at 1 and centres only
        // columns from 2 up, so column 1 keeps the icon renderer. Column 0 gets neither a centring
        // renderer nor a sort header.
        autenticationFailureTable.getColumnModel().getColumn(1).setCellRenderer(new IconTableCellRenderer());
        int numCols = autenticationFailureTable.getColumnCount();

        DefaultTableCellRenderer r = new DefaultTableCellRenderer();
        r.setHorizontalAlignment(SwingConstants.CENTER);
        
        for (int i=1; i<numCols; i++) {
        	if (i > 1) {
        		autenticationFailureTable.getColumnModel().getColumn(i).setCellRenderer(r);
        	}
        	autenticationFailureTable.getColumnModel().getColumn(i).setHeaderRenderer(new SortHeaderRenderer());
        }
        autenticationFailureTable.getTableHeader().setFont(new java.awt.Font("Arial", 1, 11));
        // Header clicks go to setSortingInfo, which changes the model's sort field and order; the
        // resort itself happens in the next refresh.
        autenticationFailureTable.getTableHeader().addMouseListener(new AutenticationFailureColumnHeaderListener());
 
    }
    
    /**
     * Turns off cell selection, focus and column reordering. Column indexes are fixed throughout
     * this class, so dragging columns must stay off.
     */
    private void prepareTable(JTable table) {
        table.getTableHeader().setFont(new java.awt.Font("Arial", 1, 11));
        table.setCellSelectionEnabled(false);
        table.setRequestFocusEnabled(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.setFocusable(false);
    }
    
    /**
     * With a null code, the failure's own account code is used if it has one; otherwise the user
     * is asked, and cancelling the prompt returns without any change. On success the client is
     * disconnected when canDisconnect allows, its status is set to 0, and Power Series receptors
     * get a second notice. A false result on TCP asks for another code and recurses with it; any
     * other protocol just reports that the account is not registered.
     */
    private void updateCentralImeiOrPassword(GPRSAutenticationFailure f, String idCentral) {
        //Get central's id from the user
    	if (idCentral == null) {
	    	if (f.getIdCentral() == null) {
		        idCentral = JOptionPane.showInputDialog(
		                this, 
		                I18NUtils.getString(I18N_A_M.INFORM_ACCOUNT_CODE_COLON), 
		                I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD), 
		                JOptionPane.PLAIN_MESSAGE
		        );
		        if (idCentral == null) {
		        	return;
		        }
	    	}
	    	else {
	    		idCentral = f.getIdCentral();
	    	}
    	}

        //Update on DB
        try {
            boolean ret = gprsDelegate.updateCentralImeiOrPassword(f, idCentral);
            if (ret) {
            	if (f.canDisconnect()) {
            		gprsDelegate.disconnectNonIdentifyedClient(f);
            	}
            	f.setConnectionStatus(0);
                JOptionPane.showMessageDialog(
                        this,
                        I18NUtils.getString(I18N_A_M.ACCOUNT_UPDATED_SUCCESSFULLY),
                        I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD),
                        JOptionPane.INFORMATION_MESSAGE
                );
                if (ReceptorType.POWER_SERIES.equals(f.getReceptorType())) {
                	JOptionPane.showMessageDialog(
                        this,
                        I18NUtils.getString(I18N_A_M.REGISTER_ACCESS_CODE),
                        I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD),
                        JOptionPane.INFORMATION_MESSAGE
                    );
                }
            }
            else {
            	// The recursion goes one level per code the user enters and ends when the user
            	// cancels or the update succeeds or throws.
            	if (f.getReceptorType().getCommunicationProtocol() == CommunicationProtocol.TCP) {
            		idCentral = null;
            		idCentral = JOptionPane.showInputDialog(
    		                this, 
    		                I18NUtils.getString(I18N_A_M.ACCOUNT_DONT_EXISTS_INFORM_ACCOUNT_CODE), 
    		                I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD), 
    		                JOptionPane.PLAIN_MESSAGE
    		        );
            		if (idCentral != null) {
            			updateCentralImeiOrPassword(f, idCentral);
            		}
            	}
            	else {
	            	JOptionPane.showMessageDialog(
                            this,
                            I18NUtils.getString(I18N_A_M.ACCOUNT_NOT_REGISTERED)
	            	);
            	}
            }
        } catch (AccountHasPgmConfigured e) {
            JOptionPane.showMessageDialog(
                    this,
                    I18NUtils.getString(I18N_A_M.ACCOUNT_HAS_PGM_CONFIGURED, new Object[]{idCentral}),
                    I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD),
                    JOptionPane.ERROR_MESSAGE
            );
        } catch (DifferentViaWebISEPException e) {
            JOptionPane.showMessageDialog(
                    this,
                    I18NUtils.getString(I18N_N_Z.UNABLE_UPDATE_ACCOUNT_DIFFERENT_ISEP),
                    I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD),
                    JOptionPane.ERROR_MESSAGE
            );
        } catch (ContaAssociadaOutroPainel e) {
            JOptionPane.showMessageDialog(
                    this,
                    I18NUtils.getString(I18N_N_Z.UNABLE_UPDATE_ACCOUNT_ASSOCIATED_PANEL),
                    I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD),
                    JOptionPane.ERROR_MESSAGE
            );
        } catch (ISEPAlreadyExistsException e) {
            JOptionPane.showMessageDialog(
                    this,
                    I18NUtils.getString(I18N_N_Z.UNABLE_UPDATE_ACCOUNT_IMEI_ALREADY_REGISTERED),
                    I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD),
                    JOptionPane.ERROR_MESSAGE
            );
        } catch (MultipleAccountsFoundException e) {
            // Several accounts matched, so the choice is handed to the switch-account dialog with
            // the code and the failure.
            this.switchAccounts.showDialog(idCentral, f);            
        } catch(Exception e){
        	// Of the other exceptions, only messages containing the ACKDBCENTRAL01 tag get a log
        	// line and the "IMEI already registered" dialog; every other exception ends the method
        	// with no dialog or log.
        	if (e.getMessage() != null && e.getMessage().indexOf("ACKDBCENTRAL01") > -1) {  
        		LOGGER.error("AUPAN05: "+LogUtils.getExceptionMessage(e));
	            JOptionPane.showMessageDialog(
	                    this,
	                    I18NUtils.getString(I18N_N_Z.UNABLE_UPDATE_ACCOUNT_IMEI_ALREADY_REGISTERED),
	                    I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD),
	                    JOptionPane.ERROR_MESSAGE
	            );
        	}
        }
    }
    
    /**
     * Loop: sleep ten seconds, start a refresh, then wait until a refresh's done() notifies this
     * object. So the next timer starts only after a refresh finishes, from any source. An
     * interrupt during the sleep or the wait ends the thread after logging.
     */
    class UpdateAuthenticationFailureList extends Thread {
    	
    	public void run() {
	    	try {
		    	while (true) {
		    		sleep(10000);
			    	updateGPRSAutenticationFailureList();
	    			synchronized(this) {
	    				wait();
	    			}
		    	}
	    	} catch (InterruptedException e) {
				LOGGER.error("AUPAN06: "+LogUtils.getExceptionMessage(e));
	    	}
    	}
    }
    
    /**
     * After a valid sort click, selects the top-left cell when rows exist and refreshes so the
     * list is resorted with the new settings.
     */
    public class AutenticationFailureColumnHeaderListener extends MouseAdapter {
        public void mouseClicked(MouseEvent evt) {
            if (setSortingInfo(evt)) {
                if (autenticationFailures.size() > 0) {
                    autenticationFailureTable.changeSelection(0, 0, false, false);
                }
                updateGPRSAutenticationFailureList();
            }
        }
    }
    
    /**
     * Returns false when the click falls on column 0 or outside every column (index -1), so those
     * clicks never sort. Clicking the current sort column flips the order; clicking another column
     * sorts ascending. Example: sorted on column 3 ascending, clicking 3 gives descending; then
     * clicking 5 gives column 5 ascending.
     */
    private boolean setSortingInfo(MouseEvent evt) {
        JTable table = ((JTableHeader) evt.getSource()).getTable();
        TableColumnModel colModel = table.getColumnModel();
        int vColIndex = colModel.getColumnIndexAtX(evt.getX());
        if (vColIndex <= 0) {
            return false;
        }
        SortableTableModel model = (SortableTableModel) table.getModel();
        if (vColIndex == model.getSortingField()) {
            boolean newOrder = !model.isAscendingOrder();
            model.setAscendingOrder(newOrder);
        } else {
            model.setAscendingOrder(true);
        }
        model.setSortingField(vColIndex);
        return true;
    }
    
    /**
     * Only the creation and scheduling of the worker run under this lock. The fetch runs later on
     * a worker thread, and done() runs later on the Swing event thread.
     */
    public synchronized void updateGPRSAutenticationFailureList() {
		SwingWorker<List<GPRSAutenticationFailure>, Void> worker1;
		try {
			worker1 = new SwingWorker<List<GPRSAutenticationFailure>, Void>() {
				//Búsqueda en segundo plano 
				public List<GPRSAutenticationFailure> doInBackground() {
					try {
			        	return gprsDelegate.getAllAutenticationFailures(filter);			        	
					} catch (SQLException e) {
						LOGGER.error("AUPAN07: "+LogUtils.getExceptionMessage(e));
					} catch (Exception e) {
						LOGGER.error("AUPAN08: "+LogUtils.getExceptionMessage(e));
					}
					return null;
				}
				//Actualiza los datos después de la búsqueda 
				public void done(){
					List<GPRSAutenticationFailure> failures = null;
					try {
						// A null result, or an exception from get, leaves failures null, so the
						// listed rows stay unchanged below.
						failures = get();
					} catch (InterruptedException e) {
						LOGGER.error("AUPAN09: "+LogUtils.getExceptionMessage(e));
					} catch (ExecutionException e) {
						LOGGER.error("AUPAN10: "+LogUtils.getExceptionMessage(e));
					}
					AutenticationFailureTableModel model = (AutenticationFailureTableModel) autenticationFailureTable.getModel();
					if (failures != null) {
						// Sorts the fetched rows with the model's current sort field and
						// direction, so a header click takes effect here.
						Collections.sort(failures, new GPRSAutenticationFailureComparator(model.getSortingField(), model.isAscendingOrder()));
						
						// Replace the listed failures with the fetched ones
						autenticationFailures.removeAll(autenticationFailures);
						autenticationFailures.addAll(failures);
					}
					
					// Shows the warning when there are authentication failures
					toui.setVisibleAuthenticationFailureWarning(failures != null && failures.size() > 0);
					
					// The label is reset to REGISTER each time and changed to ENABLE below only
					// for a single UDP selection.
					updateCentralButton.setText(I18NUtils.getString(I18N_N_Z.REGISTER));
		            // Button states and selection pruning are updated only while the table is on
		            // screen; a hidden panel keeps stale selections until it is shown again.
		            if (autenticationFailureTable.isShowing()) {
		            	failureDisconnect.setEnabled(selectedFailures.size() > 0);
		            	cleanFailureListButton.setEnabled(selectedFailures.size() > 0);
		            	// A single selection enables registration, and disconnect follows that
		            	// failure's canDisconnect. With zero or several selections, registration
		            	// stays off and disconnect needs a non-empty selection in which every
		            	// entry can disconnect. Example: three selected with one not
		            	// disconnectable gives a disabled disconnect button.
		            	if (selectedFailures.size() == 1) {
		            		updateCentralButton.setEnabled(true);
		            		if (selectedFailures.get(0).getReceptorType().getCommunicationProtocol() == CommunicationProtocol.UDP) {
		            			updateCentralButton.setText(I18NUtils.getString(I18N_A_M.ENABLE));
		            		}
		            		if ((selectedFailures.get(0)).canDisconnect()) {
		            			failureDisconnect.setEnabled(true);
		            		}
		            		else {
		            			failureDisconnect.setEnabled(false);
		            		}
		            	}
		            	else {
		            		updateCentralButton.setEnabled(false);
		            		boolean showDisconnectButton = selectedFailures.size() > 0;
		            		for (GPRSAutenticationFailure selected : selectedFailures) {
		            			if (!selected.canDisconnect()) {
		            				showDisconnectButton = false;
		            			}
		            		}
		            		failureDisconnect.setEnabled(showDisconnectButton);
		            	}
		            	
		            	{// update selected accounts when update list 
			            	// Runs after the button states are set, so those states count entries
			            	// that may be pruned here. Matches by equals: a selection still listed
			            	// marks the refreshed object selected, and one that is gone is removed
			            	// through the iterator to avoid a concurrent modification error.
			            	Iterator<GPRSAutenticationFailure> it = selectedFailures.iterator();
			            	while (it.hasNext()) {
			            		GPRSAutenticationFailure f = (GPRSAutenticationFailure) it.next();
			            		int index = autenticationFailures.indexOf(f);
			            		if (index > -1) {
				            		GPRSAutenticationFailure foundFailure = autenticationFailures.get(index);
				            		foundFailure.setSelected(true);
				            	}
			            		else {
			            			it.remove();
			            		}
			            	}
		            	}
		            	
		            	autenticationFailureTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		            }
		            // Wakes the periodic thread so its next ten-second wait starts. The notify is
		            // sent on every completion, including failed fetches and hidden tables.
		            synchronized(updateAuthenticationFailureList) {
		            	updateAuthenticationFailureList.notify();
		            }
				}
			};
			worker1.execute();
		} catch (Exception e) {
			LOGGER.error("AUPAN11: "+LogUtils.getExceptionMessage(e));
		}
    }
    
    /**
     * Gives callers the table itself.
     */
    public JTable getAutenticationFailuresTable(){
		return this.autenticationFailureTable;
    }

}
