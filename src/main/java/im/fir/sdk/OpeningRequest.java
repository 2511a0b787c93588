/*
 * Request to the opening URL whose JSON body is the signed body given to setBody, which must come
 * before writeTo.
 */
package im.fir.sdk;

final class OpeningRequest extends Request {

    private SignedRequestBody body;

    OpeningRequest(Config config) {
        super(config);
        setUrl(config.openingUrl);
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        body.writeTo(writer);
    }

    final void setBody(SignedRequestBody body) {
        this.body = body;
    }
}
