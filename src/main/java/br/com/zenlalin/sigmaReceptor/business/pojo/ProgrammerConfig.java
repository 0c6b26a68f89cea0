/*
 * Plain holder for the programmer settings: an enable flag, an IP address as text and a port held
 * as Long, with accessors only.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

public class ProgrammerConfig {

    private boolean habilitarProgramador;
    private String ipGPRS;
    /**
     * Boxed, so it reads as null until setPorta is called, unlike the flag, which starts false.
     */
    private Long porta;

    public boolean isHabilitarProgramador() {
        return habilitarProgramador;
    }

    public void setHabilitarProgramador(boolean habilitarProgramador) {
        this.habilitarProgramador = habilitarProgramador;
    }

    public String getIpGPRS() {
        return ipGPRS;
    }

    public void setIpGPRS(String ipGPRS) {
        this.ipGPRS = ipGPRS;
    }

    public Long getPorta() {
        return porta;
    }

    public void setPorta(Long porta) {
        this.porta = porta;
    }
}
