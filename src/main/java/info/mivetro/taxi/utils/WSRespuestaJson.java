/*
 * Holds a web service's answer code and content; HttpRequest puts an empty object here when the
 * answer has no content.
 */
package info.mivetro.taxi.utils;

import org.json.JSONObject;

/**
 * A web service's answer: {"codigo": int, "contenido": object}.
 */
public class WSRespuestaJson {
    private final int codigo;
    private final JSONObject contenido;

    public WSRespuestaJson(int codigo, JSONObject contenido) {
        this.codigo = codigo;
        this.contenido = contenido;
    }

    public int getCodigo() {
        return codigo;
    }

    public JSONObject getContenido() {
        return contenido;
    }
}
