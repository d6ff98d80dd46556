/*
 * Captures the NeutronMP instance's viewport width and height when constructed.
 */
package unnamed;

import com.ralbenex.player.NeutronMP;

public class ViewportSize {
    public int width = NeutronMP.getInstance().viewportWidth;
    public int height = NeutronMP.getInstance().viewportHeight;
}
