// Stand-in for the taxi company's web services (wstaxi, wsservidor, taxiup), which cannot be had here.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The company's web services. Every answer is {"codigo": n, "contenido": {...}} and is computed
 * from the request and the in-memory state: companies and drivers from the classpath resources
 * /empresas.json and /choferes.json, taxis and trip requests as the calls create them.
 */
final class TaxiServices {

    private record Empresa(String codigo, String nombre, String codigoInstalacion, boolean usaBlackbox,
                           boolean appManejaEstados, String subKey, String pubKey, Map<String, String> corporativos) {
    }

    private record Chofer(String usuario, String password, String nombre, String numeroTaxi, String empresa) {
    }

    private static final Gson GSON = new Gson();

    private final PubNubHub hub;
    private final Map<String, Empresa> empresas = new LinkedHashMap<>();
    private final List<Chofer> choferes = new ArrayList<>();
    private final Map<String, Taxi> taxis = new LinkedHashMap<>();
    private final Map<String, TripRequest> requests = new LinkedHashMap<>();
    private int nextTaxiId = 101;
    private int nextRequestCode = 1;
    private int nextTransaction = 5001;

    TaxiServices(PubNubHub hub) {
        this.hub = hub;
        for (JsonElement e : load("/empresas.json")) {
            JsonObject o = e.getAsJsonObject();
            Map<String, String> corporativos = new LinkedHashMap<>();
            if (o.has("Corporativos")) {
                for (JsonElement c : o.getAsJsonArray("Corporativos")) {
                    corporativos.put(str(c, "Cedula"), str(c, "Usuario"));
                }
            }
            Empresa emp = new Empresa(str(o, "Codigo"), str(o, "Nombre"), str(o, "CodigoInstalacion"),
                    o.get("UsaBlackbox").getAsBoolean(), o.get("AppManejaEstados").getAsBoolean(),
                    str(o, "PubnubSubscribeKey"), str(o, "PubnubPublishKey"), corporativos);
            empresas.put(emp.codigo(), emp);
        }
        for (JsonElement e : load("/choferes.json")) {
            choferes.add(new Chofer(str(e, "Usuario"), str(e, "Password"),
                    e.getAsJsonObject().has("Nombre") ? str(e, "Nombre") : str(e, "Usuario"),
                    str(e, "NumeroTaxi"), str(e, "Empresa")));
        }
    }

    private static JsonArray load(String resource) {
        try (InputStream in = TaxiServices.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(resource + " is not on the classpath (stubs/server/data)");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonArray.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    // ---- views for TaxiServer ------------------------------------------------------------------

    synchronized Taxi taxi(String id) {
        return taxis.get(id);
    }

    synchronized Taxi findTaxi(String empresa, String numero) {
        for (Taxi t : taxis.values()) {
            if (t.empresa.equals(empresa) && t.numero.equals(numero)) {
                return t;
            }
        }
        return null;
    }

    synchronized TripRequest request(String uuid) {
        return requests.get(uuid);
    }

    // ---- dispatch ------------------------------------------------------------------------------

    /** The answer for a /wstaxi/, /wsservidor/ or /taxiup/ path, or null for an unknown one. */
    synchronized JsonObject handle(String rawPath, Map<String, String> q, String[] auth) {
        String[] seg = rawPath.substring(1).split("/");
        if (seg.length < 2 || seg.length > 3) {
            return null;
        }
        String arg = seg.length == 3 ? TaxiServer.decodePath(seg[2]) : null;
        String op = (seg[0] + "/" + seg[1]).toLowerCase();
        switch (op) {
            case "wsservidor/obtenerempresas": return obtenerEmpresas();
            case "wstaxi/registrartaxi": return arg == null ? null : registrarTaxi(arg, q);
            case "taxiup/consultarestadoservidortaxi": return consultarEstadoServidor();
            case "wstaxi/solicitarviaje": return solicitarViaje(q);
            case "wstaxi/cancelarsolicitud": return cancelarSolicitud(q);
            default: break;
        }
        boolean known = List.of("wstaxi/login", "wstaxi/cambiarestado", "wstaxi/consultarestadotaxi",
                "wstaxi/reportarposicion", "wstaxi/confirmarsolicitudrecibida", "wstaxi/respondersolicitudviaje",
                "wstaxi/iniciarviaje", "wstaxi/cancelarviaje", "wstaxi/finalizarviaje",
                "wstaxi/activarmodopanico").contains(op);
        if (!known) {
            return null;
        }
        Chofer chofer = auth == null ? null : choferes.stream()
                .filter(c -> c.usuario().equals(auth[0]) && c.password().equals(auth[1])).findFirst().orElse(null);
        if (chofer == null) {
            return fail("Usuario o contraseña incorrectos");
        }
        if (op.equals("wstaxi/login")) {
            return login(chofer, q);
        }
        // The other driver calls name a taxi, by path or by idTaxi; it must be this driver's.
        String idTaxi = arg != null && !op.equals("wstaxi/respondersolicitudviaje") ? arg : q.get("idTaxi");
        Taxi taxi = idTaxi == null ? null : taxis.get(idTaxi);
        if (taxi == null || !taxi.empresa.equals(chofer.empresa()) || !taxi.numero.equals(chofer.numeroTaxi())) {
            return fail("Taxi desconocido o de otro chofer: " + idTaxi);
        }
        switch (op) {
            case "wstaxi/cambiarestado": return cambiarEstado(taxi, q);
            case "wstaxi/consultarestadotaxi": return answer(1, "EstadoTaxi", String.valueOf(taxi.estado));
            case "wstaxi/reportarposicion": return reportarPosicion(taxi, q);
            case "wstaxi/confirmarsolicitudrecibida": return confirmarRecibida(taxi, q);
            case "wstaxi/respondersolicitudviaje": return arg == null ? null : responder(taxi, arg, q);
            case "wstaxi/iniciarviaje": return iniciarViaje(taxi, q);
            case "wstaxi/cancelarviaje": return cancelarViaje(taxi, q);
            case "wstaxi/finalizarviaje": return finalizarViaje(taxi, q);
            default: return panico(taxi, chofer);
        }
    }

    // ---- setup and login -----------------------------------------------------------------------

    private JsonObject obtenerEmpresas() {
        JsonArray list = new JsonArray();
        for (Empresa e : empresas.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("Codigo", e.codigo());
            o.addProperty("Nombre", e.nombre());
            list.add(o);
        }
        JsonObject contenido = new JsonObject();
        contenido.add("Empresas", list);
        return answer(1, contenido);
    }

    private JsonObject registrarTaxi(String numero, Map<String, String> q) {
        Empresa emp = empresas.get(q.getOrDefault("empresa", ""));
        if (emp == null) {
            return fail("Empresa desconocida");
        }
        if (!emp.codigoInstalacion().equals(q.getOrDefault("codigoInstalacion", ""))) {
            return fail("Código de instalación incorrecto");
        }
        if (numero.isBlank()) {
            return fail("Falta el número de taxi");
        }
        // Registering the same taxi again keeps its id and takes the new device and phone.
        Taxi taxi = findTaxi(emp.codigo(), numero);
        if (taxi == null) {
            taxi = new Taxi(String.valueOf(nextTaxiId++), emp.codigo(), numero);
            taxis.put(taxi.id, taxi);
        }
        taxi.dispositivo = q.getOrDefault("numeroDispositivo", "");
        taxi.celular = q.getOrDefault("celular", "");
        return answer(1, "IdTaxi", taxi.id);
    }

    private JsonObject login(Chofer chofer, Map<String, String> q) {
        String numero = q.getOrDefault("numeroTaxi", "");
        String empresa = q.getOrDefault("empresa", "");
        if (!chofer.numeroTaxi().equals(numero) || !chofer.empresa().equals(empresa)) {
            return fail("El chofer no maneja el taxi " + numero + " de la empresa " + empresa);
        }
        Taxi taxi = findTaxi(empresa, numero);
        if (taxi == null) {
            return fail("El taxi no está registrado");
        }
        if (!taxi.dispositivo.equals(q.getOrDefault("numeroDispositivo", ""))) {
            return fail("El taxi está registrado en otro dispositivo");
        }
        Empresa emp = empresas.get(empresa);
        taxi.uuidLogin = UUID.randomUUID().toString();
        JsonObject c = new JsonObject();
        c.addProperty("IdTaxi", taxi.id);
        c.addProperty("UUIDLogin", taxi.uuidLogin);
        c.addProperty("PubnubSubscribeKey", emp.subKey());
        c.addProperty("PubnubPublishKey", emp.pubKey());
        c.addProperty("UsaBlackbox", emp.usaBlackbox());
        c.addProperty("AppManejaEstados", emp.appManejaEstados());
        return answer(1, c);
    }

    // ---- taxi state ----------------------------------------------------------------------------

    private JsonObject cambiarEstado(Taxi taxi, Map<String, String> q) {
        String estado = q.getOrDefault("idEstado", "");
        if (!estado.matches("[012]")) {
            return fail("Estado inválido: " + estado);
        }
        taxi.estado = Integer.parseInt(estado);
        return answer(1, "EstadoTaxi", estado);
    }

    private JsonObject reportarPosicion(Taxi taxi, Map<String, String> q) {
        Double lat = number(q.get("lat"));
        Double lng = number(q.get("long"));
        if (lat == null || lng == null) {
            return fail("Posición inválida");
        }
        setPosition(taxi, lat, lng);
        return answer(1, new JsonObject());
    }

    private static void setPosition(Taxi taxi, double lat, double lng) {
        taxi.latitud = lat;
        taxi.longitud = lng;
    }

    private JsonObject consultarEstadoServidor() {
        long pendientes = requests.values().stream().filter(r -> r.status == TripRequest.Status.PENDING).count();
        long disponibles = taxis.values().stream().filter(t -> t.estado == 1).count();
        String estado = pendientes > disponibles ? "ALTA" : pendientes > 0 ? "MEDIA" : "BAJA";
        JsonObject c = new JsonObject();
        c.addProperty("estadoServidor", estado);
        c.addProperty("cantidad", disponibles);
        return answer(1, c);
    }

    // ---- passenger side ------------------------------------------------------------------------

    private JsonObject solicitarViaje(Map<String, String> q) {
        List<Taxi> asked = new ArrayList<>();
        for (String id : q.getOrDefault("taxis", "").split(",")) {
            if (id.isBlank()) {
                continue;
            }
            Taxi t = taxis.get(id.trim());
            if (t == null) {
                return fail("Taxi desconocido: " + id);
            }
            asked.add(t);
        }
        if (asked.isEmpty()) {
            return fail("Faltan los taxis (taxis=101,102)");
        }
        String idPasajero = q.getOrDefault("idPasajero", "");
        List<String> ids = asked.stream().map(t -> t.id).toList();
        TripRequest req = new TripRequest(UUID.randomUUID().toString(), String.valueOf(nextRequestCode++), idPasajero, ids);
        requests.put(req.uuid, req);
        for (Taxi t : asked) {
            JsonObject c = new JsonObject();
            c.addProperty("Direccion", q.getOrDefault("direccion", ""));
            c.addProperty("NumeroPuerta", q.getOrDefault("numeroPuerta", ""));
            c.addProperty("ReferenciaOrigen", q.getOrDefault("referenciaOrigen", ""));
            c.addProperty("ReferenciaDestino", q.getOrDefault("referenciaDestino", ""));
            c.addProperty("Incentivo", q.getOrDefault("incentivo", "0"));
            c.addProperty("Estado", "PENDIENTE");
            c.addProperty("UUID", req.uuid);
            c.addProperty("NombrePasajero", q.getOrDefault("nombre", ""));
            c.addProperty("TelefonoPasajero", q.getOrDefault("telefono", ""));
            c.addProperty("IdPasajero", idPasajero);
            c.addProperty("Latitud", orZero(number(q.get("lat"))));
            c.addProperty("Longitud", orZero(number(q.get("long"))));
            c.addProperty("LatitudTaxi", t.latitud);
            c.addProperty("LongitudTaxi", t.longitud);
            if (q.containsKey("viajeConFichas")) {
                c.addProperty("ViajeConFichas", (int) orZero(number(q.get("viajeConFichas"))));
            }
            if (q.containsKey("costo")) {
                c.addProperty("Costo", orZero(number(q.get("costo"))));
            }
            c.addProperty("Canal", idPasajero + "_trip");
            JsonObject ask = new JsonObject();
            ask.addProperty("Action", "ASK");
            ask.addProperty("Codigo", req.codigo);
            ask.add("Contenido", c);
            publish(t, t.id + "_wait", ask);
        }
        return answer(1, "UUID", req.uuid);
    }

    private JsonObject cancelarSolicitud(Map<String, String> q) {
        TripRequest req = requests.get(q.getOrDefault("UUID", ""));
        if (req == null) {
            return fail("Solicitud desconocida");
        }
        if (isClosed(req)) {
            return fail("La solicitud ya terminó: " + req.status);
        }
        req.status = TripRequest.Status.CANCELLED_BY_PASSENGER;
        JsonObject cancel = notice("CANCEL", req.uuid);
        if (req.takenBy == null) {
            for (String id : req.askedTaxis) {
                publish(taxis.get(id), id + "_confirm", cancel);
            }
        } else {
            publish(taxis.get(req.takenBy), req.takenBy + "_trip", cancel);
        }
        return answer(1, new JsonObject());
    }

    // ---- driver side of a trip -----------------------------------------------------------------

    private JsonObject confirmarRecibida(Taxi taxi, Map<String, String> q) {
        TripRequest req = requests.get(q.getOrDefault("UUID", ""));
        if (req == null) {
            return fail("Solicitud desconocida");
        }
        return answer(1, new JsonObject());
    }

    private JsonObject responder(Taxi taxi, String uuid, Map<String, String> q) {
        TripRequest req = requests.get(uuid);
        if (req == null) {
            return fail("Solicitud desconocida");
        }
        String respuesta = q.getOrDefault("respuesta", "");
        if (respuesta.equals("2")) {
            if (!req.declinedBy.contains(taxi.id)) {
                req.declinedBy.add(taxi.id);
            }
            return answer(1, new JsonObject());
        }
        if (!respuesta.equals("1")) {
            return fail("Respuesta inválida: " + respuesta);
        }
        if (!req.askedTaxis.contains(taxi.id)) {
            return fail("La solicitud no fue ofrecida a este taxi");
        }
        if (taxi.uuidLogin == null || !taxi.uuidLogin.equals(q.get("UUIDLogin"))) {
            return answer(6, "Mensaje", "El usuario ya está logueado en otro dispositivo");
        }
        if (req.status == TripRequest.Status.CANCELLED_BY_PASSENGER) {
            return answer(4, "Mensaje", "La solicitud fue cancelada por el pasajero");
        }
        if (req.takenBy != null && !req.takenBy.equals(taxi.id)) {
            return answer(2, "IdTaxi", req.takenBy);
        }
        if (taxi.id.equals(req.takenBy) && req.status == TripRequest.Status.ASSIGNED) {
            return answer(1, "IdTaxi", taxi.id); // the same acceptance sent again
        }
        if (req.status != TripRequest.Status.PENDING) {
            return fail("La solicitud ya no está pendiente: " + req.status);
        }
        req.takenBy = taxi.id;
        req.status = TripRequest.Status.ASSIGNED;
        req.tiempoEstimado = q.get("tiempoEstimado");
        for (String other : req.askedTaxis) {
            if (!other.equals(taxi.id)) {
                publish(taxis.get(other), other + "_confirm", notice("ASSIGNED", req.uuid));
            }
        }
        return answer(1, "IdTaxi", taxi.id);
    }

    /** The request the taxi holds (assigned to it and not yet over), or null. */
    private TripRequest held(Taxi taxi, Map<String, String> q) {
        TripRequest req = requests.get(q.getOrDefault("UUID", ""));
        boolean holds = req != null && taxi.id.equals(req.takenBy)
                && (req.status == TripRequest.Status.ASSIGNED || req.status == TripRequest.Status.STARTED);
        return holds ? req : null;
    }

    private JsonObject iniciarViaje(Taxi taxi, Map<String, String> q) {
        TripRequest req = held(taxi, q);
        if (req == null) {
            return fail("El taxi no tiene ese viaje");
        }
        req.status = TripRequest.Status.STARTED;
        return answer(1, new JsonObject());
    }

    private JsonObject cancelarViaje(Taxi taxi, Map<String, String> q) {
        TripRequest req = held(taxi, q);
        if (req == null) {
            return fail("El taxi no tiene ese viaje");
        }
        req.status = TripRequest.Status.CANCELLED_BY_DRIVER;
        // The passenger hears of it on its own channel.
        publish(taxi, req.idPasajero + "_trip", notice("CANCEL", req.uuid));
        return answer(1, new JsonObject());
    }

    private JsonObject finalizarViaje(Taxi taxi, Map<String, String> q) {
        TripRequest req = held(taxi, q);
        if (req == null) {
            return fail("El taxi no tiene ese viaje");
        }
        req.endLatitud = number(q.get("lat"));
        req.endLongitud = number(q.get("long"));
        if (q.containsKey("recorrido")) {
            req.route = List.copyOf(Polyline.decode(q.get("recorrido")));
        }
        String cedula = q.get("cedula");
        if (cedula == null || cedula.isEmpty()) {
            req.status = TripRequest.Status.FINISHED;
            return answer(1, new JsonObject());
        }
        // A corporate trip: the payment check's result goes to the taxi's _PAY channel. A rejected
        // cédula leaves the trip open so the driver can send it again.
        Empresa emp = empresas.get(taxi.empresa);
        String usuario = emp.corporativos().get(cedula);
        req.monto = q.getOrDefault("monto", "");
        JsonObject pay = notice("RESPONSE", req.uuid);
        pay.addProperty("Succeed", usuario != null);
        pay.addProperty("Usuario", usuario == null ? "" : usuario);
        pay.addProperty("Empresa", emp.nombre());
        pay.addProperty("Cedula", cedula);
        pay.addProperty("Monto", req.monto);
        if (usuario != null) {
            req.transaccion = String.valueOf(nextTransaction++);
            req.status = TripRequest.Status.FINISHED;
        }
        pay.addProperty("transaccion", usuario == null ? "" : req.transaccion);
        publish(taxi, taxi.id + "_PAY", pay);
        return answer(1, new JsonObject());
    }

    private JsonObject panico(Taxi taxi, Chofer chofer) {
        JsonObject datos = new JsonObject();
        datos.addProperty("Latitud", taxi.latitud);
        datos.addProperty("Longitud", taxi.longitud);
        datos.addProperty("Telefono", taxi.celular == null ? "" : taxi.celular);
        datos.addProperty("NumeroTaxi", taxi.numero);
        datos.addProperty("Nombre", chofer.nombre());
        JsonObject sos = new JsonObject();
        sos.addProperty("Action", "SOS");
        sos.add("Datos", datos);
        publish(taxi, "MENSAJES_EMPRESA_" + taxi.empresa, sos);
        return answer(1, new JsonObject());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static boolean isClosed(TripRequest req) {
        return req.status == TripRequest.Status.FINISHED || req.status == TripRequest.Status.CANCELLED_BY_DRIVER
                || req.status == TripRequest.Status.CANCELLED_BY_PASSENGER;
    }

    /** Publishes {"mensaje": "<inner as text>"} under the subscribe key of the taxi's company. */
    private void publish(Taxi taxi, String channel, JsonObject inner) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("mensaje", inner.toString());
        hub.publish(empresas.get(taxi.empresa).subKey(), channel, envelope, "server");
    }

    private static JsonObject notice(String action, String uuid) {
        JsonObject o = new JsonObject();
        o.addProperty("Action", action);
        o.addProperty("UUID", uuid);
        return o;
    }

    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double orZero(Double d) {
        return d == null ? 0 : d;
    }

    private static JsonObject fail(String mensaje) {
        return answer(0, "Mensaje", mensaje);
    }

    private static JsonObject answer(int codigo, String key, String value) {
        JsonObject c = new JsonObject();
        c.addProperty(key, value);
        return answer(codigo, c);
    }

    private static JsonObject answer(int codigo, JsonObject contenido) {
        JsonObject o = new JsonObject();
        o.addProperty("codigo", codigo);
        o.add("contenido", contenido);
        return o;
    }
}
