/*
 * Loads a YAML configuration from a file under the configuration folder and serves two JAX-RS
 * applications, business then admin, on the two ports it names. Every application and server it
 * builds is kept, so stop can shut the servers and then close the applications that are
 * VitamAutoCloseable. run ties stop to program exit.
 */
package fr.quanenix.vitam.common.serverv2;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.sun.net.httpserver.HttpServer;

import fr.quanenix.vitam.common.VitamConfiguration;
import fr.quanenix.vitam.common.logging.VitamLogger;
import fr.quanenix.vitam.common.logging.VitamLoggerFactory;
import fr.quanenix.vitam.common.model.VitamAutoCloseable;
import fr.quanenix.vitam.common.security.SafeFileChecker;
import fr.quanenix.vitam.common.server.application.configuration.VitamApplicationConfiguration;

import jakarta.ws.rs.core.Application;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Reads a configuration file from the configuration folder, then serves a business and an admin JAX-RS
 * Application, each on its port of the configuration. An Application is built with the configuration when it has a
 * constructor that takes it, else with no argument.
 */
public class VitamStarter {

    private static final VitamLogger LOGGER = VitamLoggerFactory.getInstance(VitamStarter.class);

    private final Class<? extends VitamApplicationConfiguration> configurationClass;
    private final String configurationFile;
    private final Class<? extends Application> businessApplication;
    private final Class<? extends Application> adminApplication;
    /**
     * Emptied by stop, so a second call, such as the shutdown hook after an explicit stop, does
     * nothing.
     */
    private final List<Application> applications = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public VitamStarter(Class<? extends VitamApplicationConfiguration> configurationClass,
        String configurationFile, Class<? extends Application> businessApplication,
        Class<? extends Application> adminApplication) {
        this.configurationClass = configurationClass;
        this.configurationFile = configurationFile;
        this.businessApplication = businessApplication;
        this.adminApplication = adminApplication;
    }

    public void start() throws Exception {
        // A file name that is empty, absolute, holds .. or leaves the folder is refused with
        // IllegalPathException, so nothing is read then.
        File file = SafeFileChecker.checkSafeFilePath(VitamConfiguration.getVitamConfigFolder(), configurationFile);
        VitamApplicationConfiguration configuration = new YAMLMapper().readValue(file, configurationClass);
        serve(businessApplication, configuration, configuration.getPort());
        serve(adminApplication, configuration, configuration.getAdminPort());
    }

    /**
     * Starts, and stops when the program ends.
     */
    public void run() throws Exception {
        // Registered before start, so servers started before a failing step are still stopped at
        // exit.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        start();
    }

    public void stop() {
        // Servers stop, with no delay for exchanges in progress, before applications close, so no
        // request reaches a closed application.
        servers.forEach(server -> server.stop(0));
        servers.clear();
        for (Application application : applications) {
            if (application instanceof VitamAutoCloseable closeable) {
                closeable.close();
            }
        }
        applications.clear();
    }

    private void serve(Class<? extends Application> applicationClass, VitamApplicationConfiguration configuration,
        int port) throws ReflectiveOperationException {
        Application application = null;
        // The last public one-parameter constructor that accepts the configuration wins.
        // BusinessApplication(InaTapeProxyConfiguration) matches, while AdminApplication has none
        // and falls to the no-argument constructor, whose absence throws NoSuchMethodException.
        for (Constructor<?> constructor : applicationClass.getConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(configuration)) {
                application = (Application) constructor.newInstance(configuration);
            }
        }
        if (application == null) {
            application = applicationClass.getConstructor().newInstance();
        }
        // Added before its server is created, so stop still closes it if binding fails.
        applications.add(application);
        // Creates and starts the server on all interfaces.
        servers.add(JdkHttpServerFactory.createHttpServer(URI.create("http://0.0.0.0:" + port + "/"),
            ResourceConfig.forApplication(application)));
        LOGGER.info("{} listens on port {}", applicationClass.getSimpleName(), port);
    }
}
