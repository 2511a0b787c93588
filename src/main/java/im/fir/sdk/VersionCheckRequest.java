/*
 * Builds the GET URL for a version check. Type 0 fills latestUrl with the package name plus an
 * api_token and type=android query, type 1 fills wandoujiaUrl with the package name, and any other
 * type leaves the URL empty.
 */
package im.fir.sdk;

final class VersionCheckRequest extends Request {

    private int type;

    VersionCheckRequest(Config config, String packageName, String apiToken, int type) {
        super(config);
        String checkUrl = "";
        switch (type) {
            case 0 : {
                checkUrl = String.format(config.latestUrl, packageName + "?api_token=" + apiToken + "&type=android");
                break;
            }
            case 1 : {
                checkUrl = String.format(config.wandoujiaUrl, packageName);
                break;
            }
        }
        setUrl(checkUrl);
        this.type = type;
    }

    @Override
    public final void writeTo(JsonWriter writer) {

    }
}
