/*
 * The panel's only content is a read-only text area in a scroll pane. On each tick the shared
 * object from ReceptorsUI.getTo() writes into that area, with MAX_ROWS passed along.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Activity log tab: shows the messages kept by TOUpdateInterface, refreshed every second while visible.
 */
public class MessagesPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int MAX_ROWS = 500;

	private final JTextArea messagesTextArea = new JTextArea();

	public MessagesPanel(ReceptorsUI receptorsUI) {
		messagesTextArea.setEditable(false);
		messagesTextArea.setFont(new Font("Arial", Font.PLAIN, 11));
		setLayout(new BorderLayout());
		add(new JScrollPane(messagesTextArea), BorderLayout.CENTER);

		// javax.swing.Timer runs its action on the event dispatch thread, so the area is written
		// from that thread. The timer is neither kept nor stopped; it does nothing while
		// isShowing() is false.
		new Timer(1000, e -> {
			if (isShowing()) {
				ReceptorsUI.getTo().flushMessageSwing(messagesTextArea, MAX_ROWS);
			}
		}).start();
	}
}
