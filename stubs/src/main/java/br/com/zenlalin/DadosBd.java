// Stand-in for the maker's DadosBd (database connection data of the Sigma suite): written from DataBaseConnectionPool.
package br.com.zenlalin;

public class DadosBd {

    private final String serverName;
    private final int portNumber;
    private final String databaseName;
    private final String userName;
    private final String password;

    public DadosBd(String serverName, int portNumber, String databaseName, String userName, String password) {
        this.serverName = serverName;
        this.portNumber = portNumber;
        this.databaseName = databaseName;
        this.userName = userName;
        this.password = password;
    }

    public String getServerName() {
        return serverName;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
