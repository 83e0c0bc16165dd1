/*
 * Starts out marked running, and each refresh calls update on the inherited player.
 */
package unnamed;

public final class RefreshableSprite extends AnimationPlayer {
  public RefreshableSprite() {
    running = true;
  }

  public void refresh() {
    player.update();
  }
}
