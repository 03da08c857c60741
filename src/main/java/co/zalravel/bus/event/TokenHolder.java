/*
 * Wraps one string token given at construction; the field stays public and reassignable.
 */
package co.zalravel.bus.event;

public class TokenHolder {
  public String token;

  public TokenHolder(String token) {
    this.token = token;
  }
}
