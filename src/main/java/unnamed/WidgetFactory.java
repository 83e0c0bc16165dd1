/*
 * Builds a configured Scene effect from an integer kind code and marks the engine dialog as busy.
 * Kinds 1 and 2 return 11-row scroll effects, and kinds 3 to 8 return single-row CurtainEffect
 * objects.
 */
package unnamed;

public class WidgetFactory
{
	
	/**
	 * Engine.dialogBusy is set before any kind is checked, so an unmatched kind such as 0 or 9
	 * still sets the flag but returns null. delay is passed unchanged to setSpeed.
	 */
	public static Scene createWidget(final int kind, final int delay) {
		Engine.dialogBusy = true;
		if (kind == 1) {
			final ScrollBase scroll = new ScrollBase();
			scroll.configure(16, 220, 0);
			scroll.setSpeed(delay);
			scroll.setRowCount(11);
			return scroll;
		}
		if (kind == 2) {
			final ReversedScroll reversed = new ReversedScroll();
			reversed.configure(GameCanvas.getScreenWidth(), 16, 0);
			reversed.setSpeed(delay);
			reversed.setRowCount(11);
			return reversed;
		}
		if (kind == 3) {
			final CurtainEffect curtain = new CurtainEffect();
			curtain.configure(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 1);
			curtain.setSpeed(delay);
			curtain.setRowCount(1);
			curtain.setMode(0);
			return curtain;
		}
		// The curtain kinds pair up by the third configure argument (3/4 use 1, 5/6 use 0, 7/8 use
		// 2). The even kind of each pair sets mode 1 and adds 10 to one dimension: height for 4,
		// width for 6 and 8.
		if (kind == 4) {
			final CurtainEffect curtain = new CurtainEffect();
			curtain.configure(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() + 10, 1);
			curtain.setSpeed(delay);
			curtain.setRowCount(1);
			curtain.setMode(1);
			return curtain;
		}
		if (kind == 5) {
			final CurtainEffect curtain = new CurtainEffect();
			curtain.configure(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0);
			curtain.setSpeed(delay);
			curtain.setRowCount(1);
			curtain.setMode(0);
			return curtain;
		}
		if (kind == 6) {
			final CurtainEffect curtain = new CurtainEffect();
			curtain.configure(GameCanvas.getScreenWidth() + 10, GameCanvas.getScreenHeight(), 0);
			curtain.setSpeed(delay);
			curtain.setRowCount(1);
			curtain.setMode(1);
			return curtain;
		}
		if (kind == 7) {
			final CurtainEffect curtain = new CurtainEffect();
			curtain.configure(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 2);
			curtain.setSpeed(delay);
			curtain.setRowCount(1);
			curtain.setMode(0);
			return curtain;
		}
		if (kind == 8) {
			final CurtainEffect curtain = new CurtainEffect();
			curtain.configure(GameCanvas.getScreenWidth() + 10, GameCanvas.getScreenHeight(), 2);
			curtain.setSpeed(delay);
			curtain.setRowCount(1);
			curtain.setMode(1);
			return curtain;
		}
		return null;
	}
}
