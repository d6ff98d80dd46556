/*
 * Supplies a new ServiceController as an untyped helper object.
 */
package unnamed;

import com.ralbenex.player.ServiceController;

public class DefaultFactory {
  
  public Object createHelper() {
    return new ServiceController();
  }
}
