package unnamed;

public class Link implements MessageHandler {
	public CloseListener source;
	public CloseListener target;

	public void handle(CloseListener sender, String text) {
	}
}
