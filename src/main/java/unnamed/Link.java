/*
 * Message handler holding source and target worlds; handling does nothing.
 */
package unnamed;

public class Link implements MessageHandler {
	public GameWorld source;
	public GameWorld target;

	public void handle(GameWorld sender, String text) {
	}
}
