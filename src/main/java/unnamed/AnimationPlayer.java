/*
 * Plays a Sprite2 animation for a set number of passes, or without end, and notifies a listener
 * when the passes run out. start or startRange builds the sprite, setRepeat arms playback, and
 * each update advances the sprite, counting a pass whenever the frame wraps to 0 after the last
 * frame; draw and drawAt render only while running.
 */
package unnamed;

public class AnimationPlayer {
   protected Sprite2 player;
   protected EventCallback listener;
   protected int finishAction;
   protected boolean running;
   private int x;
   private int y;
   private int frameCount;
   private boolean reachedEnd;
   private int repeatsLeft;

   public void start(String spritePath, String pngPath, byte[] spriteData, byte[] pngData) {
      this.player = new Sprite2(spritePath, pngPath, spriteData, pngData);
      this.player.setVisible(true);
   }

   public void startRange(String spritePath, String pngPath, byte[] spriteData, byte[] pngData, int x, int y) {
      this.start(spritePath, pngPath, spriteData, pngData);
      // Kept because update compares against it to spot the last frame; calling start alone leaves
      // it unchanged.
      this.frameCount = this.player.getFrameCount();
      this.x = x;
      this.y = y;
   }

   /**
    * Playback begins only here: -1 loops without end, and a positive count stops after that many
    * passes.
    */
   public void setRepeat(int count) {
      this.repeatsLeft = count;
      this.running = true;
   }

   public void update() {
      if(!this.running) {
         return;
      }
      // -1 loops forever
      if(this.repeatsLeft == -1) {
         this.player.update();
         return;
      }
      if(this.repeatsLeft > 0) {
         this.player.update();
         // Example: with 4 frames, frame 3 passes 3 + 1 >= 4 and sets the flag, but the pass is
         // counted only later, when the frame reads 0.
         if(this.player.getFrame() + 1 >= this.frameCount) {
            this.reachedEnd = true;
         }
      }
      // a pass is complete once the animation wraps back to frame 0
      if(this.reachedEnd && this.player.getFrame() == 0) {
         this.reachedEnd = false;
         this.repeatsLeft--;
         if(this.repeatsLeft < 1) {
            this.running = false;
            if(this.listener != null) {
               // Sent once, when the last pass ends, with finishAction as the first argument.
               this.listener.handle(this.finishAction, 1, 0, 0, null, null);
            }
         }
      }
   }

   public void stop() {
      this.running = false;
   }

   public void draw(Canvas g) {
      if(this.running) {
         g.resetClip();
         this.player.draw(g, this.x, this.y);
      }

   }

   public void drawAt(Canvas g, int x, int y) {
      if(this.running) {
         g.resetClip();
         this.player.draw(g, x, y);
      }

   }

   public void seek(int frame) {
      this.player.setFrame(frame);
      this.frameCount = this.player.getFrameCount();
   }
}
