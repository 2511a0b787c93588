/*
 * Holds per-client settings: endpoint URLs, the general key, the version fields that AppInfo fills
 * in, and a signature, timestamp and request id that are fixed at construction and shared by all
 * requests from this client.
 */
package im.fir.sdk;

import java.util.UUID;

final class Config {

    DataMap userInfo = new DataMap();

    String crashesUrl = "http://collector.bughd.com/crashes";

    String activedUrl = "http://collector.bughd.com/android_actived";

    String openingUrl = "http://collector.bughd.com/android_opening";

    String latestUrl = "https://api.fir.im/apps/latest/%1s";

    String wandoujiaUrl = "http://apps.wandoujia.com/api/v1/apps/%s";

    String upgradeUrl = "http://collector.bughd.com/upgrade";

    String generalKey;

    boolean enabled = true;

    String sign;

    String timestamp;

    String requestId;

    int versionCode;

    String versionName;


    Config(String generalKey) {
        this.generalKey = generalKey;
        // Unix time in seconds, as a decimal string.
        timestamp = System.currentTimeMillis() / 1000 + "";
        String signMd5 = Md5Util.md5(generalKey + "block");
        // The sign is four hex characters: characters 8 to 11 of md5(timestamp + md5(generalKey +
        // "block")).
        sign = Md5Util.md5(timestamp + signMd5).substring(8, 12);

        requestId = UUID.randomUUID().toString();
    }
}
