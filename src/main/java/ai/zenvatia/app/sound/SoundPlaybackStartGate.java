/*
 * Runs one sound start through a fixed sequence of caller-supplied steps and reports a single
 * result. start optionally requests and records audio focus, then starts the player, applies
 * playback parameters and passes a guarded listener to confirmPlaying. Any RuntimeException thrown
 * along the way goes to that same guarded listener as a failure. TransitionFence separately keeps
 * at most one pending start token per owner, so a newer begin makes older tokens stale, and settle
 * or cancel act only on the token still recorded.
 */
package ai.zenvatia.app.sound;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

final class SoundPlaybackStartGate {
    interface Steps {
        boolean requestAudioFocus();

        void markAudioFocusOwned();

        void startPlayer();

        void applyPlaybackParams();

        void confirmPlaying(Listener listener);
    }

    interface Listener {
        void onStarted();

        void onFailure(RuntimeException error);
    }

    static final class TransitionFence<Owner, Resource> {
        static final class Token<Owner, Resource> {
            private final Owner owner;
            private final Resource resource;
            private final long epoch;

            private Token(Owner owner, Resource resource, long epoch) {
                this.owner = owner;
                this.resource = resource;
                this.epoch = epoch;
            }
        }

        private final Map<Owner, Token<Owner, Resource>> pendingStarts = new HashMap<>();

        Token<Owner, Resource> begin(Owner owner, Resource resource, long epoch) {
            // A null owner or resource throws. A second begin for the same owner replaces its
            // token, after which the old token fails isCurrent, settle and cancel.
            if (owner == null || resource == null) {
                throw new IllegalArgumentException(
                        "A sound start requires an exact owner and resource.");
            }
            Token<Owner, Resource> token = new Token<>(owner, resource, epoch);
            pendingStarts.put(owner, token);
            return token;
        }

        boolean isCurrent(
                Token<Owner, Resource> token,
                Owner owner,
                Resource resource,
                long epoch) {
            // The stored token must be the same object, the resource must be the same reference,
            // and the epoch must be equal. For example, a token begun at epoch 4 is not current
            // when checked against epoch 5.
            return token != null
                    && token == pendingStarts.get(owner)
                    && token.resource == resource
                    && token.epoch == epoch
                    && Objects.equals(token.owner, owner);
        }

        boolean settle(
                Token<Owner, Resource> token,
                Owner owner,
                Resource resource,
                long epoch) {
            if (!isCurrent(token, owner, resource, epoch)) {
                return false;
            }
            pendingStarts.remove(owner);
            return true;
        }

        boolean cancel(Token<Owner, Resource> token) {
            // Only the token currently stored for its owner is removed; a stale or null token
            // leaves the newer pending start in place.
            if (token == null || token != pendingStarts.get(token.owner)) {
                return false;
            }
            pendingStarts.remove(token.owner);
            return true;
        }

        void clear() {
            pendingStarts.clear();
        }
    }

    private SoundPlaybackStartGate() {}

    static void start(
            boolean requiresAudioFocus,
            Steps steps,
            Listener listener) {
        // The shared flag lets the first of onStarted or onFailure win. Any later call is dropped,
        // including a failure thrown after confirmPlaying has already reported success.
        AtomicBoolean settled = new AtomicBoolean(false);
        Listener guardedListener = new Listener() {
            @Override
            public void onStarted() {
                if (settled.compareAndSet(false, true)) {
                    listener.onStarted();
                }
            }

            @Override
            public void onFailure(RuntimeException error) {
                if (settled.compareAndSet(false, true)) {
                    listener.onFailure(error);
                }
            }
        };
        try {
            // If focus is required and refused, the player is never started and the failure goes
            // to the listener; markAudioFocusOwned runs only after focus is granted.
            if (requiresAudioFocus) {
                if (!steps.requestAudioFocus()) {
                    throw new IllegalStateException("Audio focus was not granted.");
                }
                steps.markAudioFocusOwned();
            }
            steps.startPlayer();
            steps.applyPlaybackParams();
            steps.confirmPlaying(guardedListener);
        } catch (RuntimeException error) {
            guardedListener.onFailure(error);
        }
    }
}
