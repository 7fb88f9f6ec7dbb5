// Stand-in for the taxi company's record of one registered taxi (read-only view for tests).
package stubs.server;

/** A taxi as the stand-in server knows it. Fields change only inside the server. */
public final class Taxi {
    final String id;
    final String empresa;
    volatile String numero;
    volatile String dispositivo;
    volatile String celular;
    volatile int estado;
    volatile double latitud;
    volatile double longitud;
    volatile String uuidLogin;

    Taxi(String id, String empresa, String numero) {
        this.id = id;
        this.empresa = empresa;
        this.numero = numero;
    }

    public String getId() { return id; }
    public String getDispositivo() { return dispositivo; }
    public String getCelular() { return celular; }
    /** 0 logged out, 1 disponible, 2 ocupado. */
    public int getEstado() { return estado; }
    /** Last reported latitude, 0 when none was reported. */
    public double getLatitud() { return latitud; }
    /** Last reported longitude, 0 when none was reported. */
    public double getLongitud() { return longitud; }
    /** UUIDLogin handed out by the latest login, or null. */
    public String getUuidLogin() { return uuidLogin; }
}
