/*
 * Widgets form a menu tree. attachTo adds a widget to its parent's children, and paint draws each
 * widget's background or skin and then its children, with the canvas shifted to the widget's
 * origin. The static rootWidget and topWidget route key input: presses and releases go as event
 * ids 16 and 17 to armed direct children of the root whose group matches, and then to the focused
 * widget's hooks, which do nothing unless overridden. Events leave through fireEvent to the
 * registered callback.
 */
package unnamed;

import java.util.Vector;

public class Widget extends Component {

	/**
	 * The focused widget, set by claimFocus and shared by every instance.
	 */
	static Widget topWidget;

	public static Widget rootWidget;

	protected boolean hasImage;

	private boolean hidden;

	private EventCallback listener;

	protected int eventId;

	private int ownerId;

	private Vector children = new Vector(0);

	protected Widget parent;

	protected int backgroundColor;

	protected int fontColor;

	protected String caption;

	private boolean armed;

	private int groupId;

	protected SkinBorder image;

	public Widget() {
		super(0, 0);
	}

	public void setEventId(int id) {
		eventId = id;
	}

	public void setListener(EventCallback cb) {
		listener = cb;
	}

	public static final void notifyKeyPressed(int groupId) {
		if(rootWidget == null) {
			return;
		}
		// Only direct children of the root are checked; deeper widgets get no event here.
		for(int j = 0, cnt = rootWidget.children.size(); j < cnt; j++) {
			Widget item = (Widget)rootWidget.children.elementAt(j);
			if(item.armed && groupId == item.groupId) {
				item.fireEvent(rootWidget, 16, groupId, 0);
			}
		}
		if(topWidget != null) {
			topWidget.onPressed(groupId);
		}
	}

	public static final void notifyKeyRepeated(int groupId) {
		if(rootWidget == null) {
			// Repeats reach only the focused widget, and nothing happens while no root is set.
			return;
		}
		if(topWidget != null) {
			topWidget.onRepeated(groupId);
		}
	}

	public static final void notifyKeyReleased(int groupId) {
		if(rootWidget == null) {
			return;
		}
		for(int j = 0, cnt = rootWidget.children.size(); j < cnt; j++) {
			Widget item = (Widget)rootWidget.children.elementAt(j);
			if(item.armed && groupId == item.groupId) {
				item.fireEvent(rootWidget, 17, groupId, 0);
			}
		}
		if(topWidget != null) {
			topWidget.onReleased(groupId);
		}
	}

	public boolean attachTo(Widget parent, int groupId, int x, int y, int width, int height) {
		this.parent = parent;
		setBounds(x, y, width, height);
		this.ownerId = groupId;

		// Bounds are relative to the parent, because paint translates by the parent's position
		// before it paints the children.
		parent.children.addElement(this);

		// Defaults to black text on light gray, the same face color that drawBevel fills.
		setFontColor(Canvas.black);
		setBackgroundColor(Canvas.rgb(0xd4, 0xd0, 0xc8));
		return true;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setFontColor(int c) {
		fontColor = c;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean claimFocus() {
		topWidget = this;
		return true;
	}

	public final Widget getTopWidget() {
		return topWidget;
	}

	public final void paintChildren(Canvas g) {
		for(int j = 0, cnt = children.size(); j < cnt; j++) {
			Widget item = (Widget)children.elementAt(j);
			item.paint(g);
		}
	}

	public void onPressed(int id) {
	}

	public void onRepeated(int id) {
	}

	public void onReleased(int id) {
	}

	public void paintSelection(Canvas g) {
		if(getTopWidget() == this) {
			g.setStrokeStyle(1);
			g.setColor(0x000000);
			// width - 1 and height - 1 keep the outline inside the bounds.
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	public final void paint(Canvas g) {
		// A hidden widget skips its children too.
		if(hidden) {
			return;
		}
		if(hasImage) {
			paintImage(g);
		} else {
			paintBackground(g);
		}
		// Children paint in this widget's coordinates, and the translation is undone afterward so
		// that siblings are not shifted.
		g.translate(x, y);
		paintChildren(g);
		g.translate(-x, -y);
	}

	public void setImage(SkinBorder image) {
		if(image == null) {
			this.image = null;
			this.hasImage = false;
		} else {
			this.image = image;
			this.hasImage = true;
		}
	}

	public void paintImage(Canvas g) {
		// The skin is drawn in state 1 between saveState and restoreState.
		g.saveState();
		if(getTopWidget() == this) {
			image.drawInState(g, x, y, width, height, 1);
		} else {
			image.drawInState(g, x, y, width, height, 1);
		}
		g.restoreState();
	}

	public void paintBackground(Canvas g) {
		g.setColor(backgroundColor);
		g.fillRect(x, y, width, height);

		paintSelection(g);
	}

	public void fireEvent(Widget sender, int id, int param1, int param2) {
		if(listener != null) {
			// The callback receives this widget's eventId, the event id, both parameters, a null
			// object and the sender.
			listener.handle(eventId, id, param1, param2, null, sender);
		}
	}

	public void drawBevel(Canvas g, int x, int y, int width, int height, boolean isUp) {
		// Raised edges are light at the top-left and dark at the bottom-right. The outer dark
		// lines sit at x + width and y + height, one pixel past the fill, and the face is filled
		// last.
		if(isUp) {
			// up
			g.setColor(Canvas.rgb(0xff, 0xff, 0xff));
			g.drawLine(x, y, x + width - 1, y);
			g.drawLine(x, y, x, y + height - 1);
			g.setColor(Canvas.rgb(0x40, 0x40, 0x40));
			g.drawLine(x + width, y, x + width, y + height);
			g.drawLine(x, y + height, x + width, y + height);
			g.setColor(Canvas.rgb(0x80, 0x80, 0x80));
			g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
			g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
			g.setColor(Canvas.rgb(0xd4, 0xd0, 0xc8));
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
		} else {
			// down
			g.setColor(Canvas.rgb(0x40, 0x40, 0x40));
			g.drawLine(x, y, x, y + height - 1);
			g.drawLine(x, y, x + width - 1, y);
			g.setColor(Canvas.rgb(0xff, 0xff, 0xff));
			g.drawLine(x + width, y, x + width, y + height);
			g.drawLine(x, y + height, x + width, y + height);
			g.setColor(Canvas.rgb(0x80, 0x80, 0x80));
			g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
			g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
			g.setColor(Canvas.rgb(0xd4, 0xd0, 0xc8));
			g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
			g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
			g.fillRect(x + 2, y + 2, width - 2, height - 2);
		}
	}

}
