package net.jalvovia;

/**
 * Status code and body text of one HTTP exchange.
 */
public class HttpResponse {

    public final int status;

    public final String body;

    public HttpResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
