/*
 * IOException naming the failed endpoint, with the underlying error kept as cause.
 */
package im.fir.sdk;

import java.io.IOException;

final class NetworkPostException extends IOException {
  public NetworkPostException(String api, Exception exception) {
    super(String.format("Network error when posting to %s", api));
    initCause(exception);
  }
}
