/*
 * Actor is a scripted sprite. reloadScript opens a GameWorld script by the actor's name and jumps
 * to its touch label. That script then drives the actor through handle, which reads each command's
 * arguments from the script context in order. Commands can show or hide the actor, add an overlay
 * animation loaded from the resource archive, pick a frame, shift its position or record a buy
 * spot.
 */
package unnamed;

public class Actor extends Sprite implements MessageHandler {

	public GameWorld scriptHandler;

	public int hasBuyPlace = 0;

	public int buyY = 0;

	public int buyX = 0;

	public int getBaseY() {
		return this.posY;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * The handler is cleared first, so every call reopens the script. An actor with a null or
	 * empty name ends up with no script, and the jump is skipped.
	 */
	public void reloadScript() {
		this.scriptHandler = null;
		if(this.scriptHandler == null && this.name != null && !this.name.equals("")) {
			this.setScript(Engine.openWorld(this.name, this));
		}

		if(this.scriptHandler != null) {
			this.scriptHandler.goTo("touchScript");
		}

	}

	public void setScript(GameWorld script) {
		this.scriptHandler = script;
	}

	public void animate() {
		if(!this.visible) {
			return;
		}
		if(this.animation != null) {
			this.animation.update();
		}
	}

	public void draw(Canvas g, int x, int y) {
		super.draw(g, x, y);
	}

	public void handle(GameWorld ctx, String command) {
		// Arguments must be read in exactly the order the script wrote them. setName, initSprite,
		// toDialogue, colorGray and setPngHSL read nothing here and change nothing.
		if(!command.equals("setName") && !command.equals("initSprite")) {
			if(command.equals("setAlive")) {
				this.setVisible(ctx.readBoolean());
			} else if(!command.equals("toDialogue") && command.equals("setLook")) {
				int style = ctx.readInt();
				String pngPath = ctx.readString();
				String spritePath = ctx.readString();
				// loadAll returns data in the order of the paths given, so bytes[0] is the PNG and
				// bytes[1] is the sprite data.
				byte[][] bytes = ResourceArchive.loadAll(new String[]{pngPath, spritePath});
				AnimationPlayer animator = new AnimationPlayer();
				animator.start(spritePath, pngPath, bytes[1], bytes[0]);
				animator.setRepeat(style);
				this.setOverlay(animator);
				this.setOffset(16, -32);
			} else if(command.equals("closeLook")) {
				this.clearOverlay();
			} else if(command.equals("setAction")) {
				this.setFrame(ctx.readInt());
			} else if(command.equals("changeOffset")) {
				// The script supplies the vertical delta before the horizontal one.
				int deltaY = ctx.readInt();
				int deltaX = ctx.readInt();
				this.setPosition(this.getX() + deltaX, this.getY() + deltaY);
			} else if(!command.equals("colorGray") && !command.equals("setPngHSL") && command.equals("setBuyPlace")) {
				this.buyX = ctx.readInt();
				this.buyY = ctx.readInt();
				this.hasBuyPlace = 1;
			}

		}
	}

	public void loadSprite(String spritePath, String pngPath) {
		byte[] pngData = null;
		byte[] spriteData = null;
		String[] labels = new String[]{pngPath, spritePath};

		// If the archive is absent or fails to open, both data arrays stay null. If it opens but
		// returns no array, both become empty arrays. loadAnimation is called in either case.
		try {
			ResourceArchive archive = ResourceArchive.open(ResourceArchive.resourcePath);
			byte[][] bytes = new byte[2][0];
			if(archive != null) {
				byte[][] temp = archive.getBytesArray(labels);
				if(temp != null) {
					bytes = temp;
				}

				pngData = bytes[0];
				spriteData = bytes[1];
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		super.loadAnimation(spritePath, pngPath, spriteData, pngData);
	}

}
