/*
 * IOException that records an HTTP status code and appends it to the message, for example "Http
 * request failed, status code: 404" from the single-argument constructor.
 */
package app.options;

import java.io.IOException;

public final class HttpException extends IOException {
  public HttpException(String message, int statusCode, Throwable cause) {
    super(message + ", status code: " + statusCode, cause);
    this.statusCode = statusCode;
  }
  public HttpException(String message, int statusCode) {
    this(message, statusCode, /* cause= */ null);
  }
  public HttpException(int statusCode) {
    this("Http request failed", statusCode);
  }
  private final int statusCode;
}
