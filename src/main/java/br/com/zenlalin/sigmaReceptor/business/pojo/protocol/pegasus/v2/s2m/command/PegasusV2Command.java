/*
 * Lists the server-to-device commands the interface can issue. Each one is tied to a localized
 * label, to the parameters panel class that collects its arguments, and to the four-hex-digit
 * identifier the device receives. Callers show a constant by its label through toString and build
 * its panel through reflection. They can also map received command bytes back to a constant with
 * getFromCommand. The identifier strings equal the IDENTIFIER constants of the matching command
 * data-area classes here, and that link ties each panel to the bytes it sends.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.CallbackConfigurationPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.ControlAlarmPanelConnectionPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.ForceEthernetAsActiveInterfacePanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.ForceModemAsActiveInterfacePanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.ForceWifiAsActiveInterfacePanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.PegasusV2CommandParametersPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.RebootPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.RemoteDebugPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.ResetGprsDataCounterPanel;
import br.com.zenlalin.util.I18NUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum PegasusV2Command {

    REBOOT(I18N_N_Z.REBOOT, RebootPanel.class, "8004"),
    CONTROL_ALARM_PANEL_CONNECTION(I18N_A_M.CONTROL_ALARM_PANEL_CONNECTION,
                                   ControlAlarmPanelConnectionPanel.class,
                                   "8005"),
    CONTROL_REMOTE_DEBUG(I18N_A_M.CONTROL_REMOTE_DEBUG, RemoteDebugPanel.class, "8006"),
    FORCE_ETHERNET_AS_ACTIVE_INTERFACE(I18N_A_M.FORCE_ETHERNET_AS_ACTIVE_INTERFACE,
                                       ForceEthernetAsActiveInterfacePanel.class,
                                       "8008"),
    FORCE_MODEM_AS_ACTIVE_INTERFACE(I18N_A_M.FORCE_MODEM_AS_ACTIVE_INTERFACE,
                                    ForceModemAsActiveInterfacePanel.class,
                                    "8009"),
    CONFIGURE_CALLBACK(I18N_A_M.CONFIGURE_CALLBACK,
                       CallbackConfigurationPanel.class,
                       "800A"),
    FORCE_WIFI_AS_ACTIVE_INTERFACE(I18N_A_M.FORCE_WIFI_AS_ACTIVE_INTERFACE,
                                   ForceWifiAsActiveInterfacePanel.class,
                                   "800B"),
    RESET_GPRS_DATA_COUNTER(I18N_N_Z.RESET_GPRS_DATA_COUNTER, ResetGprsDataCounterPanel.class, "800C");

    private static final Logger logger = LogManager.getLogger();

    /**
     * This key is resolved on each toString call rather than stored as text.
     */
    private final I18N key;
    /**
     * The class must have a public constructor that takes a single ConnectionPanel, because
     * getPanelInstance looks up exactly that signature.
     */
    private final Class<? extends PegasusV2CommandParametersPanel> panelClass;
    /**
     * The identifier is written MSB first, for example "800A", and getFromCommand swaps the
     * received bytes before it compares them against it.
     */
    private final String hexIdentifier;

    private PegasusV2Command(I18N key,
                            Class<? extends PegasusV2CommandParametersPanel> panelClass,
                            String hexIdentifier) {
        this.key = key;
        this.panelClass = panelClass;
        this.hexIdentifier = hexIdentifier;
    }

    public PegasusV2CommandParametersPanel getPanelInstance(ConnectionPanel connectionPanel) {
        try {
            Constructor c = panelClass.getConstructor(ConnectionPanel.class);
            // A fresh panel is built on every call. Any reflection failure, including an exception
            // thrown inside the constructor, is logged and yields null, so callers must handle
            // null.
            return (PegasusV2CommandParametersPanel) c.newInstance(connectionPanel);
        } catch (NoSuchMethodException | SecurityException
                | InstantiationException | IllegalAccessException
                | InvocationTargetException ex) {
            logger.error(LogUtils.getExceptionMessage(ex));
        }
        return null;
    }

    public Class getPanelClass() {
        return panelClass;
    }

    @Override
    public String toString() {
        return I18NUtils.getString(key);
    }

    public static PegasusV2Command getFromCommand(byte[] pegasusCommand) {
        // The first two bytes arrive LSB first, so {0x0A, 0x80} becomes "800A" and matches
        // CONFIGURE_CALLBACK. Fewer than two bytes throws, and the String.equals comparison is
        // case-sensitive.
        String hexIdentifier = Utils.toHexString(new byte[] {pegasusCommand[1], pegasusCommand[0]});
        for(PegasusV2Command pegasusV2Command : values()) {
            if (pegasusV2Command.hexIdentifier.equals(hexIdentifier)) {
                return pegasusV2Command;
            }
        }
        // An identifier that matches no constant gives null rather than an exception.
        return null;
    }

}
