// Stand-in for the maker's white-label branding library: plain neutral branding, blank images made in code, and the
// command line that starts the ViaWeb receiver stand-in (br.com.zenlalin.viaweb.ViaWebReceiver) with four arguments:
// receptor port, ViaWeb port, ViaWeb password, active ViaWeb port.
package br.com.zenlalin.sigma9.lib.branding;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.file.Paths;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BrandingLoader {

    public String getLogFileName() {
        return "";
    }

    public Image getIcon() {
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }

    public Icon getLogo() {
        return new ImageIcon(new BufferedImage(150, 60, BufferedImage.TYPE_INT_ARGB));
    }

    public String getSite() {
        return "<html><b>Site:</b> www.vendor.example</html>";
    }

    public String getEmail() {
        return "<html><b>Email:</b> contact@vendor.example</html>";
    }

    // a String.format pattern: the receiver runs on this program's own Java and class path
    public String getViaWebReceiver() {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        return (java + " -cp " + System.getProperty("java.class.path")).replace("%", "%%")
                + " br.com.zenlalin.viaweb.ViaWebReceiver %s %s %s %s";
    }
}
