// Stand-in for the taxi company's record of one passenger's trip request (read-only view for tests).
package stubs.server;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A trip request as the stand-in server knows it. Fields change only inside the server. */
public final class TripRequest {

    public enum Status { PENDING, ASSIGNED, STARTED, CANCELLED_BY_PASSENGER, CANCELLED_BY_DRIVER, FINISHED }

    final String uuid;
    final String codigo;
    final String idPasajero;
    final List<String> askedTaxis;
    final List<String> declinedBy = new CopyOnWriteArrayList<>();
    volatile Status status = Status.PENDING;
    volatile String takenBy;
    volatile String tiempoEstimado;
    volatile Double endLatitud;
    volatile Double endLongitud;
    volatile List<double[]> route = List.of();
    volatile String monto;
    volatile String transaccion;

    TripRequest(String uuid, String codigo, String idPasajero, List<String> askedTaxis) {
        this.uuid = uuid;
        this.codigo = codigo;
        this.idPasajero = idPasajero;
        this.askedTaxis = List.copyOf(askedTaxis);
    }

    public String getUuid() { return uuid; }
    public Status getStatus() { return status; }
    /** Ids of the taxis that declined (responderSolicitudViaje respuesta=2). */
    public List<String> getDeclinedBy() { return Collections.unmodifiableList(declinedBy); }
    /** Id of the taxi that took the request, or null. */
    public String getTakenBy() { return takenBy; }
    public String getTiempoEstimado() { return tiempoEstimado; }
    /** Position sent with finalizarViaje, or null. */
    public Double getEndLatitud() { return endLatitud; }
    public Double getEndLongitud() { return endLongitud; }
    /** The decoded route, each point {lat, lng}; empty when none was sent. */
    public List<double[]> getRoute() { return route; }
    /** Transaction number of an accepted corporate payment, or null. */
    public String getTransaccion() { return transaccion; }
}
