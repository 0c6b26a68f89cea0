/*
 * Packs the selected zones into hex mask strings for an inhibit command. The check callback is
 * asked about each zone index, and each group of indexes becomes one bitmask. Zones 0–7 go to cmd1
 * and 8–15 go to cmd2. By default cmd3 covers zones 16–19. With the 32-zone flag set, zones 16–23
 * go to cmd4 and cmd3 covers 24–31.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.builder;

public class JFLActive20InhibitCommandBuilder {

    private boolean isJflActive32Selected;
    private final JFLActive20CheckWichZoneWillBeInhibit check;

    public JFLActive20InhibitCommandBuilder(boolean isJflActive32Selected, JFLActive20CheckWichZoneWillBeInhibit check) {
        this.isJflActive32Selected = isJflActive32Selected;
        this.check = check;
    }

    public JFLActive20InhibitCommandBuilder.Command build() {

        JFLActive20InhibitCommandBuilder.Command cmd = new JFLActive20InhibitCommandBuilder.Command();

        int command1 = 0;
        for (int i = 0; i < 8; i++) {
            if (check.isSelectedZone(i)) {
                // A zone's position inside its group is its bit; e.g. zones 0 and 3 selected give
                // 1 + 8 = 9, rendered as "9".
                command1 += 1 << i;
            }
        }

        int command2 = 0;
        for (int i = 8; i < 16; i++) {
            if (check.isSelectedZone(i)) {
                command2 += 1 << (i - 8);
            }
        }

        int command3 = 0;
        // In default mode zones 16–19 map to bits 0–3, so cmd3 is at most F, and zones 20–23 are
        // never queried.
        int c3Start = 16, c3End = 20, c3Offset = 16;

        // The flag moves cmd3 to zones 24–31 with offset 24 and fills cmd4 from zones 16–23, so
        // nothing is skipped between the groups.
        if (isJflActive32Selected) {
            c3Start = 24;
            c3End = 32;
            c3Offset = 24;

            int c4 = 0;
            for (int i = 16; i < 24; i++) {
                if (check.isSelectedZone(i)) {
                    c4 += 1 << (i - 16);
                }
            }

            cmd.cmd4 = Integer.toHexString(c4).toUpperCase();
            // Only cmd4 is left-padded to two digits; e.g. 0x5 becomes "05", while cmd1–cmd3 keep
            // a single digit for values below 16.
            if (cmd.cmd4.length() < 2) {
                cmd.cmd4 = "0" + cmd.cmd4;
            }
        }

        for (int i = c3Start; i < c3End; i++) {
            if (check.isSelectedZone(i)) {
                command3 += 1 << (i - c3Offset);
            }
        }

        cmd.tipo = "05";
        cmd.cmd1 = Integer.toHexString(command1).toUpperCase();
        cmd.cmd2 = Integer.toHexString(command2).toUpperCase();
        cmd.cmd3 = Integer.toHexString(command3).toUpperCase();

        return cmd;
    }

    public class Command {

        String tipo = "";
        String cmd1 = "";
        String cmd2 = "";
        String cmd3 = "";
        /**
         * cmd4 starts as "00", so it reads as an empty mask when the 32-zone flag is off.
         */
        String cmd4 = "00";

        public Command() {
        }

        public String getCmd1() {
            return cmd1;
        }

        public String getCmd2() {
            return cmd2;
        }

        public String getCmd3() {
            return cmd3;
        }

        public String getCmd4() {
            return cmd4;
        }

        public String getTipo() {
            return tipo;
        }

    }
}
