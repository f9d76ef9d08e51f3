package fr.quanenix.vitam.storage.cold;

import fr.quanenix.vitam.common.server.application.configuration.VitamApplicationConfiguration;

/**
 * Configuration of the tape proxy, read from its YAML file: one key a getter.
 */
public class InaTapeProxyConfiguration implements VitamApplicationConfiguration {

    /** Port of the business application */
    private int port;
    /** Port of the admin application */
    private int adminPort;
    /** Folder that the file names of write and read requests resolve in */
    private String localFolder;
    /** Folder of the tape label store */
    private String tapeLabelsFolder;
    /** JSON file of the drive database */
    private String driveDatabasePath;
    private String sftpHost;
    private int sftpPort;
    private String sftpUser;
    /** Public host key of the tape service, under the configuration folder */
    private String sftpInaPublicKeyPath;
    private String sftpVitamClientPrivateKeyPath;
    private String sftpVitamClientPrivateKeyPassphrase;
    private String sftpRemoteWritePath;
    private String sftpRemoteReadPath;
    private String sftpRemoteRequestPath;
    private long sftpConnectTimeoutMS;
    private long sftpAuthTimeoutMS;
    private int sftpMaxRetries;
    private long sftpRetryFirstWaitMS;
    private long sftpRetryWaitMS;
    private long sftpRetryRandomRangeMS;
    /** How long a read waits for the tape service's answer */
    private long pollingTimeoutMS;

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getAdminPort() {
        return adminPort;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public String getTapeLabelsFolder() {
        return tapeLabelsFolder;
    }

    public String getDriveDatabasePath() {
        return driveDatabasePath;
    }

    public String getSftpHost() {
        return sftpHost;
    }

    public int getSftpPort() {
        return sftpPort;
    }

    public String getSftpUser() {
        return sftpUser;
    }

    public String getSftpInaPublicKeyPath() {
        return sftpInaPublicKeyPath;
    }

    public String getSftpVitamClientPrivateKeyPath() {
        return sftpVitamClientPrivateKeyPath;
    }

    public String getSftpVitamClientPrivateKeyPassphrase() {
        return sftpVitamClientPrivateKeyPassphrase;
    }

    public String getSftpRemoteWritePath() {
        return sftpRemoteWritePath;
    }

    public String getSftpRemoteReadPath() {
        return sftpRemoteReadPath;
    }

    public String getSftpRemoteRequestPath() {
        return sftpRemoteRequestPath;
    }

    public long getSftpConnectTimeoutMS() {
        return sftpConnectTimeoutMS;
    }

    public long getSftpAuthTimeoutMS() {
        return sftpAuthTimeoutMS;
    }

    public int getSftpMaxRetries() {
        return sftpMaxRetries;
    }

    public long getSftpRetryFirstWaitMS() {
        return sftpRetryFirstWaitMS;
    }

    public long getSftpRetryWaitMS() {
        return sftpRetryWaitMS;
    }

    public long getSftpRetryRandomRangeMS() {
        return sftpRetryRandomRangeMS;
    }

    public long getPollingTimeoutMS() {
        return pollingTimeoutMS;
    }
}
