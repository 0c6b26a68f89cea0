/*
 * Shows a small dialog with an indeterminate progress bar while the program shuts down; the user
 * cannot dismiss it. The constructor makes the dialog visible and then hands the shutdown to a
 * separate thread. This keeps the Swing event thread free to paint the bar while receptors close
 * and pending events drain. That thread always ends by exiting the JVM.
 */
package br.com.zenlalin.sigmaReceptor.view;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.delegate.IGPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.IReceptorDelegate;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.util.I18NUtils;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shown while the program ends: closes the receptors' ports, waits until the events already received are processed,
 * then ends the program.
 */
public class FinalizeAppWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	static Logger LOGGER = LogManager.getLogger();

	private final IReceptorDelegate receptorDelegate;
	private final IGPRSDelegate gprsDelegate;

	public FinalizeAppWindow(ReceptorsUI receptorsUI, IReceptorDelegate receptorDelegate, IGPRSDelegate gprsDelegate) {
		super(receptorsUI, I18NUtils.getString(I18N_N_Z.SIGMA_GPRS_RECEIVER));
		this.receptorDelegate = receptorDelegate;
		this.gprsDelegate = gprsDelegate;

		JLabel label = new JLabel(I18NUtils.getString(I18N_A_M.FINALIZING_APPLICATION_WAIT));
		label.setFont(new Font("Arial", Font.BOLD, 12));
		label.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		// Closing is blocked so the user cannot skip the shutdown steps.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		pack();
		setLocationRelativeTo(receptorsUI);
		setVisible(true);

		new Thread(this::finalizeApplication, "FinalizeApplication").start();
	}

	private void finalizeApplication() {
		try {
			receptorDelegate.finalizeActiveReceptors();
			// Polls once a second with no time limit. An exception from either delegate call, or
			// an interrupted sleep, ends the wait early but still reaches the exit below.
			while (gprsDelegate.existEventsToProcess()) {
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			LOGGER.error("FIAPP01: " + LogUtils.getExceptionMessage(e));
		}
		LOGGER.info("Sistema finalizado.");
		// Log4j is shut down before System.exit so pending log output, including the line above,
		// is written out.
		LogManager.shutdown();
		System.exit(0);
	}
}
