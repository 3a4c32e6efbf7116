/*
 * Keeps one current token so that callbacks from an older audio-focus request can be told apart
 * from the live one. bind replaces the current token, isCurrent checks a token against the
 * caller's owner, resource and epoch, and clear drops the token only while it is still current.
 */
package ai.zenvatia.app.audio;

import java.util.Objects;

/** Rejects stale Android audio-focus requests by both request epoch and resource identity. */
public final class AudioFocusRequestFence<Owner, Resource> {

  public static final class Token<Owner, Resource> {
    private final Owner owner;
    private final Resource resource;
    private final long epoch;

    private Token(Owner owner, Resource resource, long epoch) {
      this.owner = owner;
      this.resource = resource;
      this.epoch = epoch;
    }
  }

  private Token<Owner, Resource> current;

  public Token<Owner, Resource> bind(Owner owner, Resource resource, long epoch) {
    if (resource == null) {
      throw new IllegalArgumentException("An audio-focus resource is required.");
    }
    Token<Owner, Resource> token = new Token<>(owner, resource, epoch);
    current = token;
    return token;
  }

  public boolean isCurrent(
      Token<Owner, Resource> token, Owner owner, Resource resource, long epoch) {
    // The resource is compared by reference and the owner by equals, so an equal but distinct
    // resource object fails, and a null owner matches only a null owner.
    return token != null
        && token == current
        && token.resource == resource
        && token.epoch == epoch
        && Objects.equals(token.owner, owner);
  }

  public boolean clear(Token<Owner, Resource> token) {
    if (token == null || token != current) return false;
    current = null;
    return true;
  }
}
