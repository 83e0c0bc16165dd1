/*
 * Passes update and draw to one attached scene while enabled; event code 1 disables relaying.
 */
package unnamed;

public class SwitchRelay implements SceneHost {
	private Scene target;
	private boolean enabled;
	
	public void setEnabled(boolean enable) {
		this.enabled=enable;
	}
	
	/**
	 * Attach before enabling, since target starts null.
	 */
	public void attach(Scene scene) {
		scene.setGame(this);
		this.target = scene;
	}

	public void flush() {
		if(!enabled){return;}
		target.update();
	}

	public void forward(Canvas canvas) {
		if(!enabled){return;}
		target.draw(canvas);
	}
	
	public void onEvent(int code) {
		if(code==1){
			setEnabled(false);
		}
	}
}
