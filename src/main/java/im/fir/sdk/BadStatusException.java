/*
 * Checked exception whose message names the endpoint and its unexpected HTTP status.
 */
package im.fir.sdk;

final class BadStatusException extends Exception {
  public BadStatusException(String api, int status) {
    super(String.format("Got non-200 response code (%d) from %s", status, api));
  }
}
