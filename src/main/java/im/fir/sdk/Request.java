package im.fir.sdk;

/**
 * A request to one URL whose body is the request itself; send() posts it and returns the answer.
 */
abstract class Request implements JsonWritable {

    Config config;

    private String url;

    Request(Config config) {
        this.config = config;
    }

    final void setUrl(String url) {
        this.url = url;
    }

    final String getUrl() {
        return url;
    }

    String send() throws NetworkPostException, BadStatusException {
        return HttpRequests.post(getUrl(), this);
    }
}
