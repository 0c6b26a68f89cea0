/*
 * Authentication result codes 1 to 6, each with a text message. getResult maps a numeric code back
 * to its constant by a linear search.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum JFLActive100BusAuthenticationResult {

    //@formatter:off
    OK(1, "OK"),
    WRONG_PASSWORD(2, "wrong password"),
    WITHOUT_PERMISSION(3, "without permission"),
    NOT_PROGRAMED(4, "not programed"),
    EXCEED_NUMBER_OF_ATTEMPTS(5, "exceed number of attempts"),
    INSTALLER_WITHOUT_PROGRAMMING_ACCESS(6, "Installer without programming access");
    //@formatter:on
    private int result;
    private String message;

    private JFLActive100BusAuthenticationResult(int result, String message) {
        this.result = result;
        this.message = message;
    }

    public static JFLActive100BusAuthenticationResult getResult(int result) {
        for (JFLActive100BusAuthenticationResult jflResult : values()) {
            if (jflResult.getResult() == result) {
                return jflResult;
            }
        }
        // Codes outside 1 to 6, such as 0 or 7, yield null, so callers must check the result
        // before calling getMessage.
        return null;
    }

    public int getResult() {
        return result;
    }

    /**
     * The setters change the enum constant itself, which every user shares. A changed result also
     * changes which code getResult matches afterwards.
     */
    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
