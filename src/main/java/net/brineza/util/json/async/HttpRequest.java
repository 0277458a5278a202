package net.brineza.util.json.async;

/**
 * What AsyncClient sends: the method, the absolute url, the headers and an optional body.
 */
public class HttpRequest {

    final String method;
    final String url;
    final byte[] body;
    final Header.Headers headers;

    HttpRequest(String method, String url, byte[] body, Header.Headers headers) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.headers = headers;
    }

    public static class Headers extends Header.Headers {

        @Override
        public Headers add(String name, String value) {
            super.add(name, value);
            return this;
        }
    }
}
