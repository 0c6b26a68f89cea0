/*
 * Builds the connections tab: a table of centrals, reloaded through the GPRS delegate every five
 * seconds while it is on screen, with one command tab per module family below it. Ticks on rows
 * survive reloads through selectedCustomers, keyed by customer id, and ticking a row brings up its
 * family's tab. Each command button goes through commandButton and then send: a permission check,
 * then a preparer that validates the fields and returns a CentralCommand. That command runs once
 * for each ticked central of the family and is then logged. ResponseMessageUpdater threads feed
 * some answer areas; the rest are only exposed through getters.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.IGPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.ILogDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.LogDelegate;
import br.com.zenlalin.sigmaReceptor.business.factory.JflActive100CommandFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandLog;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.PegasusCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.UsuarioGprs;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.business.thread.ResponseMessageUpdater;
import br.com.zenlalin.sigmaReceptor.enumeration.ConnectionType;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.OrderByDirection;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.enumeration.UserPermission;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.PegasusV2CommandParametersPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.exception.PegasusV2InvalidParameterException;
import br.com.zenlalin.sigmaReceptor.view.tableModel.CentralTableCellRenderer;
import br.com.zenlalin.sigmaReceptor.view.tableModel.ConnectionTableModel;
import br.com.zenlalin.sigmaReceptor.view.tableModel.IconTableCellRenderer;
import br.com.zenlalin.sigmaReceptor.view.tableModel.SortHeaderRenderer;
import br.com.zenlalin.util.I18NUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connections tab: the panels known to the receivers, and the commands the desktop can send them, grouped by module
 * family, with the panels' answers.
 */
public class ConnectionPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	static Logger LOGGER = LogManager.getLogger();

	/** Rows asked of the database (SELECT TOP n). */
	private static final int LIST_LIMIT = 500;
	/**
	 * Period of the reload timer; a tick does nothing while the table is not on screen.
	 */
	private static final int REFRESH_MILLIS = 5000;
	/**
	 * Index of the port title in header: tick, status, company, client, account, partition,
	 * module, port gives 7. In station mode that column is shrunk to zero width.
	 */
	private static final int PORT_COLUMN = 7;
	/**
	 * Style 0 is Font.PLAIN; row applies this font to every component it lays out.
	 */
	private static final Font FONT = new Font("Arial", 0, 11);

	/**
	 * A button sends its command only to ticked centrals whose type is in the button's set. The
	 * PGM text command goes to all three types here; the other PPA buttons go to PPA alone.
	 */
	private static final Set<ReceptorType> PPA_STYLE_PGM = EnumSet.of(ReceptorType.PPA, ReceptorType.TECNATEL, ReceptorType.COMPATEC);
	private static final Set<ReceptorType> PPA = EnumSet.of(ReceptorType.PPA);
	/**
	 * These four types share one tab; narrower sets inside intelbrasCommands limit some buttons to
	 * the types that accept them.
	 */
	private static final Set<ReceptorType> INTELBRAS = EnumSet.of(ReceptorType.INTELBRAS, ReceptorType.INTELBRAS_4010SMART,
			ReceptorType.INTELBRAS_1000UN, ReceptorType.INTELBRAS_8000);
	private static final Set<ReceptorType> JFL_M300 = EnumSet.of(ReceptorType.JFL_M300, ReceptorType.JFL_M300_ETH, ReceptorType.JFL_M300_PLUS);
	/**
	 * The JFL_ACTIVE20 and JFL_ACTIVE100 sets are joined into one tab, but each row of that tab
	 * sends only to its own set.
	 */
	private static final Set<ReceptorType> JFL_ACTIVE20 = EnumSet.of(ReceptorType.JFL_ACTIVE20, ReceptorType.JFL_ACTIVE32,
			ReceptorType.JFL_ACTIVE20V3, ReceptorType.JFL_VULCANO);
	private static final Set<ReceptorType> JFL_ACTIVE100 = EnumSet.of(ReceptorType.JFL_ACTIVE100_BUS, ReceptorType.JFL_ACTIVE_5);

	/** Builds the command from the fields (refusing bad input with an IllegalArgumentException) before it is sent. */
	private interface CommandPreparer {
		/**
		 * send calls this before it looks for ticked centrals, so bad input is reported even when
		 * nothing is ticked. The values read here are the same for every target.
		 */
		CentralCommand prepare() throws Exception;
	}

	private interface CentralCommand {
		/**
		 * Runs once per target; an exception stops the remaining targets.
		 */
		void send(Central central) throws Exception;
	}

	/** Combo item: a text and the value the command carries. */
	private static final class Option {
		/**
		 * value may be null, as for the "-" choice of the PPA connection type. Callers cast it to
		 * whatever type the combo was built with.
		 */
		private final String label;
		private final Object value;

		Option(String label, Object value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Titles in the order of ConnectionTableModel's columns: index 0 is the tick column with no
	 * title, 4 is the account used as the first sort, and 7 is the port. Adding or moving a title
	 * shifts PORT_COLUMN and the sort indices sent to the filter.
	 */
	private final String[] header = { "", I18NUtils.getString(I18N_N_Z.STATUS), I18NUtils.getString(I18N_A_M.COMPANY), I18NUtils.getString("CLIENT"),
			I18NUtils.getString(I18N_A_M.ACCOUNT), I18NUtils.getString(I18N_N_Z.PARTITION), I18NUtils.getString("MODULE"), I18NUtils.getString(I18N_N_Z.PORT),
			I18NUtils.getStringNoColon(I18N_A_M.COMMUNICATION_MEAN_COLON.name()), I18NUtils.getString("SIGNAL_LEVEL"),
			I18NUtils.getString("SIM_CARD"), I18NUtils.getStringNoColon(I18N_N_Z.OPERATOR_FEMALE_COLON.name()),
			I18NUtils.getString("LAST_RECEPTION"), I18NUtils.getString("KEEP_ALIVE_FAILURE"), I18NUtils.getString("MONITORING"), I18NUtils.getString(I18N_A_M.HOSTNAME),
			I18NUtils.getString(I18N_A_M.MAC) };

	private final IGPRSDelegate gprsDelegate = new GPRSDelegate();
	private final ILogDelegate logDelegate = new LogDelegate();
	private final ConnectionListFilter filter = new ConnectionListFilter();
	/**
	 * The same list instance is handed to the table model, so it is refilled in place. The table
	 * has no row sorter and column reordering is off, so a view row or column index is also an
	 * index here.
	 */
	private final List<Central> connections = new ArrayList<>();
	/** CD_CLIENTE of the ticked rows. */
	private final Set<Long> selectedCustomers = new HashSet<>();
	/**
	 * Maps each receptor type to the index of its command tab, filled by addFamilyTab in order; a
	 * type added to two families keeps the later tab.
	 */
	private final Map<ReceptorType, Integer> familyTabs = new HashMap<>();

	private final JTable connectionsTable = new JTable();
	private final JTextField accountField = new JTextField(10);
	private final JTabbedPane commandsPane = new JTabbedPane();
	/**
	 * A single space keeps the label's height in the top row before the first message.
	 */
	private final JLabel sentLabel = new JLabel(" ");

	/**
	 * The panel never writes to these areas itself; they are reached through the getters at the
	 * end.
	 */
	private final JTextArea vias2000CommandResponseTextArea = answerArea();
	private final JTextArea jtaRespostaCompatec = answerArea();
	private final JTextArea pegasusResponseTextArea = answerArea();
	private final JTextArea jtaPegasusV2Return = answerArea();
	private final JTextArea cafIP500GResponseTextArea = answerArea();
	private final JTextArea ecpResponseTextArea = answerArea();

	/**
	 * The filter carries the user and the row limit into every reload. The javax.swing.Timer fires
	 * on the event thread, so reloads and table updates run there.
	 */
	public ConnectionPanel(boolean station, UsuarioGprs user) {
		filter.setAccount("");
		filter.setLimit(LIST_LIMIT);
		filter.setCurrentUser(user);
		initComponents(station);
		updateConnectionsTable();
		new Timer(REFRESH_MILLIS, e -> {
			if (connectionsTable.isShowing()) {
				updateConnectionsTable();
			}
		}).start();
	}

	private void initComponents(boolean station) {
		ConnectionTableModel model = new ConnectionTableModel(connections, header);
		// Column 4 (account), ascending, is what the header arrow shows at start; the filter's own
		// order is not set here.
		model.setSortingField(4);
		model.setAscendingOrder(true);
		connectionsTable.setModel(model);
		connectionsTable.setFont(FONT);
		connectionsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		connectionsTable.getTableHeader().setReorderingAllowed(false);
		connectionsTable.getTableHeader().setFont(new Font("Arial", 1, 11));
		// A narrow tick column; column 1 shows the connection status as an icon.
		connectionsTable.getColumnModel().getColumn(0).setPreferredWidth(20);
		connectionsTable.getColumnModel().getColumn(1).setCellRenderer(new IconTableCellRenderer());
		// Columns 2 and up get the central renderer and a width of 110, and every column from 1
		// gets the sort header. Column 0 keeps the default header, because sortBy ignores it.
		for (int i = 1; i < header.length; i++) {
			if (i > 1) {
				connectionsTable.getColumnModel().getColumn(i).setCellRenderer(new CentralTableCellRenderer());
				connectionsTable.getColumnModel().getColumn(i).setPreferredWidth(110);
			}
			connectionsTable.getColumnModel().getColumn(i).setHeaderRenderer(new SortHeaderRenderer());
		}
		if (station) {
			// The column is shrunk rather than removed, so every column index stays the same,
			// including the ones sent for sorting.
			connectionsTable.getColumnModel().getColumn(PORT_COLUMN).setMinWidth(0);
			connectionsTable.getColumnModel().getColumn(PORT_COLUMN).setMaxWidth(0);
			connectionsTable.getColumnModel().getColumn(PORT_COLUMN).setPreferredWidth(0);
		}
		connectionsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				// On release the table has already moved its selection to the clicked cell, which
				// toggleSelectedRow reads.
				toggleSelectedRow();
			}
		});
		connectionsTable.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				JTableHeader tableHeader = (JTableHeader) evt.getSource();
				// getColumnIndexAtX gives -1 past the last column; sortBy drops that value along
				// with the tick column.
				sortBy(tableHeader.getColumnModel().getColumnIndexAtX(evt.getX()));
			}
		});

		JButton searchButton = button(I18NUtils.getString("SEARCH"));
		// Both the button and Enter in the account field reload the list with the typed account.
		searchButton.addActionListener(e -> updateConnectionsTable());
		accountField.addActionListener(e -> updateConnectionsTable());
		JButton disconnectButton = button(I18NUtils.getString(I18N_A_M.DISCONNECT));
		disconnectButton.addActionListener(e -> disconnectSelected());
		JPanel top = row(label(I18NUtils.getString(I18N_A_M.ACCOUNT)), accountField, searchButton, Box.createHorizontalStrut(30),
				disconnectButton, sentLabel);

		// Tab order fixes the indices stored in familyTabs. Families without an answer area of
		// their own get one from updatedArea, which starts its updater thread right away. CS Two
		// has no commands, only that area.
		addFamilyTab("PPA / Tecnatel / Compatec", PPA_STYLE_PGM, ppaCommands(), jtaRespostaCompatec);
		addFamilyTab("Intelbras", INTELBRAS, intelbrasCommands(), updatedArea(INTELBRAS));
		addFamilyTab("CAF IP500G", EnumSet.of(ReceptorType.CAF_IP500G), cafCommands(), cafIP500GResponseTextArea);
		addFamilyTab("ECP", EnumSet.of(ReceptorType.ECP), ecpCommands(), ecpResponseTextArea);
		addFamilyTab("JFL M300", JFL_M300, jflM300Commands(), updatedArea(JFL_M300));
		Set<ReceptorType> jflActive = EnumSet.copyOf(JFL_ACTIVE20);
		jflActive.addAll(JFL_ACTIVE100);
		addFamilyTab("JFL Active", jflActive, jflActiveCommands(), updatedArea(jflActive));
		addFamilyTab("Vetti", EnumSet.of(ReceptorType.VETTI), vettiCommands(), updatedArea(EnumSet.of(ReceptorType.VETTI)));
		addFamilyTab("ViaWeb", EnumSet.of(ReceptorType.VIAWEB), viaWebCommands(), updatedArea(EnumSet.of(ReceptorType.VIAWEB)));
		addFamilyTab("Pegasus", EnumSet.of(ReceptorType.PEGASUS), pegasusCommands(), pegasusResponseTextArea);
		addFamilyTab("Pegasus V2", EnumSet.of(ReceptorType.PEGASUS_V2_TCP), pegasusV2Commands(), jtaPegasusV2Return);
		addFamilyTab("Vias 2000", EnumSet.of(ReceptorType.VIAS2000), vias2000Commands(), vias2000CommandResponseTextArea);
		addFamilyTab("CS Two", EnumSet.of(ReceptorType.CS_TWO), new JPanel(), updatedArea(EnumSet.of(ReceptorType.CS_TWO)));

		// A resize weight of 0.5 splits extra height evenly between the table and the command
		// tabs.
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(connectionsTable), commandsPane);
		split.setResizeWeight(0.5);
		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);
	}

	// ---------------------------------------------------------------- list

	public JTable getConnectionsTable() {
		return connectionsTable;
	}

	/** Reads the list again with the account filter, the user's restrictions and the clicked column as sort. */
	public void updateConnectionsTable() {
		// Earlier ticks are kept only for customers still present and connected (status above 0).
		// With ticks on 10 and 20, a reload finding 10 connected and 20 at status 0 keeps 10 and
		// forgets 20, so 20 comes back unticked. The list is replaced only after the query
		// succeeds; on failure the old rows stay and the error is logged.
		filter.setAccount(accountField.getText().trim());
		try {
			List<Central> found = gprsDelegate.getConnections(filter);
			Set<Long> present = new HashSet<>();
			for (Central c : found) {
				c.setSelected(selectedCustomers.contains(c.getIdCustomer()) && c.getStatusConexaoGPRS() > 0);
				if (c.getSelected()) {
					present.add(c.getIdCustomer());
				}
			}
			// Drops ids of rows that vanished or lost their connection, so a later reconnect does
			// not tick them again.
			selectedCustomers.retainAll(present);
			connections.clear();
			connections.addAll(found);
			((ConnectionTableModel) connectionsTable.getModel()).fireTableDataChanged();
		} catch (Exception e) {
			LOGGER.error("COPAN01: " + LogUtils.getExceptionMessage(e));
		}
	}

	/**
	 * Clicking the current column flips the order; a new column starts ascending. If the list is
	 * sorted by account ascending, a click on account gives descending and a click on port gives
	 * port ascending.
	 */
	private void sortBy(int column) {
		if (column <= 0) {
			return; // the selection column has no database field
		}
		ConnectionTableModel model = (ConnectionTableModel) connectionsTable.getModel();
		// The order is computed before setSortingField because it compares the click with the old
		// field.
		model.setAscendingOrder(column != model.getSortingField() || !model.isAscendingOrder());
		model.setSortingField(column);
		// The filter receives the view column index itself as its sort field.
		filter.setOrderByField(column);
		filter.setOrderByDirection(model.isAscendingOrder() ? OrderByDirection.ASC : OrderByDirection.DESC);
		connectionsTable.getTableHeader().repaint();
		updateConnectionsTable();
	}

	/** The model has no setValueAt: a click on column 0 of a connected central ticks or unticks it here. */
	private void toggleSelectedRow() {
		// Acts only on a click in column 0 of a row the model reports as editable; other clicks
		// just select the row. Ticking also switches to the central's family tab when one exists.
		int row = connectionsTable.getSelectedRow();
		if (row < 0 || connectionsTable.getSelectedColumn() != 0 || !connectionsTable.getModel().isCellEditable(row, 0)) {
			return;
		}
		// The row index equals the list index because there is no sorter, so the toggled object is
		// the one the table shows.
		Central central = connections.get(row);
		central.setSelected(!central.getSelected());
		if (central.getSelected()) {
			selectedCustomers.add(central.getIdCustomer());
			Integer tab = familyTabs.get(central.getReceptorType());
			if (tab != null) {
				commandsPane.setSelectedIndex(tab);
			}
		} else {
			selectedCustomers.remove(central.getIdCustomer());
		}
		connectionsTable.repaint();
	}

	/**
	 * Reads the tick flags of the current list, so only centrals present after the last reload can
	 * be targets. A null family takes every ticked central, as disconnect does.
	 */
	private List<Central> selectedCentrals(Set<ReceptorType> family) {
		List<Central> list = new ArrayList<>();
		for (Central c : connections) {
			if (c.getSelected() && (family == null || family.contains(c.getReceptorType()))) {
				list.add(c);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- sending

	private boolean hasPermission(UserPermission permission) {
		// Uses the user held by ReceptorsUI at click time, not the one the constructor put in the
		// filter. No user counts as no permission.
		UsuarioGprs user = ReceptorsUI.getUsuarioGprs();
		if (user == null || !user.verifyPermission(permission)) {
			showMessage(I18NUtils.getString("USER_WITHOUT_PERMISSION"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * The order is: permission, field validation, target lookup, then one send per target and one
	 * log entry for all of them. IllegalArgumentException and PegasusV2InvalidParameterException
	 * show their message as a warning, whether thrown by the preparer or by a send (intelbrasZones
	 * throws during a send). Any other exception is logged under COPAN02 and shown as a generic
	 * error dialog.
	 */
	private void send(String label, Set<ReceptorType> family, CommandPreparer preparer) {
		if (!hasPermission(UserPermission.SEND_COMMAND)) {
			return;
		}
		try {
			CentralCommand command = preparer.prepare();
			// Targets are taken after prepare, from the ticks as they stand at the moment of the
			// click.
			List<Central> targets = selectedCentrals(family);
			if (targets.isEmpty()) {
				showMessage(I18NUtils.getString("SELECT_CONNECTED_CENTRAL_OF_FAMILY"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			// Example: with three targets where the second fails, the first is logged, the error
			// dialog appears, and the third is never tried.
			List<Central> sent = new ArrayList<>();
			try {
				for (Central c : targets) {
					command.send(c);
					sent.add(c);
				}
			} catch (Exception e) {
				if (!sent.isEmpty()) {
					log(label, sent);
				}
				throw e;
			}
			log(label, targets);
		} catch (IllegalArgumentException | PegasusV2InvalidParameterException e) {
			showMessage(e.getMessage(), JOptionPane.WARNING_MESSAGE);
		} catch (Exception e) {
			LOGGER.error("COPAN02: " + LogUtils.getExceptionMessage(e));
			showMessage(I18NUtils.getString(I18N_A_M.ERROR_SENDING_COMMANDS), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Disconnects every ticked central, whatever its family. A failure stops the loop and skips
	 * the log, even for centrals already disconnected. The list is reloaded in every case so the
	 * table shows the new states.
	 */
	private void disconnectSelected() {
		if (!hasPermission(UserPermission.DISCONNECT_CENTRAL)) {
			return;
		}
		List<Central> targets = selectedCentrals(null);
		try {
			for (Central c : targets) {
				gprsDelegate.clientDisconnect(c);
			}
			if (!targets.isEmpty()) {
				log(I18NUtils.getString(I18N_A_M.DISCONNECT), targets);
			}
		} catch (Exception e) {
			LOGGER.error("COPAN03: " + LogUtils.getExceptionMessage(e));
			showMessage(I18NUtils.getString(I18N_N_Z.UNABLE_DISCONNECT), JOptionPane.ERROR_MESSAGE);
		}
		updateConnectionsTable();
	}

	/**
	 * One CommandLog holds all targets with the label built by commandButton. A failure here
	 * propagates to send's generic error handling.
	 */
	private void log(String label, List<Central> targets) throws Exception {
		CommandLog commandLog = new CommandLog();
		commandLog.setCentral(targets);
		commandLog.setTxCommando(label);
		logDelegate.insert(commandLog);
		// The message is set only after the log insert succeeds.
		sentLabel.setText(I18NUtils.getString(I18N_A_M.COMMAND_SENT_SUCCESSFULLY) + ": " + label);
	}

	private void showMessage(String message, int type) {
		JOptionPane.showMessageDialog(this, message, I18NUtils.getString(I18N_A_M.CONNECTIONS), type);
	}

	/**
	 * MessageFormat fills {0}, {1} and so on in the bundle text with args; send catches the
	 * exception and shows its message.
	 */
	private static IllegalArgumentException refused(String key, Object... args) {
		return new IllegalArgumentException(MessageFormat.format(I18NUtils.getString(key), args));
	}

	/**
	 * Blank or whitespace-only text is refused; the trimmed value is returned.
	 */
	private static String required(JTextField field, String name) {
		String value = field.getText().trim();
		if (value.isEmpty()) {
			throw refused("FIELD_REQUIRED_ARG", name);
		}
		return value;
	}

	/**
	 * The range is inclusive. Blank, non-numeric and out-of-range input all give the same message
	 * with both bounds; port 70000, for example, is refused as outside 1 to 65535.
	 */
	private static int number(JTextField field, String name, int min, int max) {
		try {
			int value = Integer.parseInt(field.getText().trim());
			if (value >= min && value <= max) {
				return value;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw refused("FIELD_OUT_OF_RANGE_ARGS", name, String.valueOf(min), String.valueOf(max));
	}

	/** Comma-separated numbers, each in [min, max]. */
	private static List<Integer> numbers(JTextField field, String name, int min, int max) {
		List<Integer> list = new ArrayList<>();
		// split drops trailing empty parts, so "3,5," gives [3, 5]. "3,,5" is refused because the
		// empty middle part fails to parse. Duplicates are kept.
		for (String part : required(field, name).split(",")) {
			try {
				int value = Integer.parseInt(part.trim());
				if (value >= min && value <= max) {
					list.add(value);
					continue;
				}
			} catch (NumberFormatException e) {
				// refused below
			}
			throw refused("FIELD_OUT_OF_RANGE_ARGS", name, String.valueOf(min), String.valueOf(max));
		}
		return list;
	}

	/** Hex digits, at most maxDigits (0 = any even count); may be empty when optional. */
	private static String hex(JTextField field, String name, int maxDigits, boolean optional) {
		// Input is upper-cased first, so lower-case digits pass. A positive maxDigits caps the
		// length but allows an odd count ("A" passes with 2). A maxDigits of 0 allows any even
		// count, so "ABC" is refused, and empty text passes when optional.
		String value = field.getText().trim().toUpperCase();
		boolean valid = value.matches("[0-9A-F]*") && (optional || !value.isEmpty())
				&& (maxDigits > 0 ? value.length() <= maxDigits : value.length() % 2 == 0);
		if (!valid) {
			throw refused("INVALID_HEX_ARG", name);
		}
		return value;
	}

	private static Object selected(JComboBox<Option> combo) {
		// The cast assumes the combo holds Options and has an item selected.
		return ((Option) combo.getSelectedItem()).value;
	}

	// ---------------------------------------------------------------- families

	private void addFamilyTab(String title, Set<ReceptorType> family, JComponent commands, JTextArea answers) {
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(commands, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(answers);
		scroll.setBorder(BorderFactory.createTitledBorder(I18NUtils.getString("ANSWERS")));
		tab.add(scroll, BorderLayout.CENTER);
		for (ReceptorType type : family) {
			// getTabCount before addTab is the index the new tab will receive.
			familyTabs.put(type, commandsPane.getTabCount());
		}
		commandsPane.addTab(title, tab);
	}

	/** Answer area fed from RESPOSTA_GPRS by a ResponseMessageUpdater, for the types whose protocols write there. */
	private static JTextArea updatedArea(Set<ReceptorType> types) {
		JTextArea area = answerArea();
		// Starts one updater thread per call, fed the family's types. It is a daemon so it does
		// not keep the JVM alive.
		ResponseMessageUpdater updater = new ResponseMessageUpdater(new ArrayList<>(types), area);
		updater.setDaemon(true);
		updater.start();
		return area;
	}

	/**
	 * Preparers that read fields capture the values at click time, so every targeted central
	 * receives the same text, port or password. Method references need no input and go straight to
	 * the delegate.
	 */
	private JComponent ppaCommands() {
		JTextField pgm = new JTextField(10);
		JTextField ip = new JTextField(12);
		JTextField port = new JTextField(5);
		JTextField password = new JTextField(6);
		JComboBox<Option> connectionType = new JComboBox<>(new Option[] { new Option("-", null),
				new Option(I18NUtils.getString(I18N_A_M.ETHERNET), ConnectionType.ETHERNET), new Option(I18NUtils.getString(I18N_A_M.GPRS), ConnectionType.GPRS) });
		return column(
				row(label(I18NUtils.getString("PGM_COMMAND")), pgm, commandButton(I18NUtils.getString(I18N_N_Z.PGM), PPA_STYLE_PGM, () -> {
					String command = required(pgm, I18NUtils.getString("PGM_COMMAND"));
					// The central's own receptor type value travels with the PGM text, since this
					// button serves three types.
					return c -> gprsDelegate.generatePGMEvent(c, command, c.getReceptorType().getValue());
				}, pgm)),
				row(commandButton(I18NUtils.getString(I18N_A_M.DOWNLOAD), PPA, () -> gprsDelegate::generateDownloadEvent),
						commandButton(I18NUtils.getString("CONNECTION_TYPE"), PPA, () -> gprsDelegate::generateTipoConexaoEvent),
						commandButton(I18NUtils.getString("SIGNAL_LEVEL"), PPA, () -> gprsDelegate::generateNivelSinalEvent),
						commandButton(I18NUtils.getString("SIM_CARD"), PPA, () -> gprsDelegate::generateSimCardIdentifierCommand)),
				row(label(I18NUtils.getString("HOST")), ip, label(I18NUtils.getString(I18N_N_Z.PORT)), port, label(I18NUtils.getString(I18N_N_Z.PASSWORD)), password,
						connectionType, commandButton(I18NUtils.getString("CALLBACK_PROGRAMMER"), PPA, () -> {
							String host = required(ip, I18NUtils.getString("HOST"));
							int portNumber = number(port, I18NUtils.getString(I18N_N_Z.PORT), 1, 65535);
							String pwd = required(password, I18NUtils.getString(I18N_N_Z.PASSWORD));
							// The type may be null when "-" is chosen; it is passed on as it is.
							ConnectionType type = (ConnectionType) selected(connectionType);
							return c -> gprsDelegate.generateCallbackProgramadorEvent(c, host, portNumber, pwd, type);
						}, ip, port, connectionType)));
	}

	private JComponent intelbrasCommands() {
		Set<ReceptorType> amt8000 = EnumSet.of(ReceptorType.INTELBRAS_8000);
		Set<ReceptorType> amt1000 = EnumSet.of(ReceptorType.INTELBRAS_1000UN);
		Set<ReceptorType> isecNetPgm = EnumSet.of(ReceptorType.INTELBRAS, ReceptorType.INTELBRAS_4010SMART, ReceptorType.INTELBRAS_8000);
		JTextField password = new JTextField(6);
		// The values 01, 02, 04 and 08 are single bits, one for each of partitions A to D; 00 goes
		// with the complete-panel label.
		JComboBox<Option> partition = new JComboBox<>(new Option[] { new Option(I18NUtils.getString("COMPLETE_PANEL"), "00"),
				new Option(I18NUtils.getString(I18N_N_Z.PARTITION_A), "01"), new Option(I18NUtils.getString(I18N_N_Z.PARTITION_B), "02"),
				new Option(I18NUtils.getString(I18N_N_Z.PARTITION_C), "04"), new Option(I18NUtils.getString(I18N_N_Z.PARTITION_D), "08") });
		// data byte of command 19: PGM 1/2/3 invert, PGM status (the frames of mysecurity.intelbras PGM*Command)
		JComboBox<Option> pgmSiren = new JComboBox<>(new Option[] { new Option("PGM 1", "60"), new Option("PGM 2", "80"),
				new Option("PGM 3", "C0"), new Option(I18NUtils.getString("PGM_STATUS_REQUEST"), "10") });
		JTextField zones = new JTextField(10);
		JTextField pgm = new JTextField(3);
		JComboBox<Option> armType = new JComboBox<>(new Option[] {
				new Option(I18NUtils.getString(I18N_A_M.ARM_AWAY), IntelbrasCommandHelper.INTELBRAS_8000_NORMAL_ARM),
				new Option(I18NUtils.getString(I18N_A_M.ARM_STAY), IntelbrasCommandHelper.INTELBRAS_8000_STAY_ARM),
				new Option(I18NUtils.getString("FORCED_ARM"), IntelbrasCommandHelper.INTELBRAS_8000_FORCEL_ARM) });
		JTextField partition8000 = new JTextField("0", 3);
		String partitionName = I18NUtils.getString("PARTITION_0_ALL");
		return column(
				row(commandButton(I18NUtils.getString(I18N_A_M.GENERAL_STATUS), INTELBRAS, () -> gprsDelegate::generateStatusGeralEvent),
						commandButton(I18NUtils.getString("PROBLEMS_STATUS"), INTELBRAS, () -> gprsDelegate::generateStatusProblemasEvent),
						commandButton(I18NUtils.getString("BYPASSED_ZONES_STATUS"), INTELBRAS, () -> gprsDelegate::generateStatusZonasAnuladasEvent),
						commandButton(I18NUtils.getString("CLEAR_VIOLATED_ZONES_MEMORY"), INTELBRAS, () -> gprsDelegate::generateLimpaMemoriaZonasVioladasEvent),
						commandButton(I18NUtils.getString("ADJUST_DATE_TIME"), INTELBRAS, () -> c -> gprsDelegate.generateAjusteDataHoraEvent(c, new Date())),
						commandButton("ICCID", INTELBRAS, () -> c -> gprsDelegate.requestICCID(c, false)),
						commandButton(I18NUtils.getString(I18N_A_M.DOWNLOAD), amt1000, () -> gprsDelegate::generateDownloadEvent)),
				row(label(I18NUtils.getString(I18N_N_Z.PASSWORD)), password, commandButton(I18NUtils.getString("VERIFY_PASSWORD"), INTELBRAS, () -> {
					String pwd = required(password, I18NUtils.getString(I18N_N_Z.PASSWORD));
					// Only four to six decimal digits pass: "1234" passes, while "12a4" and "123"
					// are refused.
					if (!pwd.matches("[0-9]{4,6}")) {
						throw refused("PASSWORD_4_TO_6_DIGITS");
					}
					return c -> gprsDelegate.generateVerificarSenhaEvent(c, pwd);
				}), commandButton(I18NUtils.getString("REFRESH_CONNECTION"), INTELBRAS, () -> gprsDelegate::generateRefreshConexaoEvent),
						commandButton(I18NUtils.getString("END_CONNECTION"), INTELBRAS, () -> gprsDelegate::generateFinalizaConexaoEvent)),
				row(partition, commandButton(I18NUtils.getString("ARM_DISARM_REMOTE"), INTELBRAS, () -> {
					// The data string is taken from the selection now, so changing the combo after
					// the click does not change what is sent.
					String data = (String) selected(partition);
					return c -> gprsDelegate.generateAtivacaoDesativacaoRemotaEvent(c, data);
				}, partition), pgmSiren, commandButton(I18NUtils.getString("PGM_SIREN_CONTROL"), isecNetPgm, () -> {
					String data = (String) selected(pgmSiren);
					return c -> gprsDelegate.generateControlePGMSireneEvent(c, data);
				}, pgmSiren), label("AMT 1000"),
						// Intelbras1000UNProtocol reads "activate" as PGM on, anything else as off
						commandButton(I18NUtils.getString(I18N_N_Z.SET_PGM), amt1000, () -> c -> gprsDelegate.generateControlePGMSireneEvent(c, "activate")),
						commandButton(I18NUtils.getString(I18N_N_Z.UNSET_PGM), amt1000, () -> c -> gprsDelegate.generateControlePGMSireneEvent(c, "deactivate"))),
				row(label(I18NUtils.getString("ZONES_COMMA")), zones, commandButton(I18NUtils.getString("BYPASS_ZONES"), INTELBRAS, () -> {
					List<Integer> numbers = numbers(zones, I18NUtils.getString("ZONES_COMMA"), 1, 64);
					// Zones are accepted from 1 to 64 here and converted per central, so a send to
					// mixed types gives each type its own numbering.
					return c -> gprsDelegate.generateAnulacaoTemporariaZonasEvent(c, intelbrasZones(c, numbers));
				}, zones), label("PGM"), pgm, commandButton(I18NUtils.getString("PGM_ACTIVATION"), EnumSet.of(ReceptorType.INTELBRAS_4010SMART, ReceptorType.INTELBRAS_1000UN), () -> {
					// PGM 1 to 19 as two digits: 7 becomes "07".
					String data = Utils.completeWithZeros(String.valueOf(number(pgm, "PGM", 1, 19)), 2);
					return c -> gprsDelegate.generateAcionamentoPGMs(c, data);
				}, pgm)),
				row(label("AMT 8000"), armType, label(partitionName), partition8000, commandButton(I18NUtils.getString(I18N_A_M.ARM_VERB), amt8000, () -> {
					Integer type = (Integer) selected(armType);
					// Partition 0 to 16; the label key names 0 as all partitions.
					int part = number(partition8000, partitionName, 0, 16);
					return c -> gprsDelegate.generateArmByType(c, type, part);
				}, armType, partition8000), commandButton(I18NUtils.getString(I18N_A_M.DISARM_VERB), amt8000, () -> {
					int part = number(partition8000, partitionName, 0, 16);
					return c -> gprsDelegate.generateDisarm(c, part);
				}, partition8000)));
	}

	/** Zone numbers as each protocol reads them: 1-based for the AMT 8000, bit positions (0-based) for the others. */
	private static List<Integer> intelbrasZones(Central central, List<Integer> zones) {
		// Runs inside each central's send, so a zone over the limit is refused only when that
		// central is reached. Example: [1, 48] on INTELBRAS gives [0, 47]. Zone 49 is refused
		// there but accepted up to 64 on the other types other than INTELBRAS_8000.
		if (ReceptorType.INTELBRAS_8000.equals(central.getReceptorType())) {
			return zones;
		}
		int max = ReceptorType.INTELBRAS.equals(central.getReceptorType()) ? 48 : 64;
		List<Integer> positions = new ArrayList<>();
		for (Integer zone : zones) {
			if (zone > max) {
				throw refused("FIELD_OUT_OF_RANGE_ARGS", I18NUtils.getString("ZONES_COMMA"), "1", String.valueOf(max));
			}
			positions.add(zone - 1);
		}
		return positions;
	}

	private JComponent cafCommands() {
		Set<ReceptorType> caf = EnumSet.of(ReceptorType.CAF_IP500G);
		// Values 0, 1 and 2 follow the labels: no change, on, off. Both combos are built from this
		// one array, and each gets its own model.
		Option[] outputs = { new Option(I18NUtils.getString("NO_CHANGE"), 0), new Option(I18NUtils.getString(I18N_N_Z.ON_LOWERCASE), 1),
				new Option(I18NUtils.getString(I18N_N_Z.OFF_LOWERCASE), 2) };
		JComboBox<Option> output1 = new JComboBox<>(outputs);
		JComboBox<Option> output2 = new JComboBox<>(outputs);
		// LT= values of CAFIP500GProtocol.generateIP500GAcionamentoCommand
		JComboBox<Option> phoneLine = new JComboBox<>(new Option[] { new Option("N0000", 0), new Option("PA000", 1),
				new Option("PA + " + I18NUtils.getString("MINUTES"), 2), new Option("LS000", 3), new Option("RE000", 4) });
		JTextField minutes = new JTextField(3);
		JTextField ip = new JTextField(12);
		JTextField port = new JTextField(5);
		return column(
				row(commandButton(I18NUtils.getString(I18N_N_Z.STATUS), caf, () -> gprsDelegate::generateIP500GStatusCommand)),
				row(label("S1"), output1, label("S2"), output2, label(I18NUtils.getString(I18N_N_Z.PHONE_LINE)), phoneLine,
						label(I18NUtils.getString("MINUTES")), minutes, commandButton(I18NUtils.getString("OUTPUTS"), caf, () -> {
							int s1 = (Integer) selected(output1);
							int s2 = (Integer) selected(output2);
							int line = (Integer) selected(phoneLine);
							// Minutes are read only for the third line option (value 2) and padded
							// to three digits, so 5 becomes "005". Other options send an empty
							// time and ignore the field.
							String time = line == 2 ? Utils.completeWithZeros(String.valueOf(number(minutes, I18NUtils.getString("MINUTES"), 1, 999)), 3) : "";
							return c -> gprsDelegate.generateIP500GAcionamentoCommand(c, s1, s2, line, time);
						}, output1, output2, phoneLine, minutes)),
				row(label(I18NUtils.getString("HOST")), ip, label(I18NUtils.getString(I18N_N_Z.PORT)), port, commandButton(I18NUtils.getString("CHANGE_IP"), caf, () -> {
					String host = required(ip, I18NUtils.getString("HOST"));
					// The port is validated as a number but passed to the delegate as text.
					String portNumber = String.valueOf(number(port, I18NUtils.getString(I18N_N_Z.PORT), 1, 65535));
					return c -> gprsDelegate.generateIP500GIPCommand(c, host, portNumber);
				}, ip, port)));
	}

	private JComponent ecpCommands() {
		// the letters ECPProtocol reads back as answers
		return commandList(EnumSet.of(ReceptorType.ECP), new Command[] { new Command("PGM 1", "O"), new Command("PGM 2", "O2"),
				new Command(I18NUtils.getString(I18N_A_M.DOWNLOAD), "D"), new Command(I18NUtils.getString("SIGNAL_LEVEL"), "S"),
				new Command(I18NUtils.getString(I18N_A_M.GSM_OPERATOR_NAME), "N"), new Command(I18NUtils.getString(I18N_N_Z.PRODUCT_VERSION), "V"),
				new Command(I18NUtils.getString(I18N_A_M.GPRS_MODULE_VERSION), "G") }, false);
	}

	/** A combo of business.pojo.Command items sent with generateECPCommand or generateJFLM300Command. */
	private JComponent commandList(Set<ReceptorType> family, Command[] commands, boolean m300) {
		// The m300 flag, fixed when the list is built, picks which delegate method sends the
		// chosen Command. The chosen item is read at click time.
		JComboBox<Command> combo = new JComboBox<>(commands);
		return row(combo, commandButton(I18NUtils.getString("SEND"), family, () -> {
			Command command = (Command) combo.getSelectedItem();
			return c -> {
				if (m300) {
					gprsDelegate.generateJFLM300Command(c, command);
				} else {
					gprsDelegate.generateECPCommand(c, command);
				}
			};
		}, combo));
	}

	private JComponent jflM300Commands() {
		// Three rows, one per M300 variant, each sending only to its own type.
		Set<ReceptorType> plus = EnumSet.of(ReceptorType.JFL_M300_PLUS);
		// generateM300ETHCommand: 0 = B33601 download, 1 = B33602 cancel download, 2 = B33603 PGM, 3 = B39300 status
		JComboBox<Option> eth = new JComboBox<>(new Option[] { new Option(I18NUtils.getString(I18N_A_M.DOWNLOAD), 0),
				new Option(I18NUtils.getString(I18N_A_M.CANCEL_DOWNLOAD), 1), new Option(I18NUtils.getString(I18N_N_Z.PGM), 2),
				new Option(I18NUtils.getString(I18N_A_M.GENERAL_STATUS), 3) });
		JTextField pgm = new JTextField("1", 2);
		return column(
				row(label("M300"), commandList(EnumSet.of(ReceptorType.JFL_M300), new Command[] { new Command("PGM 1", "O"),
						new Command("PGM 2", "0x8F"), new Command(I18NUtils.getString(I18N_A_M.GENERAL_STATUS), "A"),
						new Command(I18NUtils.getString(I18N_A_M.DOWNLOAD), "D"), new Command(I18NUtils.getString(I18N_A_M.CANCEL_DOWNLOAD), "H") }, true)),
				row(label("M300 ETH"), eth, commandButton(I18NUtils.getString("SEND"), EnumSet.of(ReceptorType.JFL_M300_ETH), () -> {
					// The number from the combo goes straight to generateM300ETHCommand, following
					// the mapping noted above.
					int command = (Integer) selected(eth);
					return c -> gprsDelegate.generateM300ETHCommand(c, command);
				}, eth)),
				row(label("M300 Plus"), commandButton(I18NUtils.getString("PGM_STATUS_REQUEST"), plus,
						() -> c -> gprsDelegate.generateJFLM300PlusCommand(MySecurityCommandType.PGM_STATUS, 0, c)),
						label("PGM"), pgm, commandButton(I18NUtils.getString(I18N_N_Z.SET_PGM), plus, () -> {
							// JFL_M300_PLUS accepts PGM 1 or 2 here; the status request sends 0 as
							// the number.
							int number = number(pgm, "PGM", 1, 2);
							return c -> gprsDelegate.generateJFLM300PlusCommand(MySecurityCommandType.PGM_ACTIVATE, number, c);
						}), commandButton(I18NUtils.getString(I18N_N_Z.UNSET_PGM), plus, () -> {
							int number = number(pgm, "PGM", 1, 2);
							return c -> gprsDelegate.generateJFLM300PlusCommand(MySecurityCommandType.PGM_DEACTIVATE, number, c);
						})));
	}

	/**
	 * The JFL_ACTIVE20 row sends raw hex fields; the JFL_ACTIVE100 row picks a factory command
	 * number and its arguments.
	 */
	private JComponent jflActiveCommands() {
		JTextField type = new JTextField(2);
		JTextField[] params = { new JTextField(2), new JTextField(2), new JTextField(2), new JTextField(8) };
		// JflActive100CommandFactory numbers: 0 arm/disarm, 1 PGM on/off, 2 bypass zones, 3 arm stay, 4 date, 5 status, 6 screen
		JComboBox<Option> action = new JComboBox<>(new Option[] { new Option(I18NUtils.getString(I18N_A_M.ARM_VERB), new int[] { 0, 0 }),
				new Option(I18NUtils.getString(I18N_A_M.DISARM_VERB), new int[] { 0, 1 }), new Option(I18NUtils.getString(I18N_A_M.ARM_STAY), new int[] { 3 }),
				new Option(I18NUtils.getString(I18N_N_Z.SET_PGM), new int[] { 1, 0 }), new Option(I18NUtils.getString(I18N_N_Z.UNSET_PGM), new int[] { 1, 1 }),
				new Option(I18NUtils.getString("BYPASS_ZONES"), new int[] { 2 }), new Option(I18NUtils.getString("ADJUST_DATE_TIME"), new int[] { 4 }),
				new Option(I18NUtils.getString(I18N_A_M.GENERAL_STATUS), new int[] { 5 }), new Option(I18NUtils.getString("MONITORING_SCREEN"), new int[] { 6 }) });
		JTextField number = new JTextField("1", 3);
		JTextField zones = new JTextField(10);
		String numberName = I18NUtils.getString("PARTITION_OR_PGM");
		return column(
				row(label("Active 20/32"), label(I18NUtils.getString(I18N_N_Z.TYPE)), type, label("1"), params[0], label("2"), params[1],
						label("3"), params[2], label("4"), params[3], commandButton(I18NUtils.getString("SEND"), JFL_ACTIVE20, () -> {
							// The type is required, with at most two hex digits. Parameters 1 to 3
							// may be empty or up to two digits; parameter 4 may have any even
							// number of digits.
							String t = hex(type, I18NUtils.getString(I18N_N_Z.TYPE), 2, false);
							String p1 = hex(params[0], "1", 2, true);
							String p2 = hex(params[1], "2", 2, true);
							String p3 = hex(params[2], "3", 2, true);
							String p4 = hex(params[3], "4", 0, true);
							return c -> gprsDelegate.generateJFLActive20Command(c, t, p1, p2, p3, p4);
						}, type, params[0], params[1], params[2], params[3]), commandButton(I18NUtils.getString("ADJUST_DATE_TIME"), JFL_ACTIVE20,
								() -> c -> gprsDelegate.generateJFLActive20DateCommand(c, Calendar.getInstance())),
						commandButton(I18NUtils.getString("INFO"), JFL_ACTIVE20, () -> gprsDelegate::generateJFLActive20InfoCommand)),
				row(label("Active 100 Bus / Active 5"), action, label(numberName), number, label(I18NUtils.getString("ZONES_COMMA")), zones,
						commandButton(I18NUtils.getString("SEND"), JFL_ACTIVE100, () -> {
							// code[0] is the factory number. For arm/disarm and PGM, code[1] is
							// the second value: Disarm gives {0, 1}, so attributes become {1, n}
							// with n from 1 to 16.
							int[] code = (int[]) selected(action);
							Object[] attributes;
							switch (code[0]) {
							case 0:
							case 1:
								attributes = new Object[] { code[1], number(number, numberName, 1, 16) };
								break;
							case 3:
								attributes = new Object[] { number(number, numberName, 1, 16) };
								break;
							case 2:
								// Zones 1 to 104 become the 13-byte mask built by jflZoneBytes.
								attributes = new Object[] { jflZoneBytes(numbers(zones, I18NUtils.getString("ZONES_COMMA"), 1, 104)) };
								break;
							// The hex parse turns each pair of decimal digits into one byte, so a
							// minute of 45 becomes byte 0x45 and the twelve digits give six bytes.
							case 4:
								// DD MM YY hh mm ss as two decimal digits each, as the panel's answers carry the date
								attributes = new Object[] { Utils.hexToByteArray(new SimpleDateFormat("ddMMyyHHmmss").format(new Date())) };
								break;
							default:
								// Status (5) and monitoring screen (6) take no arguments.
								attributes = new Object[0];
							}
							// attributes is assigned in several branches, so it is not effectively
							// final; this copy is what the lambda captures.
							Object[] args = attributes;
							return c -> gprsDelegate.generateJFLActive100BusCommand(c, JflActive100CommandFactory.buildJflActive100Command(code[0], args));
						}, action, number, zones)));
	}

	/** 104 zone bits, zone 1 = most significant bit of the first byte (as JflActive100IhibitAndArmCommand builds them). */
	private static byte[] jflZoneBytes(List<Integer> zones) {
		// Example: zones 1 and 10 set bits 0 and 9, giving 0x80 as the first byte and 0x40 as the
		// second of thirteen. A zone of 0 or above 104 would fall outside the string; numbers
		// keeps zones within 1 to 104.
		StringBuilder bits = new StringBuilder();
		for (int i = 0; i < 104; i++) {
			bits.append('0');
		}
		for (Integer zone : zones) {
			bits.setCharAt(zone - 1, '1');
		}
		return Utils.hexToByteArray(Utils.binaryToHex(bits.toString()));
	}

	private JComponent vettiCommands() {
		Set<ReceptorType> vetti = EnumSet.of(ReceptorType.VETTI);
		// The upper bound of the partition field comes from the enum's partition count.
		int partitions = ReceptorType.VETTI.getPartitionNumber();
		JTextField partition = new JTextField("1", 2);
		JTextField pgm = new JTextField("1", 2);
		String partitionName = I18NUtils.getString(I18N_N_Z.PARTITION);
		return column(
				row(commandButton(I18NUtils.getString(I18N_N_Z.STATUS), vetti, () -> gprsDelegate::vettiGeneralStatusCommand)),
				// VettiProcotolState takes a 0-based partition index
				row(label(partitionName), partition, commandButton(I18NUtils.getString(I18N_A_M.ARM_VERB), vetti, () -> {
					int number = number(partition, partitionName, 1, partitions) - 1;
					// A second argument of 0 arms and 1 disarms; the PGM row below uses 0 for on
					// and 1 for off in the same way.
					return c -> gprsDelegate.vettiArmDisarmCommand(c, 0, number);
				}, partition), commandButton(I18NUtils.getString(I18N_A_M.DISARM_VERB), vetti, () -> {
					int number = number(partition, partitionName, 1, partitions) - 1;
					return c -> gprsDelegate.vettiArmDisarmCommand(c, 1, number);
				}, partition)),
				// VettiProtocol numbers PGMs from 0 (it sends pgm + 1)
				row(label("PGM"), pgm, commandButton(I18NUtils.getString(I18N_N_Z.SET_PGM), vetti, () -> {
					int number = number(pgm, "PGM", 1, 16) - 1;
					return c -> gprsDelegate.vettiPgmActivateDeactivateCommand(c, 0, number);
				}, pgm), commandButton(I18NUtils.getString(I18N_N_Z.UNSET_PGM), vetti, () -> {
					int number = number(pgm, "PGM", 1, 16) - 1;
					return c -> gprsDelegate.vettiPgmActivateDeactivateCommand(c, 1, number);
				}, pgm)));
	}

	/**
	 * Status and arm/disarm need the password field; PGM on, off and status do not.
	 */
	private JComponent viaWebCommands() {
		Set<ReceptorType> viaWeb = EnumSet.of(ReceptorType.VIAWEB);
		JTextField password = new JTextField(6);
		JTextField partition = new JTextField("1", 2);
		JTextField pgm = new JTextField("1", 2);
		String partitionName = I18NUtils.getString(I18N_N_Z.PARTITION);
		String passwordName = I18NUtils.getString(I18N_N_Z.PASSWORD);
		return column(
				row(label(passwordName), password, commandButton(I18NUtils.getString(I18N_N_Z.STATUS), viaWeb, () -> {
					String pwd = required(password, passwordName);
					return c -> gprsDelegate.generateStatusViaWeb(c, pwd);
				})),
				row(label(partitionName), partition, viaWebButton(I18NUtils.getString(I18N_A_M.ARM_VERB), MySecurityCommandType.ARM, partition, partitionName, password),
						viaWebButton(I18NUtils.getString(I18N_A_M.DISARM_VERB), MySecurityCommandType.DISARM, partition, partitionName, password)),
				row(label("PGM"), pgm, viaWebButton(I18NUtils.getString(I18N_N_Z.SET_PGM), MySecurityCommandType.PGM_ACTIVATE, pgm, "PGM", null),
						viaWebButton(I18NUtils.getString(I18N_N_Z.UNSET_PGM), MySecurityCommandType.PGM_DEACTIVATE, pgm, "PGM", null),
						commandButton(I18NUtils.getString("PGM_STATUS_REQUEST"), viaWeb, () -> c -> gprsDelegate.sendCommandViaWeb(
								MySecurityCommandType.PGM_STATUS.getCommandCode(), 0, c, null))));
	}

	/** Arm/disarm (partition 1-8, password of 4 to 6 digits) or PGM on/off (PGM 1-99, no password) through sendCommandViaWeb. */
	private JButton viaWebButton(String label, MySecurityCommandType type, JTextField numberField, String numberName, JTextField password) {
		return commandButton(label, EnumSet.of(ReceptorType.VIAWEB), () -> {
			// A null password field marks a PGM button: range 1 to 99 and no password. Otherwise
			// the range is the VIAWEB partition count and the password is required.
			int number = number(numberField, numberName, 1, password == null ? 99 : ReceptorType.VIAWEB.getPartitionNumber());
			String pwd = password == null ? null : required(password, I18NUtils.getString(I18N_N_Z.PASSWORD));
			if (pwd != null && !pwd.matches("[0-9]{4,6}")) {
				throw refused("PASSWORD_4_TO_6_DIGITS");
			}
			return c -> gprsDelegate.sendCommandViaWeb(type.getCommandCode(), number, c, pwd);
		}, numberField);
	}

	/**
	 * Commands travel as semicolon-separated text parsed by PegasusCommand; a file is attached
	 * only for the two download types.
	 */
	private JComponent pegasusCommands() {
		// PegasusCommand types 0-9 (UPLOAD has no frame)
		JComboBox<Option> type = new JComboBox<>(new Option[] {
				new Option(I18NUtils.getString(I18N_A_M.AUTOMATIC_MALE), PegasusCommand.AUTOMATIC_CONTROL),
				new Option(I18NUtils.getString(I18N_A_M.MANUAL_TELEPHONE_LINE), PegasusCommand.CONNECT_TO_PHONE_LINE),
				new Option(I18NUtils.getString(I18N_A_M.MANUAL_VIRTUAL_LINE), PegasusCommand.CONNECT_TO_VIRTUAL_LINE),
				new Option(I18NUtils.getString("ONLINE_OUTPUT_PULSE"), PegasusCommand.ONLINE_OUTPUT_PULSE),
				new Option(I18NUtils.getString("LINE_FAILURE_OUTPUT_PULSE"), PegasusCommand.LINE_FAILURE_OUTPUT_PULSE),
				new Option(I18NUtils.getString("SET_REMOTE_DEBUGGER"), PegasusCommand.SET_REMOTE_DEBUGGER),
				new Option(I18NUtils.getString("DISABLE_REMOTE_DEBUGGER"), PegasusCommand.DISABLE_REMOTE_DEBUGGER),
				new Option(I18NUtils.getString(I18N_N_Z.REBOOT), PegasusCommand.RESTART_PANEL),
				new Option(I18NUtils.getString(I18N_A_M.DOWNLOAD), PegasusCommand.DOWNLOAD),
				new Option(I18NUtils.getString("DOWNLOAD_AND_REBOOT"), PegasusCommand.DOWNLOAD_AND_REBOOT) });
		JTextField time = new JTextField("0", 4);
		JCheckBox detectLineCut = new JCheckBox(I18NUtils.getString("LINE_CUTOFF_DETECTION_IN_MANUAL_MODE"));
		detectLineCut.setFont(FONT);
		JTextField host = new JTextField(12);
		JTextField port = new JTextField(5);
		JLabel fileLabel = label("-");
		// One-element arrays let the chooser listener store a value that the send lambda reads
		// later, since captured locals must be effectively final. The chosen file persists across
		// sends.
		File[] file = new File[1];
		JButton chooseFile = button(I18NUtils.getString("CHOOSE_FILE"));
		chooseFile.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				file[0] = chooser.getSelectedFile();
				fileLabel.setText(file[0].getName());
			}
		});
		return column(
				row(type, label(I18NUtils.getString("TIME")), time, detectLineCut),
				row(label(I18NUtils.getString("HOST")), host, label(I18NUtils.getString(I18N_N_Z.PORT)), port, chooseFile, fileLabel,
						commandButton(I18NUtils.getString("SEND"), EnumSet.of(ReceptorType.PEGASUS), () -> {
							int commandType = (Integer) selected(type);
							// The time, 0 to 9999 seconds, is read for every type.
							int seconds = number(time, I18NUtils.getString("TIME"), 0, 9999);
							String hostName = "";
							int portNumber = 0;
							// Host and port are read only for the remote debugger. Other types
							// send an empty host and port 0, so with detection off and 30 seconds
							// their text has the form <type>;false;30;;0.
							if (commandType == PegasusCommand.SET_REMOTE_DEBUGGER) {
								hostName = required(host, I18NUtils.getString("HOST"));
								portNumber = number(port, I18NUtils.getString(I18N_N_Z.PORT), 1, 65535);
							}
							// PegasusCommand(String): type;detectLineCut;time;host;port
							String text = commandType + ";" + detectLineCut.isSelected() + ";" + seconds + ";" + hostName + ";" + portNumber;
							boolean download = commandType == PegasusCommand.DOWNLOAD || commandType == PegasusCommand.DOWNLOAD_AND_REBOOT;
							// A download without a chosen file is refused before anything is sent.
							// Other types never attach the file, even when one is chosen.
							if (download && file[0] == null) {
								throw refused("FIELD_REQUIRED_ARG", I18NUtils.getString("CHOOSE_FILE"));
							}
							File upload = download ? file[0] : null;
							return c -> gprsDelegate.generateCommand(c, gprsCommand(text, upload), ReceptorType.PEGASUS.getValue());
						}, type)));
	}

	private JComponent pegasusV2Commands() {
		JComboBox<PegasusV2Command> type = new JComboBox<>(PegasusV2Command.values());
		JPanel parameters = new JPanel(new BorderLayout());
		// Holds the parameters panel now on screen, in an array so the listener can replace it and
		// the send lambda can read the replacement.
		PegasusV2CommandParametersPanel[] current = { PegasusV2Command.values()[0].getPanelInstance(this) };
		parameters.add(current[0]);
		type.addActionListener(e -> {
			parameters.remove(current[0]);
			current[0] = ((PegasusV2Command) type.getSelectedItem()).getPanelInstance(this);
			parameters.add(current[0]);
			parameters.revalidate();
			parameters.repaint();
		});
		return column(row(type, commandButton(I18NUtils.getString("SEND"), EnumSet.of(ReceptorType.PEGASUS_V2_TCP), () -> {
			// getCommand builds the text from the current panel and may throw
			// PegasusV2InvalidParameterException, which send shows as a warning.
			String text = current[0].getCommand();
			return c -> gprsDelegate.generateCommand(c, gprsCommand(text, null), ReceptorType.PEGASUS_V2_TCP.getValue());
		}, type)), parameters);
	}

	private JComponent vias2000Commands() {
		JTextField text = new JTextField(25);
		return row(label(I18NUtils.getString(I18N_A_M.COMMAND_COLON)), text, commandButton(I18NUtils.getString("SEND"), EnumSet.of(ReceptorType.VIAS2000), () -> {
			// Free text, sent as typed after trimming; the only check is that it is not blank.
			String command = required(text, I18NUtils.getStringNoColon(I18N_A_M.COMMAND_COLON.name()));
			return c -> gprsDelegate.generateCommand(c, gprsCommand(command, null), ReceptorType.VIAS2000.getValue());
		}, text));
	}

	/** A new GPRSCommand per central: the protocols add the file's data to it. */
	private static GPRSCommand gprsCommand(String text, File file) {
		GPRSCommand command = new GPRSCommand();
		command.setCommand(text);
		command.setFile(file);
		return command;
	}

	// ---------------------------------------------------------------- plain components

	/** The command is logged as the button's text followed by the text or choice of the given fields. */
	private JButton commandButton(String label, Set<ReceptorType> family, CommandPreparer preparer, JComponent... details) {
		// The label is built at click time: a combo contributes its selected item's text and a
		// text field its text, and empty values are skipped. A button labelled "Bypass zones" with
		// "3,5" in its field logs "Bypass zones: 3,5". Any detail that is not a combo must be a
		// JTextField.
		JButton button = button(label);
		button.addActionListener(e -> {
			StringBuilder text = new StringBuilder(label);
			for (JComponent detail : details) {
				String value = String.valueOf(detail instanceof JComboBox ? ((JComboBox<?>) detail).getSelectedItem() : ((JTextField) detail).getText());
				if (!value.isEmpty()) {
					text.append(": ").append(value);
				}
			}
			send(text.toString(), family, preparer);
		});
		return button;
	}

	private static JButton button(String label) {
		JButton button = new JButton(label);
		button.setFont(FONT);
		return button;
	}

	private static JLabel label(String text) {
		JLabel label = new JLabel(text);
		label.setFont(FONT);
		return label;
	}

	private static JPanel row(Component... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (Component c : components) {
			// Overrides the font of every component added, fields and combos included.
			c.setFont(FONT);
			row.add(c);
		}
		return row;
	}

	private static JPanel column(JComponent... rows) {
		JPanel column = new JPanel();
		// Rows stack from top to bottom, each keeping its own left-aligned flow.
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		Arrays.stream(rows).forEach(column::add);
		return column;
	}

	private static JTextArea answerArea() {
		// Read-only, with a preferred size of 6 rows by 40 columns.
		JTextArea area = new JTextArea(6, 40);
		area.setEditable(false);
		area.setFont(FONT);
		return area;
	}

	// ---------------------------------------------------------------- answers written by TOUpdateInterface

	public JTextArea getVias2000CommandResponseTextArea() {
		// The panel never writes to these areas; any text reaches them through callers of these
		// getters.
		return vias2000CommandResponseTextArea;
	}

	public JTextArea getJtaRespostaCompatec() {
		return jtaRespostaCompatec;
	}

	public JTextArea getPegasusResponseTextArea() {
		return pegasusResponseTextArea;
	}

	public JTextArea getJtaPegasusV2Return() {
		return jtaPegasusV2Return;
	}

	public JTextArea getCAFIP500GResponseTextArea() {
		return cafIP500GResponseTextArea;
	}

	public JTextArea getECPResponseTextArea() {
		return ecpResponseTextArea;
	}
}
