/*
 * Parses dash-separated hex text from a ViaWeb panel into zone and partition objects. For zones,
 * the first block must start with 30 and the framing blocks are dropped. Each remaining block is
 * split into two-character pairs, one zone per pair, with zone numbers continuing across blocks.
 * For partitions, blocks 3 to 6 each carry two partitions, read from fixed character positions.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.viaweb.response.builder;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViaWebPainelResponseBuilder {

    private Logger LOGGER = LogManager.getLogger();

    public List<GPRSZone> buildGPRSZonesFromResponse(final String response) {

        String[] blocks = response.split("-");

        // split drops trailing empty strings, so a response made only of dashes gives zero blocks
        // and one without any dash gives one; both yield an empty list.
        if (blocks.length == 0 || blocks.length == 1) {
            LOGGER.error("Block from response is invalid: " + response);
            return Collections.emptyList();
        }

        if (!blocks[0].startsWith("30")) {
            LOGGER.error("Processing the wrong block, the command waited is 0x30. but received " + response);
            return Collections.emptyList();
        }

        blocks = removeBlockNotNecessary(blocks);

        List<GPRSZone> zoneList = new ArrayList<>();

        // Numbering starts at 1 and is passed through every block, so each block continues where
        // the previous one stopped.
        int numberZone = 1;

        for (String block : blocks) {
            numberZone = addZoneStatusFromBlockIn(zoneList, numberZone, block);
        }

        return zoneList;
    }

    private int addZoneStatusFromBlockIn(final List<GPRSZone> zoneList, int numberZoneActual, final String block) {
        // An odd-length block can't be split into pairs, so it is skipped without advancing the
        // counter, and later zones are numbered as if it were absent.
        if ((block.length() % 2) == 1) { // If it is odd number
            LOGGER.error("Block size is invalid: " + block);
            return numberZoneActual;
        }

        String[] pairs = Utils.splitPairValues(block);

        // Pairs are read last to first, so the rightmost pair of a block gets the lowest zone
        // number.
        for (int x = pairs.length - 1; x >= 0; x--) {
            // Reversal makes charAt(n) read the n-th digit from the right of the binary text;
            // position 3 is never read.
            String binary = StringUtils.reverse(Utils.hexToBinary(pairs[x]));
            GPRSZone zone = new GPRSZone(numberZoneActual++, null);
            zone.setOpened(binary.charAt(0) == '1' ? Boolean.TRUE : Boolean.FALSE);
            zone.setTriggered(binary.charAt(1) == '1' ? Boolean.TRUE : Boolean.FALSE);
            zone.setInhibited(binary.charAt(2) == '1' ? Boolean.TRUE : Boolean.FALSE);
            zone.setOpenedTamper(binary.charAt(4) == '1' ? Boolean.TRUE : Boolean.FALSE);
            // Closed is always the inverse of opened.
            zone.setClosed( ! zone.isOpened());
            zoneList.add(zone);
        }
        return numberZoneActual;

    }

    protected String[] removeBlockNotNecessary(final String[] blocks) {

        // The first three blocks and the last one are framing. With four or fewer blocks nothing
        // would remain, so the array is returned unchanged, including the leading 30 block.
        int newSize = blocks.length - 4;

        if (newSize <= 0) {
            return blocks;
        }

        String[] newArray = new String[newSize];

        int x = 0;
        for (int p = 3; p < blocks.length - 1; p++) { // Skip the first three
            newArray[x++] = blocks[p];                // values and the last one
        }

        return newArray;
    }


    public List<PartitionStatus> buildPartitionStatusFromResponse(final String response) {
        String[] statusSplitted = response.split("-");
        List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
        // Blocks 3 to 6 hold partitions 1–2, 3–4, 5–6 and 7–8; fewer than seven blocks throws
        // ArrayIndexOutOfBoundsException.
        addPartitionStatus(1, 2, statusSplitted[3], partitionsStatus);
        addPartitionStatus(3, 4, statusSplitted[4], partitionsStatus);
        addPartitionStatus(5, 6, statusSplitted[5], partitionsStatus);
        addPartitionStatus(7, 8, statusSplitted[6], partitionsStatus);
        return partitionsStatus;
    }

    private void addPartitionStatus(final int n1, final int n2, final String partition, final List<PartitionStatus> status) {
        // Character 3 gives partition n1 and character 1 gives n2. 0 means disarmed, 1 armed, and
        // anything else alarm triggered with state 1; e.g. "0102" makes n1 ALARM_TRIGGERED and n2
        // ARMED.
        if ('0' == partition.charAt(3)) {
            status.add(new PartitionStatus(n1, 0, "DISARMED"));
        } else if ('1' == partition.charAt(3)) {
            status.add(new PartitionStatus(n1, 1, "ARMED"));
        } else {
            status.add(new PartitionStatus(n1, 1, "ALARM_TRIGGERED"));
        }
        if ('0' == partition.charAt(1)) {
            status.add(new PartitionStatus(n2, 0, "DISARMED"));
        } else if ('1' == partition.charAt(1)) {
            status.add(new PartitionStatus(n2, 1, "ARMED"));
        } else {
            status.add(new PartitionStatus(n2, 1, "ALARM_TRIGGERED"));
        }
    }

}
