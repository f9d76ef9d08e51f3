package fr.quanenix.vitam.storage.cold.server.rest;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;

import java.util.Set;

/**
 * Admin application: a status route that answers while the server runs.
 */
public class AdminApplication extends Application {

    @Path("/admin/v1")
    public static class AdminStatusResource {

        /**
         * Answers 204.
         */
        @GET
        @Path("/status")
        public void status() {
        }
    }

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(AdminStatusResource.class);
    }
}
