/*
 * Stand-in for Toro 3's PlayerSelector (im.ene.toro, not served): picks, among the players that want
 * to play (ordered by getPlayerOrder), those the Container starts.
 */
package im.ene.toro;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import im.ene.toro.widget.Container;

public interface PlayerSelector {

    @NonNull
    Collection<ToroPlayer> select(@NonNull Container container, @NonNull List<ToroPlayer> items);

    @NonNull
    PlayerSelector reverse();

    /** Plays the first candidate only; its reverse plays the last one. */
    PlayerSelector DEFAULT = new PlayerSelector() {
        @NonNull
        @Override
        public Collection<ToroPlayer> select(@NonNull Container container, @NonNull List<ToroPlayer> items) {
            return items.isEmpty() ? Collections.<ToroPlayer>emptyList() : Collections.singletonList(items.get(0));
        }

        @NonNull
        @Override
        public PlayerSelector reverse() {
            return new PlayerSelector() {
                @NonNull
                @Override
                public Collection<ToroPlayer> select(@NonNull Container container, @NonNull List<ToroPlayer> items) {
                    return items.isEmpty() ? Collections.<ToroPlayer>emptyList()
                            : Collections.singletonList(items.get(items.size() - 1));
                }

                @NonNull
                @Override
                public PlayerSelector reverse() {
                    return DEFAULT;
                }
            };
        }
    };
}
