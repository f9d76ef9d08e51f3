package fr.quanenix.vitam.common.server.application.configuration;

/**
 * Configuration of a server application: the ports of its business and admin applications.
 */
public interface VitamApplicationConfiguration {

    int getPort();

    int getAdminPort();
}
