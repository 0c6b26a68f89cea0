package br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.JflActive32ZoneStatus;

/**
 * A implementação dessa interface deve ser utilizada em comandos da fila que
 * precisam validar a resposta do receptor
 *
 */
public final class JFLV3ZoneInhibitedQueueValidator implements ValidatorToNextQueueCommand {

    /**
     * Zone numbers start at 1. The array is kept by reference, so later changes by the caller
     * change what is checked.
     */
    private int[] zones;

    /**
     * não instanciar este construtor
     */
    private JFLV3ZoneInhibitedQueueValidator() {
    }

    /**
     *
     * @param zones
     *            zonas que devem estar inibidas
     */
    public JFLV3ZoneInhibitedQueueValidator(int[] zones) {

        this.zones = zones;

    }

    @Override
    public boolean isValidToNextCommand(String hexResponse) {

        // Every listed zone must be inhibited for the next command to run; an empty array always
        // passes.
        for (int zone : zones) {

            if (!isInhibitZone(zone, hexResponse)) {
                return false;
            }

        }
        return true;

    }

    /**
     * @return true se a zona estiver inibida
     */
    private boolean isInhibitZone(int zone, String hexResponse) {

        // offset: cada zona ocupa 2 caracteres hexadecimais
        int moves = (zone - 1) * 2;

        // Example: zone 3 gives moves 4, so the status is read from characters 66 to 67 of the
        // response.
        try {
            // posições da string onde deve aparecer o status
            String zoneInfo = hexResponse.substring(62 + moves, 64 + moves);
            JflActive32ZoneStatus status = JflActive32ZoneStatus.valueOfCode(zoneInfo);

            return status.equals(JflActive32ZoneStatus.INHIBITED);
        } catch (StringIndexOutOfBoundsException e) {
            // A response too short to hold this zone's status counts as not inhibited.
            return false;
        }

    }

}
