package fr.quanenix.vitam.storage.cold.server;

import fr.quanenix.vitam.common.server.application.configuration.VitamApplicationConfiguration;
import fr.quanenix.vitam.common.serverv2.VitamStarter;
import fr.quanenix.vitam.storage.cold.InaTapeProxyConfiguration;
import fr.quanenix.vitam.storage.cold.server.rest.AdminApplication;
import fr.quanenix.vitam.storage.cold.server.rest.BusinessApplication;

import jakarta.ws.rs.core.Application;

/**
 * InaTapeProxyServer
 */
public class InaTapeProxyServer extends VitamStarter {

    /**
     * Name of the configuration file in the configuration folder
     */
    public static final String CONFIGURATION_FILE = "ina-tape-proxy.conf";

    /**
     * InaTapeProxyServer constructor
     *
     * @param contextConfiguration     name of the configuration class
     * @param vitamConfigurationFile   name of the configuration file
     * @param businessApplication      name of the Application class representing the business method
     * @param adminApplication         name of the Application class representing the admin method
     */
    public InaTapeProxyServer(
        Class<? extends VitamApplicationConfiguration> contextConfiguration,
        String vitamConfigurationFile,
        Class<? extends Application> businessApplication,
        Class<? extends Application> adminApplication) {
        // Passes all four arguments unchanged to VitamStarter. This class adds no behaviour of its
        // own, so startup and shutdown come entirely from the superclass.
        super(contextConfiguration, vitamConfigurationFile, businessApplication, adminApplication);
    }

    /**
     * Starts the server from the configuration file, until the program is stopped.
     */
    public static void main(String[] args) throws Exception {
        new InaTapeProxyServer(InaTapeProxyConfiguration.class, CONFIGURATION_FILE, BusinessApplication.class,
            AdminApplication.class).run();
    }
}
