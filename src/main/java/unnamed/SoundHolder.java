/*
 * Holds one media Player, which may be null.
 */
package unnamed;

import javax.microedition.media.Player;

public final class SoundHolder
{
    public Player player;

    public SoundHolder()
    {}
}
