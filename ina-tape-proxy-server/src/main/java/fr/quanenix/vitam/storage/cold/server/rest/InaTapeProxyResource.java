package fr.quanenix.vitam.storage.cold.server.rest;

import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyBadRequestException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyException;
import fr.quanenix.vitam.storage.cold.server.service.IoService;
import fr.quanenix.vitam.storage.engine.common.api.dto.TapeOrderModel;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.List;

/**
 * One route for each IoService job. Success answers 204.
 */
@Path("/tape-proxy/v1")
public class InaTapeProxyResource {

    private final IoService ioService;

    public InaTapeProxyResource(IoService ioService) {
        this.ioService = ioService;
    }

    /**
     * Writes the file of the local folder to the tape in the drive.
     */
    @POST
    @Path("/drives/{driveIndex}/write/{fileName}")
    public void write(@PathParam("driveIndex") int driveIndex, @PathParam("fileName") String fileName)
        throws InaTapeProxyException {
        ioService.write(driveIndex, fileName);
    }

    /**
     * Reads the file from the tape in the drive into the local folder.
     */
    @POST
    @Path("/drives/{driveIndex}/read/{fileName}")
    public void read(@PathParam("driveIndex") int driveIndex, @PathParam("fileName") String fileName)
        throws InaTapeProxyException {
        ioService.read(driveIndex, fileName);
    }

    @POST
    @Path("/tape-orders")
    @Consumes(MediaType.APPLICATION_JSON)
    public void tapeOrder(List<TapeOrderModel> tapeOrders) throws InaTapeProxyException {
        ioService.tapeOrder(tapeOrders);
    }

    /**
     * A bad request answers 400, any other failure 500, each with its message.
     */
    public static class ErrorMapper implements ExceptionMapper<InaTapeProxyException> {

        @Override
        public Response toResponse(InaTapeProxyException e) {
            Response.Status status = e instanceof InaTapeProxyBadRequestException
                ? Response.Status.BAD_REQUEST
                : Response.Status.INTERNAL_SERVER_ERROR;
            return Response.status(status).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }
}
