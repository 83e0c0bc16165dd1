/*
 * Runs the game's single canvas. Each frame, update() calls handleKeys, which acts on the shared
 * static screenMode, and then drawScene, which paints that mode's screen and then a fixed stack of
 * overlays. Scripts drive the engine through handle(GameWorld, String). Each branch pops its
 * operands from the world and pushes any answer back. Many branches suspend the calling world
 * until a later callback resumes it. Startup runs over many frames through the stage counter. The
 * three party slots in roles, and the settings fields, are saved to and loaded from record stores.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Engine is both the MessageHandler that script worlds call by action name and the EventCallback
 * that dialogue and the logo sequence report to through handle(int, ...). Much of its state is
 * static so that other screens can reach it directly or through engineInstance.
 */
public class Engine extends GameCanvas implements MessageHandler, EventCallback {
   /**
    * Created by loadFightUi when stage reaches 10. The map toast in drawScene and clearBorders
    * both use panelBorder, so they depend on that startup step having run.
    */
   public static SkinBorder panelBorder;
   public static SkinBorder borderCopy;
   public static SkinBorder menuBorderCopy;
   public static SkinBorder kuang4Border;
   public static Sprite2 fanSprite;
   public static SkinBorder fightKuang;
   public static SkinBorder fightKuang2;
   /**
    * loadFightUi fills each slot from /LM2/fightUI/<index>.png, so the array length of 11 decides
    * that files 0.png to 10.png are loaded.
    */
   public static GameImage[] fightImages = new GameImage[11];
   public static GameImage numImage;
   public static GameImage sysOptionImage;
   /**
    * Set in initUi. The static openWorld helpers use it, so they only work after an Engine has
    * been constructed.
    */
   private static ResourceLoader loader;
   /**
    * Holds the script world the engine will resume. Dialogue, fights, effects, scrolling text and
    * typewriter text store their caller here, and the matching callback later marks it finished.
    */
   public static GameWorld currentWorld;
   public Resources resources;
   public static TalkScreen talkScreen;
   /**
    * Stores the answer index reported by dialogue event type 10; the getSelect action returns it
    * to scripts.
    */
   private int selection;
   public AnimationPlayer animPlayer;
   /**
    * Set while a dialogue or message box is waiting on a script. It blocks the map-mode menu keys
    * in handleKeys, and finishDialogue clears it.
    */
   public static boolean dialogBusy;
   /**
    * Variable store handed to talkScreen and registered with the loader under "event", so dialogue
    * text and scripts share the same variables.
    */
   private Config2 eventVars;
   private FloatingText cueText;
   private ScriptRunner scriptRunner;
   public static String mapName = "";
   /**
    * Box that shows the map name for a timed period; setMapName fills it and drawScene updates it
    * in map mode.
    */
   private FloatingText mapNameText;
   private static SwitchRelay switchRelay;
   /**
    * Fill colour for background mode, set from a Config2 palette index by toBackGround or to black
    * by setBackgroundOn.
    */
   private static int bgColor;
   /**
    * While true, drawScene floods the screen with bgColor after the current screen's content and
    * draws any scrolling text on top; handleKeys also advances the scroll.
    */
   private static boolean bgVisible;
   public static SceneManager sceneManager;
   /**
    * Built in the constructor and fed by the logo actions in handle. Event type 9 sets it to null,
    * so those actions only work before the logo has finished.
    */
   private FrameSequence logoSequence;
   /**
    * Text for the typewriter overlay. drawHString sets it together with the h-prefixed layout
    * fields below, and clearString clears it.
    */
   String hText;
   private int hColor;

   Canvas paintCanvas;
   /**
    * Armed by startListenner with listenRoleId and listenEquipId. While true, map mode checks each
    * frame whether that role wears that equipment, then opens the explanation script and disarms.
    */
   public static boolean listening = false;
   public boolean showBackImage = false;

   private boolean showHText = false;
   private int hSpeed;
   /**
    * Centred notice in map mode. Each frame it is drawn, toastTicks counts up, and at 20 it hides
    * itself and clears panelBorder's buffers.
    */
   public static boolean toastVisible = false;
   public static int toastTicks = 0;
   public static String toastText = "";
   public int pendingCount = 0;
   int listenRoleId;
   int listenEquipId;
   private int hMaxWidth;
   private int hStartX;
   private int hStartY;
   private int hEnd;
   private int hStep;
   /**
    * Label for the map-loading screen (mode 33). drawScene rewrites it with one, two or three
    * trailing dots as loadingTick advances.
    */
   public String loadingText = "\u52a0\u8f7d\u4e2d";
   public int loadingTick;
   /**
    * The three multipliers are set by scripts and saved by saveSettings, and loadSettings restores
    * them at startup.
    */
   public static int expMultiplier = 1;
   public static int moneyMultiplier = 1;
   public static int extraMultiplier = 1;
   public static boolean canArchive = false;
   /**
    * Target volume. handleKeys pushes it to sceneManager whenever the two differ, so assigning
    * this field alone changes loudness on the next unpaused frame.
    */
   public static int volume = 50;
   /**
    * Set by the music prompt in mode 16; true when the player chose to enable music.
    */
   public static boolean musicOn;
   /**
    * Remembered by playBgMusic so that start() and unpausing can replay the same track.
    */
   public static String bgMusicName;
   GameMenuCanvas menuCanvas;
   MessageBox messageBox;
   TaskScreen taskScreen;
   public static NoteScreen noteScreen;
   public static TaskManager taskManager;
   static MessageBox2 messageBox2;
   MainMenuScreen mainMenu;
   /**
    * Three party slots, where null means empty. addRole fills the first empty slot, and script
    * actions find a role by scanning for a matching getRoleId.
    */
   public BattleController[] roles = new BattleController[3];
   public static ItemBag itemBag;
   public static ItemCountList itemCountList;
   public static SaveManager saveManager;
   /**
    * Set at the start of initUi; getEngine returns it to code without an Engine reference.
    */
   public static Engine engineInstance;
   BattleScene battleScene;
   /**
    * Counter used in two ways. In mode 21, loadFightUi acts at 10 and advanceStage acts at 13, 15,
    * 17 and 23. In mode 10, a value of 0 loads battle assets, and reaching 23 switches to battle
    * mode 15 and resets it to 0.
    */
   public int stage = 0;
   /**
    * Set by resetPlayerData from GameMenuCanvas.currentTime when a new game starts.
    */
   public static long lastTimeMs;
   /**
    * Answer to the getFightIsWin action; this class only reads it.
    */
   public boolean fightWon;
   /**
    * Created lazily by drawScene in modes 10 and 21. Both sprites are dropped once battle loading
    * finishes so that the next loading screen builds them again.
    */
   Sprite2 loadingSprite;
   Sprite2 pendingSprite;
   public static SkinBorder taskFrameBorder;
   public static SkinBorder menuBorder;
   public static SkinBorder choiceBorder;
   public static SkinBorder menuBorderAlt;
   public static SkinBorder taskBackgroundBorder;
   public static GameImage dialogImage;
   public static GameImage taskUpImage;
   public static GameImage taskDownImage;
   public static Sprite2 arrowLeftSprite;
   public static Sprite2 arrowRightSprite;
   public static GameImage taskLeftImage;
   public static GameImage taskRightImage;
   public static GameImage taskWordsImage;
   public static GameImage taskKeysImage;
   public static GameImage statWordsImage;
   public static GameImage optWordsImage;
   public static GameImage equipWordsImage;
   /**
    * Record-store names used by the save code. noteRecordName is the record that saveSettings
    * rewrites and loadSettings reads.
    */
   public static String tollGateKey = "tollGate13";
   public static String noteRecordName = "note13";
   public static String saveRecordName = "save3";
   // RMS partitions for save data
   public static String rmsRecordName0 = "rms3";
   /**
    * Prefix of the per-role records. saveRole and loadRole append roleId % 100, so role 66 under
    * the default prefix uses "role366". resetPlayerData appends "a", so a new game writes to and
    * reads from different keys.
    */
   public static String rmsRecordName1 = "role3";
   /**
    * Small system font; the toast in drawScene uses its height to size the box.
    */
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Set only through setPaused. While true, handleKeys waits for any key press to unpause, and
    * nothing else in the frame's logic runs.
    */
   public static boolean paused;
   /**
    * Set by toDialogue when the speaker index is below 100. choiceIndex 0 means the focus player
    * and any other value is an NPC index. When the dialogue answer arrives, event 10 clears that
    * speaker's overlay.
    */
   public boolean hasChoice;
   public int choiceIndex;
   /**
    * gateOpen and sendCount2 are script-visible values that saveSettings keeps in the settings
    * record.
    */
   public static boolean gateOpen;
   public static int sendCount2;

   // Text scrolling state for the scrolling background text.
   public static int textLeft;
   /**
    * Top of the scrolling text. updateScroll lowers it until the text has passed above the clip
    * area.
    */
   public static int textY;
   public static String textContent;
   public static int scrollTicks;
   public static int colorR;
   public static int colorG;
   public static int colorB;
   /**
    * textY drops by scrollStep once every scrollPeriod ticks. scrollPeriod must be nonzero because
    * updateScroll takes scrollTicks modulo it.
    */
   public static int scrollStep;
   public static int scrollPeriod;
   /**
    * Loaded lazily by drawScene while showBackImage is set. clearString and closeBackImage set it
    * to null, so it is reloaded on its next use.
    */
   public static GameImage backImage;

   /**
    * Builds a widget for the given id and parameter, attaches it to the shared relay and enables
    * it. The relay draws only in map mode 2, and that mode flushes it each frame.
    */
   public static final void showWindow(int id, int param) {
      switchRelay.attach(WidgetFactory.createWidget(id, param));
      switchRelay.setEnabled(true);
   }

   public static String getMapName() {
      return mapName;
   }

   /**
    * initUi must run first because it sets loader and the screens. The logo script is then loaded
    * and started at its "main" label, and from there it drives the engine through handle.
    */
   public Engine() {
      this.initUi();
      this.logoSequence = new FrameSequence();
      currentWorld = loader.loadWorld("/sm/logo.s", this);
      currentWorld.goTo("main");
   }

   /**
    * Returns to the title screen. It sets screen mode 0 (a black screen), selects save slot 3,
    * drops the focus player, releases the map, reloads Config2 and resets the main menu.
    */
   public void restartGame() {
      resetVariables();
      saveManager.currentSlot = 3;
      this.resources.setFocusPlayer(null);
      this.resources.release();
      this.resources.state = 0; // no map behind the title until a game starts
      Config2.load();
      this.mainMenu.reset();
   }

   /**
    * Called once per frame in mode 21 right after loadFightUi, so startup work is spread over
    * frames. Most stages only increment. At stage 10, loadFightUi increments first and this
    * method's else branch increments again, so that frame moves from 10 to 12. Stage 23 builds and
    * registers the main menu and sets the counter back to 0.
    */
   public void advanceStage() {
      if (this.stage == 0xd) {
         // Settings are read before the item containers and the first role slot are created, so
         // stored limits such as LEVEL_CAP apply from the start.
         this.loadSettings();
         itemBag = new ItemBag();
         itemCountList = new ItemCountList();
         this.roles = new BattleController[3];
         this.roles[0] = new BattleController();
         this.stage++;
      } else if (this.stage == 0xf) {
         this.stage++;
      } else if (this.stage == 0x11) {
         // The save names and times come from the save manager, and the menu canvas reads them as
         // soon as it is built, so this order must stay.
         saveManager = new SaveManager(this);
         GameMenuCanvas.saveNames = saveManager.getLevels();
         GameMenuCanvas.saveDates = saveManager.getTimes();
         this.menuCanvas = new GameMenuCanvas();
         this.messageBox = new MessageBox(this);
         Config.release();
         this.stage++;
      } else if (this.stage == 0x17) {
         this.mainMenu = new MainMenuScreen(this, "/sm/mainmenu.s");
         loader.register(this.mainMenu, "menu");
         this.stage = 0;
         this.mainMenu.reset();
      } else {
         this.stage++;
      }
   }

   /**
    * Starts a fresh party. It clears items, equipment counts and tasks, empties all three slots,
    * moves the role-record prefix so older records are not read, and sets money to 0. It then adds
    * role 66 with level -1; a negative level builds the role fresh and grows it to level 1.
    */
   public void resetPlayerData() {
      itemBag.clear();
      itemCountList.clear();
      taskManager.clearTasks();
      this.roles = new BattleController[3];
      rmsRecordName1 = rmsRecordName1 + "a";
      BattleController.money = 0;
      this.addRole(0x42, -1);
      lastTimeMs = GameMenuCanvas.currentTime();
      Config.release();
   }

   public Resources getResources() {
      return this.resources;
   }

   // Create the screens, borders and dialogue box and register them with the resource loader
   public void initUi() {
      // engineInstance and loader are set before anything else because getEngine and the static
      // world helpers depend on them.
      engineInstance = this;
      loader = ResourceLoader.getInstance();
      loader.register(this, "main");
      this.scriptRunner = new ScriptRunner();
      loader.register(this.scriptRunner, "temp");
      this.resources = new Resources();
      loader.register(this.resources, "map");
      this.eventVars = new Config2();
      loader.register(this.eventVars, "event");
      // menuBorderCopy and menuBorderAlt are built from menuBorder after its skin is loaded, so
      // they start from that skin.
      menuBorder = new SkinBorder();
      menuBorder.loadSkin("/LM2/menu/neikuang2.ini");
      menuBorderCopy = new SkinBorder(menuBorder);
      choiceBorder = new SkinBorder();
      choiceBorder.loadSkin("/LM2/menu/xuanxiang.ini");
      menuBorderAlt = new SkinBorder(menuBorder);
      dialogImage = Utils.loadImage("/LM2/syspic/dw2.png");
      taskFrameBorder = new SkinBorder();
      taskFrameBorder.loadSkin("/LM2/menu/taskkuang.ini");
      taskBackgroundBorder = new SkinBorder();
      taskBackgroundBorder.loadSkin("/LM2/menu/taskbg.ini");
      sysOptionImage = Utils.loadImage("/LM2/menu/sysOption.png");
      taskUpImage = Utils.loadImage("/LM2/menu/taskUp.png");
      taskDownImage = Utils.loadImage("/LM2/menu/taskDown.png");
      taskLeftImage = Utils.loadImage("/LM2/menu/taskLeft.png");
      taskRightImage = Utils.loadImage("/LM2/menu/taskRight.png");
      taskWordsImage = Utils.loadImage("/LM2/menu/taskWords.png");
      taskKeysImage = Utils.loadImage("/LM2/menu/taskKeys.png");
      statWordsImage = Utils.loadImage("/LM2/menu/statWords.png");
      optWordsImage = Utils.loadImage("/LM2/menu/optWords.png");
      equipWordsImage = Utils.loadImage("/LM2/menu/equipWords.png");
      arrowLeftSprite = new Sprite2("/LM2/menu/arrowL.sprite", "/LM2/menu/arrowL.png", null, null);
      arrowRightSprite = new Sprite2("/LM2/menu/arrowR.sprite", "/LM2/menu/arrowR.png", null, null);
      // The dialogue box shares eventVars, reports events back to this engine and starts hidden
      // until a dialogue action shows it.
      talkScreen = new TalkScreen();
      talkScreen.setVariableStore(this.eventVars);
      talkScreen.loadConfig("/Dialogue.ini");
      talkScreen.setNextId(10);
      talkScreen.setSceneHandler(this);
      talkScreen.setHidden(true);
      this.animPlayer = new AnimationPlayer();
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // The map-name box sits 10 px from the top with a 40 px margin on each side. The cue box
      // uses 20 px margins and is centred vertically. Both are one small-font line tall plus 12
      // px.
      this.mapNameText = new FloatingText(40, 10, this.getWidth() - 80, font.getHeight() + 12);
      this.mapNameText.setBackground(menuBorderAlt);
      this.cueText = new FloatingText(20, this.getHeight() / 2 - 10, this.getWidth() - 40, font.getHeight() + 12);
      this.cueText.setBackground(menuBorderAlt);
      // Initialise widget switch relay that routes key presses to the
      // top-most attached widget.
      switchRelay = new SwitchRelay();
      this.taskScreen = new TaskScreen();
      loader.register(this.taskScreen, "taskMenu");
      noteScreen = new NoteScreen(this, "/sm/smsmenu.s");
      loader.register(noteScreen, "note");
      messageBox2 = new MessageBox2();
      taskManager = new TaskManager();
      loader.register(taskManager, "task");
      sceneManager = SceneManager.getInstance();
   }

   /**
    * Mode 0 makes drawScene clear the screen to black and makes handleKeys do nothing.
    */
   public static void resetVariables() {
      screenMode = 0;
   }

   /**
    * Trims the path before loading; openWorldDirect passes it unchanged.
    */
   public static GameWorld openWorld(String path, MessageHandler handler) {
      String trimmed = path.trim();
      return loader.loadWorld(trimmed, handler);
   }

   public static final GameWorld openWorldDirect(String path, MessageHandler handler) {
      return loader.loadWorld(path, handler);
   }

   // one frame: update, paint, then leave when exit was requested
   public void update() {
      // The clip is reset after drawing so that clipping set by an overlay does not carry into the
      // next frame. drawScene runs even while paused, so overlays keep updating.
      this.paintCanvas = getRenderer();
      this.handleKeys();
      this.drawScene(this.paintCanvas);
      this.paintCanvas.resetClip();
      // dispose() in this class only sets mode 44. The real disposal in the superclass therefore
      // happens here, after the frame has been drawn.
      if (screenMode == 44) {
         super.dispose();
      }
   }

   // poll keys, branch by screen mode
   public void handleKeys() {
      System.out.println("note    " + noteScreen.sendTask);
      // While paused, the loader, screens and scroll do not advance; any key press resumes the
      // game through setPaused(false).
      if (paused) {
         if (GameCanvas.hasLastPressed()) {
            Engine.setPaused(false);
         }
      } else {
         // Keeps the sound manager in step with the static volume field, so any code can change
         // volume by assigning the field.
         if (sceneManager.getVolume() != volume) {
            this.setVolume(volume);
         }

         // Scripts advance once per unpaused frame, before the current screen's own update.
         loader.tick();
         switch (screenMode) {
            // Map mode: runs the equipment listener, updates the map and widgets, then reads menu
            // keys only when no dialogue is busy, the map accepts control and the map state is not
            // 1.
            case 2:
               // When the watched role wears the watched equipment, the explanation script is
               // opened at "main" and listening is cleared so it fires once.
               if (listening) {
                  for (int i = 0; i < this.roles.length; i++) {
                     if (this.roles[i] != null
                           && this.roles[i].getRoleId() == this.listenRoleId) {
                        for (int j = 0; j < this.roles[i].equipSlots.length; j++) {
                           if (this.roles[i].equipSlots[j] == this.listenEquipId) {
                              openWorldDirect("/shuoming/shuoming.s", this).goTo("main");
                              listening = false;
                           }
                        }
                     }
                  }
               }
               this.resources.update();
               switchRelay.flush();
               if (!dialogBusy
                     && this.resources.isControlAble()
                     && this.resources.state != 1) {
                  // Key masks 4 or 0x40000 open the main menu. 0x80000 or 16 load the note menu
                  // script at "ini". 256 opens the task tab. 1024 opens the record screen only
                  // while Flags is disabled.
                  if (!GameCanvas.isLastPressed(4) && !GameCanvas.isLastPressed(0x40000)) {
                     if (!GameCanvas.isLastPressed(0x80000) && !GameCanvas.isLastPressed(16)) {
                        if (GameCanvas.isLastPressed(256)) {
                           this.menuCanvas.openTasks();
                           this.menuCanvas.fromMenu = true;
                           setScreenMode(3);
                        } else if (GameCanvas.isLastPressed(1024) && !Flags.getEnabled()) {
                           noteScreen.openRecord();
                        }
                     } else {
                        currentWorld = loader.loadWorldAlt("/sm/smsmenu.s", this);
                        currentWorld.goTo("ini");
                     }
                  } else {
                     this.menuCanvas.open();
                     setScreenMode(3);
                  }
               }
               break;
            case 3:
               this.menuCanvas.update();
               break;
            case 4:
               this.messageBox.update();
               break;
            case 9:
               this.logoSequence.advance();
               break;
            case 10:
               // Battle loading: at stage 0 the map state is saved, which finishDialogue later
               // restores, and the battle sprites are loaded. Once stage reaches 23 the game moves
               // to battle mode 15. battleScene.update runs on every frame of this mode.
               if (this.stage == 0) {
                  this.resources.save();
                  BattleScene.loadFightAssets();
                  BattleController.loadStaticSprites();
                  Enemy.loadEffectSprite();
               }
               if (this.stage >= 0x17) {
                  setScreenMode(0xf);
                  this.stage = 0;
                  this.loadingSprite = null;
                  this.pendingSprite = null;
               }
               this.battleScene.update();
               break;
            case 11:
               noteScreen.update();
               break;
            case 14:
               this.mainMenu.update();
               break;
            case 15:
               this.battleScene.tick();
               break;
            case 16:
               // Music prompt: key mask 0x40000 turns music on, restoring volume 50 if it was 0,
               // and 0x80000 mutes it through setVolume(0). Both go on to startup mode 21.
               if (GameCanvas.isLastPressed(0x40000)) {
                  if (volume <= 0) {
                     volume = 50;
                  }

                  musicOn = true;
                  this.setVolume(volume);
                  setScreenMode(21);
               } else if (GameCanvas.isLastPressed(0x80000)) {
                  musicOn = false;
                  this.setVolume(0);
                  setScreenMode(21);
               }
               break;
            // Startup loop: each frame may load fight UI assets at stage 10 and then advances the
            // stage counter.
            case 21:
               this.loadFightUi();
               this.advanceStage();
               break;
            case 23:
               this.taskScreen.update();
               break;
            default:
               break;
         }

         // Text scrolls only while background mode or the back image is showing, because those are
         // the only layers that draw it.
         if (bgVisible || this.showBackImage) {
            this.updateScroll();
         }
      }
   }

   /**
    * Each tick it raises textY by scrollStep once every scrollPeriod ticks, and by scrollStep + 3
    * more on each tick key mask 131136 is held. For example, starting at 300 with text height 200,
    * step 1 and period 2 and no key held, textY reaches -190 after 980 ticks. The next tick
    * resumes the waiting script and clears the text.
    */
   public void updateScroll() {
      if (textContent != null) {
         scrollTicks++;
         if (textY > 10 - DrawHelper.textHeight) {
            if (scrollTicks % scrollPeriod == 0) {
               textY -= scrollStep;
            }
            if (GameCanvas.isPrevHeld(131136)) {
               textY -= scrollStep + 3;
            }
         } else {
            currentWorld.setFinished(true);
            DrawHelper.lineSpacing = 0;
            textContent = null;
            scrollTicks = 0;
         }
      }
   }


   /**
    * Paints the base layer chosen by screen mode, then the overlays in a fixed order, so later
    * overlays appear above earlier ones.
    */
   public void drawScene(Canvas canvas) {
      switch (getScreenMode()) {
         case 0:
            canvas.setColorRgb(0, 0, 0);
            canvas.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            break;
         case 2:
            this.resources.paintMap(canvas);
            if (this.mapNameText != null) {
               canvas.resetClip();
               this.mapNameText.update();
               this.mapNameText.draw(canvas);
            }

            // The toast is centred using resources.nameWidth as its width and has a 10 px border
            // margin around the text. It stays for 20 drawn frames.
            if (toastVisible) {
               int fontHeight = smallFont.getHeight();
               int textWidth = this.resources.nameWidth;
               int left = (getScreenWidth() - textWidth) / 2;
               int top = (getScreenHeight() - fontHeight) / 2;
               canvas.setColor(-196807);
               panelBorder.drawInState(canvas, left - 10, top - 10, textWidth + 20, fontHeight + 20, 1);
               canvas.drawString(toastText, left, top, 4 | 16);
               toastTicks++;
               if (toastTicks >= 20) {
                  toastTicks = 0;
                  toastVisible = false;
                  panelBorder.clearBuffers();
               }
            }
            break;
         case 3:
            this.resources.paintMap(canvas);
            this.menuCanvas.draw(canvas);
            break;
         case 4:
            this.resources.paintMap(canvas);
            this.messageBox.paint(canvas);
            break;
         case 9:
            this.logoSequence.drawCurrent(canvas);
            break;
         case 10:
         case 21:
            // Modes 10 and 21 share one loading sprite, which is created on first use and
            // restarted before each draw.
            if (this.loadingSprite == null) {
               this.loadingSprite = DrawHelper.createLocalizedText("/LM2/syspic/ld.sprite",
                     "/LM2/syspic/ld.png");
            }
            canvas.setColorRgb(0, 0, 0);
            canvas.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            this.loadingSprite.restart();
            this.loadingSprite.draw(canvas, getScreenWidth() / 2, getScreenHeight() / 2 - 20);
            break;
         case 11:
            this.resources.paintMap(canvas);
            noteScreen.paint(canvas);
            break;
         case 12:
            this.resources.paintMap(canvas);
            break;
         case 14:
            this.mainMenu.paint(canvas);
            break;
         case 15:
            this.battleScene.paint(canvas);
            break;
         case 16:
            // The prompt that mode 16 of handleKeys answers: a centred question and two answers in
            // the bottom corners.
            canvas.setColor(Canvas.black);
            canvas.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            canvas.setColor(Canvas.white);
            canvas.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", this.getScreenWidth() / 2,
                  this.getScreenHeight() / 2, 1 | 32);
            canvas.drawString("\u662f", 5, this.getScreenHeight() - 5, 4 | 32);
            canvas.drawString("\u5426", this.getScreenWidth() - 5, this.getScreenHeight() - 5,
                  8 | 32);
            break;
         case 23:
            this.taskScreen.render(canvas);
            break;
         default:
            break;
      }

      // fill screen with background color if background mode is on
      if (bgVisible) {
         canvas.setColor(bgColor);
         canvas.fillRect(0, 0, getScreenWidth(), getScreenHeight());
         // The text is clipped to a 10 px inset and wrapped to the screen width minus twice
         // textLeft; afterwards the clip is opened to the full screen again.
         if (textContent != null) {
            canvas.clipRect(10, 10, getScreenWidth() - 20, getScreenHeight() - 20);
            canvas.setColorRgb(colorR, colorG, colorB);
            DrawHelper.drawWrappedText(canvas, textContent, textLeft, textY, getScreenWidth() - textLeft * 2, 0);
            canvas.setClip(0, 0, getScreenWidth(), getScreenHeight());
         }
      }
      // The back image is centred; the scrolling text is drawn over it just as in background mode.
      if (this.showBackImage) {
         canvas.setColor(bgColor);
         if (backImage == null) {
            backImage = Utils.loadImage("/LM2/syspic/back.png");
         }
         canvas.drawImage(backImage, getScreenWidth() / 2, getScreenHeight() / 2, 1 | 2);
         if (textContent != null) {
            canvas.clipRect(10, 10, getScreenWidth() - 20, getScreenHeight() - 20);
            canvas.setColorRgb(colorR, colorG, colorB);
            DrawHelper.drawWrappedText(canvas, textContent, textLeft, textY, getScreenWidth() - textLeft * 2, 0);
            canvas.setClip(0, 0, getScreenWidth(), getScreenHeight());
         }
      }
      // The map-loading screen set by loadMap. It has no base case in the switch, so it paints
      // black. loadingTick % 6 gives one dot at 0, two at 2 and three at 4, and odd ticks keep the
      // previous label; for example tick 7 gives remainder 1 and keeps one dot.
      if (getScreenMode() == 33) {
         canvas.setColorRgb(0, 0, 0);
         canvas.fillRect(0, 0, getScreenWidth(), getScreenHeight());
         ++this.loadingTick;
         if (this.loadingTick % 6 == 0) {
            this.loadingText = "\u52a0\u8f7d\u4e2d.";
         } else if (this.loadingTick % 6 == 2) {
            this.loadingText = "\u52a0\u8f7d\u4e2d..";
         } else if (this.loadingTick % 6 == 4) {
            this.loadingText = "\u52a0\u8f7d\u4e2d...";
         }
         canvas.setColor(Canvas.white);
         canvas.drawString(this.loadingText, getScreenWidth() / 2 - 30, getScreenHeight() - 10,
               32 | 4);
      }

      // render active dialog overlay if present
      if (talkScreen != null) {
         // Each overlay updates itself during painting, so dialogue, animations, cues and messages
         // keep moving in frames where handleKeys returned early.
         talkScreen.update();
         talkScreen.paint(canvas);
      }

      // render active animation overlay if present
      if (this.animPlayer != null) {
         this.animPlayer.update();
         this.animPlayer.draw(canvas);
      }

      // render screen visual cue overlay if present
      if (this.cueText != null) {
         canvas.resetClip();
         this.cueText.update();
         this.cueText.draw(canvas);
      }

      // render message box overlay if present
      if (messageBox2 != null) {
         canvas.resetClip();
         messageBox2.update();
         messageBox2.paint(canvas);
      }

      // draw walkability overlay of the map
      if (this.resources != null && this.resources.isFocusBusy()) {
         // The cell size is the smaller of screen width ÷ columns and screen height ÷ rows, and at
         // least 1, so the whole map fits. For example, a 240×320 screen with a 30×40 map gives 8
         // px cells. Blocked tiles are gray. Tiles with a map tile blink red on 1 frame in 6.
         // NPC-occupied tiles are orange, and the player's tile is green.
         TileMap map = this.resources.getMap();
         if (map != null) {
            canvas.resetClip();
            int cols = map.getWidthInTiles();
            int rows = map.getHeightInTiles();
            int cellWidth = Math.max(1, this.getWidth() / cols);
            int cellHeight = Math.max(1, this.getHeight() / rows);
            int cellSize = Math.min(cellWidth, cellHeight);
            cellWidth = cellHeight = cellSize;
            canvas.setColor(Canvas.white);
            canvas.drawRect(0, 0, cols * cellWidth, rows * cellHeight);

            for (int row = 0; row < rows; row++) {
               for (int col = 0; col < cols; col++) {
                  if (!this.resources.canStepOn(col, row)) {
                     canvas.setColor(Canvas.gray);
                     canvas.fillRect(col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                  } else if (this.resources.hasMapTileAt(col, row)) {
                     if (this.getFrameCount() % 6 > 4) {
                        canvas.setColor(Canvas.red);
                        canvas.fillRect(col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                     }
                  } else if (!this.resources.isFreeOfNpc(col, row)) {
                     canvas.setColor(Canvas.orange);
                     canvas.fillRect(col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                  }
               }
            }

            canvas.setColor(Canvas.green);
            canvas.fillRect(this.resources.getFocusPlayer().getTileX() * cellWidth,
                  this.resources.getFocusPlayer().getTileY() * cellHeight, cellWidth, cellHeight);
         }
      }

      // forward rendering to active widget routing
      if (screenMode == 2) {
         // Widgets attached through showWindow are drawn only in map mode.
         switchRelay.forward(canvas);
      }

      // HString typewriter: draw typed text so far at configured coords
      if (showHText) {
         canvas.setColor(hColor);
         // drawTypewriterText takes the layout from the h-prefixed fields that drawHString stored
         // and advances DrawHelper's shared character counters.
         DrawHelper.drawTypewriterText(canvas, hText, hStartX, hStartY, hStep, hEnd, hMaxWidth, hSpeed, 0);
      }

   }

   /**
    * Replaces the map. It releases the old one, flushes cached sprites, sets camera speed and
    * bounds to the full screen, and passes a 32 px square around the screen centre as the view
    * bounds (top, bottom, left, right). For a 240×320 screen these are 144, 176, 104 and 136. It
    * ends with map state 3.
    */
   public void loadMapScene(String mapPath) {
      this.resources.release();
      this.resources.setCameraSpeed(4, 4);
      Sprite2.flushCache();
      this.resources.canFly = false;
      this.resources.setMapName(mapPath);
      this.resources.setMapBounds(0, 0, getScreenWidth(), getScreenHeight());
      this.resources.setStatus(1);
      this.resources.setViewBounds(getScreenHeight() / 2 - 16, getScreenHeight() / 2 + 16,
            getScreenWidth() / 2 - 16, getScreenWidth() / 2 + 16);
      this.resources.rebuildActorList();
      this.resources.state = 3;
   }

   public void setMode(int mode) {
      setScreenMode(mode);
   }

   // Dispatch incoming action string to matching branch.
   public void handle(GameWorld world, String action) {
      Debug.log(action);
      if (action.equals("toBackGround")) {
         // The operand is a palette index resolved through Config2.colorAt, not a raw colour.
         bgColor = Config2.colorAt(world.readInt());
         bgVisible = true;
      } else if (action.equals("closeBackGround")) {
         bgVisible = false;
      } else if (action.equals("toCue")) {
         int time = world.readInt();
         String text = world.readString();
         this.cueText.setText(text);
         this.cueText.setTimer(time);
      } else if (action.equals("clearScript")) {
         // Clears the script stack and activates this world, drops all map routes and hides any
         // toast.
         setWorld(world);
         this.resources.clearRoutes();
         toastVisible = false;
      } else if (action.equals("playerAnimation")) {
         // Pops repeat, range end, range start and two resource paths, and loads both in one call.
         // The player gets the second path and its data first, followed by the first.
         int repeat = world.readInt();
         int rangeEnd = world.readInt();
         int rangeStart = world.readInt();
         String firstPath = world.readString();
         String secondPath = world.readString();
         String[] paths = new String[]{firstPath, secondPath};
         byte[][] data = ResourceArchive.loadAll(paths);
         this.animPlayer.startRange(secondPath, firstPath, data[1], data[0], rangeStart, rangeEnd);
         this.animPlayer.setRepeat(repeat);
      } else if (action.equals("closeAnimation")) {
         this.animPlayer.stop();
      } else if (action.equals("addActor")) {
         // The new NPC gets a fixed protagonist sprite and becomes the focus player, replacing any
         // current one.
         String name = world.readString();
         Npc actor = new Npc();
         actor.setName(name);
         actor.loadAnimation("/LM2/syspic/zhujue1.sprite", "/LM2/syspic/zhujue1.png", null, null);
         this.resources.setFocusPlayer(actor);
      } else if (action.equals("loadMap")) {
         // Mode 33 is assigned directly before the load, and loadingTick is reset so the dot cycle
         // starts over.
         screenMode = 33;
         this.loadingTick = 0;
         this.loadMapScene(world.readString());
      } else if (action.equals("toState")) {
         setScreenMode(world.readInt());
      } else if (action.equals("toDialogue")) {
         int direction = world.readInt();
         int npcIndex = world.readInt();
         int spriteParam = world.readInt();
         // Speaker indexes below 100 turn the speaker to the given direction (0 is the player,
         // other values are NPCs) and mark it for overlay clearing when the dialogue ends. Values
         // of 100 or more mean there is no speaker on the map.
         if (npcIndex < 100) {
            this.hasChoice = true;
            this.choiceIndex = npcIndex;
            if (npcIndex == 0) {
               this.resources.setFocusPlayerFace(-1, direction);
            } else {
               this.resources.setNpcFace(npcIndex, -1, direction);
            }
         } else {
            this.hasChoice = false;
         }

         currentWorld = world;
         int spriteId = world.readInt();
         int option = world.readInt();
         // The text goes through StringDecoder before display. Showing the box sets dialogBusy,
         // which blocks map menu keys until finishDialogue.
         String text = StringDecoder.decode(world.readString());
         world.setFinished(false);
         talkScreen.setText(text);
         talkScreen.enterTyping();
         talkScreen.setBoxPosition(option);
         talkScreen.setHidden(false);
         dialogBusy = true;
         talkScreen.setOverlaySprite(UiFactory.createFightSprite(spriteId, spriteParam));
      } else if (action.equals("setShowNextMapPos")) {
         // The y position is popped before x, and the script name is stored beside the route point
         // it belongs to.
         int posY = world.readInt();
         int posX = world.readInt();
         String scriptName = world.readString();
         this.resources.addScriptName(scriptName);
         this.resources.addRoutePoint(posX, posY);
      } else if (action.equals("toSelectDialogue")) {
         // The choice prompt clears any overlay sprite and uses a fight image as the background;
         // the answer returns through event type 10 and getSelect.
         this.hasChoice = false;
         currentWorld = world;
         int imageId = world.readInt();
         int option = world.readInt();
         String choice = world.readString();
         String text = world.readString();
         world.setFinished(false);
         talkScreen.enterTyping();
         talkScreen.setBoxPosition(option);
         talkScreen.setHidden(false);
         dialogBusy = true;
         talkScreen.setText(StringDecoder.decode(text));
         talkScreen.addChoice(StringDecoder.decode(choice));
         talkScreen.setBackground(UiFactory.createFightImage(imageId));
         talkScreen.setOverlaySprite(null);
      } else if (action.equals("getSelect")) {
         world.writeInt(this.selection);
      } else if (action.equals("getRandomNum")) {
         // The first operand popped is the upper bound and the second the lower, passed to
         // randomBetween as (lower, bound).
         int bound = world.readInt();
         world.writeInt(Utils.randomBetween(world.readInt(), bound));
      } else if (action.equals("toAppointBuyMenu")) {
         // The item fields are set before reset and setEntry. The message box then holds the world
         // and resumes it when the purchase ends.
         boolean cancelable = world.readBoolean();
         int itemId = world.readInt();
         int itemCount = world.readInt();
         this.messageBox.itemId = itemId;
         this.messageBox.itemCount = itemCount;
         this.messageBox.canCancel = cancelable;
         this.messageBox.reset();
         this.messageBox.setEntry(world.readInt(), itemCount, itemId);
         this.messageBox.open();
         setScreenMode(4);
         world.setFinished(false);
         this.messageBox.setSource(world);
      } else if (action.equals("toFight")) {
         currentWorld = world;
         world.setFinished(true);
         this.battleScene = new BattleScene();
         // Operands are popped as luck and then the third, second and first spawn values, which
         // are passed back in first-to-last order.
         int luck = world.readInt();
         int spawnThird = world.readInt();
         int spawnSecond = world.readInt();
         int spawnFirst = world.readInt();
         this.battleScene.presetLuck = luck;
         this.battleScene.setSpawnParams(spawnFirst, spawnSecond, spawnThird);
         this.setMode(10);
         world.setFinished(false);
         this.battleScene.setOverlay(world);
      } else if (action.equals("toFightBg")) {
         BottomBar.imageTextPath = world.readString();
         BottomBar.imagePath = world.readString();
      } else if (action.equals("goFight")) {
         // Each value list is filled from its last index down, so for 2 enemies, popping 5 then 7
         // stores {7, 5}. The first list popped becomes the third argument of setPresetEnemies.
         currentWorld = world;
         this.battleScene = new BattleScene();
         this.battleScene.setBattleOutcome(world.readInt());
         int enemyCount = world.readInt();
         int[] firstValues = new int[enemyCount];
         for (int i = enemyCount - 1; i >= 0; i--) {
            firstValues[i] = world.readInt();
         }

         int[] secondValues = new int[enemyCount];
         for (int i = enemyCount - 1; i >= 0; i--) {
            secondValues[i] = world.readInt();
         }

         this.battleScene.setPresetEnemies(enemyCount, secondValues, firstValues);
         this.setMode(10);
         world.setFinished(false);
         this.battleScene.setOverlay(world);
      } else if (action.equals("getFightIsWin")) {
         world.writeBoolean(this.fightWon);
      } else if (action.equals("fullPlayerState")) {
         // Sets HP and MP of every present role to their maximums.
         for (int i = 0; i < this.roles.length; i++) {
            if (this.roles[i] != null) {
               this.roles[i].setHp(this.roles[i].getMaxHp());
               this.roles[i].setMp(this.roles[i].getMaxMp());
            }
         }
      } else if (action.equals("getRoleResNum")) {
         // resource type: 0 item bag, 1 equipment list, 2 nothing, 3 bag
         int resId = world.readInt();
         int resType = world.readInt();
         int count = 0;
         if (resType == 0) {
            count = itemBag.getItemCount(resId);
         } else if (resType == 1) {
            count = itemCountList.getCount(resId);
         } else if (resType == 2) {
         } else if (resType == 3) {
            count = itemBag.getBagCount(resId);
         }
         // Type 2 and unknown types report a count of 0.
         world.writeInt(count);
      } else if (action.equals("getMoney")) {
         world.writeInt(BattleController.money);
      } else if (action.equals("NpcPropObtain")) {
         // Mode 0 adds and any other mode removes. Type 0 is items, 1 is equipment counts, 2 only
         // looks up a name, 3 is the bag, and 4 is money. When a message is shown, the script
         // waits on messageBox2. Equipment messages omit the amount, and money messages show the
         // amount instead of a name.
         boolean showMessage = world.readBoolean();
         int mode = world.readInt();
         int amount = world.readInt();
         int resId = world.readInt();
         int resType = world.readInt();
         String name = "";
         if (resType == 0) {
            if (mode == 0) {
               itemBag.addItem(resId, amount);
            } else {
               itemBag.removeItem(resId, amount);
            }
            name = ConfigRecord.getPhysicName(resId);
         } else if (resType == 1) {
            if (mode == 0) {
               itemCountList.add(resId, amount);
            } else {
               itemCountList.subtract(resId, amount);
            }
            name = EquipData.getName(resId);
         } else if (resType == 2) {
            name = ConfigRecord.getPhysicName(resId);
         } else if (resType == 3) {
            if (mode == 0) {
               itemBag.addToBag(resId, amount);
            } else {
               itemBag.removeFromBag(resId, amount);
            }
            name = ConfigRecord.getPhysicName(resId);
         } else if (resType == 4) {
            if (mode == 0) {
               System.out.println("----------------------------------:" + amount);
               BattleController.money += amount;
               this.messageBox.moneyText = String.valueOf(BattleController.money);
               System.out.println("----------------------------------:"
                     + BattleController.money);
            } else {
               BattleController.money -= amount;
            }
         }

         if (showMessage) {
            if (mode == 0) {
               if (resType == 4) {
                  messageBox2.show("\u83b7\u5f97\u91d1\u94b1\u201c" + amount + "\u201d",
                        3, 0);
               } else if (resType == 1) {
                  messageBox2.show("\u83b7\u5f97\u201c" + name + "\u201d",
                        3, 0);
               } else {
                  messageBox2.show("\u83b7\u5f97\u201c" + name + "\u201dx" + amount,
                        3, 0);
               }
            } else if (resType == 4) {
               messageBox2.show("\u51cf\u5c11\u91d1\u94b1\u201c" + amount + "\u201d",
                     3, 0);
            } else if (resType == 1) {
               messageBox2.show("\u51cf\u5c11\u201c" + name + "\u201d", 3, 0);
            } else {
               messageBox2.show("\u51cf\u5c11\u201c" + name + "\u201dx" + amount,
                     3, 0);
            }
            world.setFinished(false);
            messageBox2.setListener(world);
            dialogBusy = true;
         }
      } else if (action.equals("addRole")) {
         // The level is popped before the role id; see addRole for how the level's sign is
         // handled.
         int level = world.readInt();
         this.addRole(world.readInt(), level);
      } else if (action.equals("deleteRole")) {
         this.deleteRole(world.readInt());
      } else if (action.equals("addRoleExp")) {
         // Every present role receives the full amount; it is not divided among the party.
         int exp = world.readInt();
         for (int i = 0; i < this.roles.length; i++) {
            if (this.roles[i] != null) {
               this.roles[i].addExperience(exp);
            }
         }
      } else if (action.equals("setMapName")) {
         int time = world.readInt();
         mapName = world.readString();
         this.mapNameText.setText(mapName);
         this.mapNameText.setTimer(time);
      } else if (action.equals("toCueRim")) {
         int time = world.readInt();
         String text = world.readString();
         // A text of "2", ignoring surrounding spaces, shows nothing and leaves the script
         // running.
         if (!text.trim().equals("2")) {
            messageBox2.show(text, time, 0);
            world.setFinished(false);
            messageBox2.setListener(world);
            dialogBusy = true;
         }
      } else if (action.equals("toBeginCartoon")) {
      } else if (action.equals("setMenuSkin")) {
      } else if (action.equals("addMenuButton")) {
      } else if (action.equals("toBeginMenu")) {
         this.restartGame();
      } else if (action.equals("toMoneyNote")) {
         noteScreen.openShop();
      } else if (action.equals("toKeyNote")) {
         noteScreen.openCredits();
      } else if (action.equals("toReadFilesMenu")) {
         this.menuCanvas.open();
         this.menuCanvas.openSystem();
         this.menuCanvas.setTab(1);
         this.menuCanvas.fromMenu = true;
         setScreenMode(3);
      } else if (action.equals("toDepositFilesMenu")) {
         // 0 opens the save menu, any other value saves straight into slot value - 1
         int slot = world.readInt();
         if (slot == 0) {
            this.menuCanvas.open();
            this.menuCanvas.openSystem();
            this.menuCanvas.setTab(0);
            this.menuCanvas.fromMenu = true;
            setScreenMode(3);
         } else {
            int index = slot - 1;
            saveManager.persistSlot(index);
            this.getResources().saveGame(String.valueOf(index));
         }
      } else if (action.equals("toExit")) {
         // With a message, the main menu shows it in mode 14. Without one, dispose sets mode 44,
         // and update tears the canvas down at the end of the frame.
         boolean showMessage = world.readBoolean();
         String message = world.readString();
         if (showMessage) {
            this.mainMenu.setExitMessage(message);
            setScreenMode(14);
         } else {
            exitRequested = true;
            this.dispose();
         }
      } else if (action.equals("toPlayEffect")) {
         // The widget parameter is popped before the widget id; the script waits until the
         // widget's side resumes it.
         int param = world.readInt();
         showWindow(world.readInt(), param);
         world.setFinished(false);
         currentWorld = world;
      } else if (action.equals("setBgSound")) {
         playBgMusic(world.readString());
      } else if (action.equals("getIsCanFly")) {
         world.writeBoolean(Flags.getEnabled());
      } else if (action.equals("toFlyNote")) {
         noteScreen.openRecord();
      } else if (action.equals("toSaveNote")) {
         noteScreen.openSettings();
      } else if (action.equals("setExpMultiple")) {
         expMultiplier = world.readInt();
         this.saveSettings();
      } else if (action.equals("setMoneyMultiple")) {
         moneyMultiplier = world.readInt();
         this.saveSettings();
      } else if (action.equals("getExpMultiple")) {
         world.writeInt(expMultiplier);
      } else if (action.equals("getMoneyMultiple")) {
         world.writeInt(moneyMultiplier);
      } else if (action.equals("setCanFly")) {
         Flags.enabled = world.readBoolean();
         this.saveSettings();
      } else if (action.equals("setLevelRestrict")) {
         BattleController.LEVEL_CAP = world.readInt();
         this.saveSettings();
      } else if (action.equals("getLevelRestrict")) {
         world.writeInt(BattleController.LEVEL_CAP);
      } else {
         if (action.equals("addSpriteLogo")) {
            // Sprite logos are placed 25 px below the screen centre and image logos at the centre;
            // each entry shows for the popped time.
            int time = world.readInt();
            String imagePath = world.readString();
            String spritePath = world.readString();
            this.logoSequence.addDualEntry(spritePath, imagePath, null,
                  null, this.getWidth() / 2, this.getHeight() / 2 + 25, time);
         } else if (action.equals("addImageLogo")) {
            int time = world.readInt();
            String imagePath = world.readString();
            this.logoSequence.addEntry(imagePath, null, time, this.getWidth() / 2,
                  this.getHeight() / 2);
         } else if (action.equals("toLogo")) {
            // The sequence reports to this engine as screen 9. When it finishes, event type 9
            // discards it and opens the music prompt (mode 16), which leads into the startup mode
            // 21.
            this.logoSequence.setListener(this);
            this.logoSequence.setScreenId(9);
            this.logoSequence.startEntry(0);
            setScreenMode(9);
         } else if (action.equals("setFightMode")) {
            BattleScene.autoMode = world.readInt();
         } else if (action.equals("setLogoBgColor")) {
            // Operands are popped in reverse and passed back as first, second, third.
            int third = world.readInt();
            int second = world.readInt();
            int first = world.readInt();
            this.logoSequence.setNextBackground(first, second, third);
         } else if (action.equals("intNoteMenuSd")) {
            int frame = world.readInt();
            String spritePath = world.readString();
            noteScreen.loadSprite(spritePath, frame);
         } else if (action.equals("addNoteButton")) {
            int third = world.readInt();
            int second = world.readInt();
            int first = world.readInt();
            noteScreen.drawFrame(first, second, third);
         } else if (action.equals("toNote")) {
            noteScreen.reset();
            setScreenMode(11);
         } else if (action.equals("getPlayerExceedLevel")) {
            // True when any present role's level is at or above the given level.
            boolean exceeds = false;
            int level = world.readInt();
            for (int i = 0; i < this.roles.length; i++) {
               if (this.roles[i] != null && this.roles[i].getLevel() >= level) {
                  exceeds = true;
                  break;
               }
            }

            world.writeBoolean(exceeds);
         } else if (action.equals("roleWearEquip")) {
            // The equipment id is popped before the role id; only the first matching role is
            // changed.
            int equipId = world.readInt();
            int roleId = world.readInt();
            for (int i = 0; i < this.roles.length; i++) {
               if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                  this.roles[i].equipItem(equipId);
                  break;
               }
            }
         } else if (action.equals("roleAddJiu")) {
            int amount = world.readInt();
            int roleId = world.readInt();
            for (int i = 0; i < this.roles.length; i++) {
               if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                  // Adds the amount to the role's lives; a negative amount lowers them.
                  this.roles[i].setLives(this.roles[i].getLives() + amount);
                  break;
               }
            }
         } else if (action.equals("roleAddMagic")) {
            int magicId = world.readInt();
            int roleId = world.readInt();
            for (int i = 0; i < this.roles.length; i++) {
               if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                  this.roles[i].addInventoryItem(magicId);
                  break;
               }
            }
         } else if (action.equals("roleDeleteMagic")) {
            int magicId = world.readInt();
            int roleId = world.readInt();
            for (int i = 0; i < this.roles.length; i++) {
               if (this.roles[i] != null
                     && this.roles[i].getRoleId() == roleId) {
                  this.roles[i].getInventory().remove(magicId);
                  break;
               }
            }
         } else if (action.equals("roleDoffEquip")) {
            // The role id and count come first, then the ids. Each removed piece also takes one
            // from the equipment count list.
            int roleId = world.readInt();
            int count = world.readInt();
            int[] equipIds = new int[count];
            for (int j = 0; j < count; j++) {
               equipIds[j] = world.readInt();
            }
            for (int i = 0; i < this.roles.length; i++) {
               if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                  for (int j = 0; j < count; j++) {
                     int equipId = equipIds[j];
                     this.roles[i].unequipItem(equipId);
                     itemCountList.subtract(equipId, 1);
                  }
                  break;
               }
            }
         } else if (action.equals("setRoleLevelLimit")) {
            BattleController.BREAK_LEVEL = world.readInt();
         } else if (action.equals("getScreenWidth")) {
            world.writeInt(GameCanvas.getScreenWidth());
         } else if (action.equals("getScreenHeight")) {
            world.writeInt(GameCanvas.getScreenHeight());
         } else if (action.equals("toTaskMenu")) {
            // Each entry pops a name and then an id, and the arrays are filled from the last index
            // down. Mode 23 is assigned directly, without setScreenMode.
            int count = world.readInt();
            int[] taskIds = new int[count];
            String[] taskNames = new String[count];
            for (int i = count - 1; i >= 0; i--) {
               taskNames[i] = world.readString();
               taskIds[i] = world.readInt();
            }

            this.taskScreen.setController(world);
            this.taskScreen.initTasks(taskIds, taskNames);
            screenMode = 23;
         } else if (action.equals("toBuyPurchase")) {
            // Purchase and sale share the same setup and differ only in which message box view is
            // opened.
            int itemId = world.readInt();
            int itemCount = world.readInt();
            this.messageBox.reset();
            this.messageBox.setEntry(world.readInt(), itemCount, itemId);
            world.setFinished(false);
            this.messageBox.setSource(world);
            this.messageBox.openPurchase();
            setScreenMode(4);
         } else if (action.equals("toBuySale")) {
            int itemId = world.readInt();
            int itemCount = world.readInt();
            this.messageBox.reset();
            this.messageBox.setEntry(world.readInt(), itemCount, itemId);
            world.setFinished(false);
            this.messageBox.setSource(world);
            this.messageBox.openSale();
            setScreenMode(4);
         } else {
            if (action.equals("getRoleLevel")) {
               // Writes the matching role's level, or 0 when no slot holds that role; the early
               // return skips the rest of the chain.
               int roleId = world.readInt();
               if (this.roles != null) {
                  boolean notFound = true;
                  for (int i = 0; i < this.roles.length; i++) {
                     if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                        world.writeInt(this.roles[i].getLevel());
                        notFound = false;
                        break;
                     }
                  }

                  if (notFound) {
                     world.writeInt(0);
                  }
               } else {
                  world.writeInt(0);
               }
               return;
            }

            if (action.equals("getRoleLength")) {
               // Counts only occupied slots; for example, slots [A, null, C] give 2.
               world.writeInt(this.getActiveRoles().length);
            } else if (action.equals("toFightBgSpx")) {
               BottomBar.bgSpxTextPath = world.readString();
               BottomBar.bgSpxPath = world.readString();
            } else if (action.equals("getMultiply")) {
               world.writeInt(world.readInt() * world.readInt());
            } else if (action.equals("randomLevelEquip")) {
               // Reads equipment ids one per line from equip.db and keeps those whose type is not
               // 6 and whose level has the same tens digit as the request. For example, 37 matches
               // levels 30 to 39. One candidate is then picked uniformly.
               int level = world.readInt();
               String[] lines = Config.readLines("/gamedb/equip.db", 0);
               int[] candidates = new int[0];
               for (int i = 0; i < lines.length; i++) {
                  int equipId = Integer.parseInt(lines[i]);
                  if (EquipData.getType(equipId) != 6
                        && EquipData.getLevel(equipId) / 10 == level / 10) {
                     candidates = DrawHelper.growArray(candidates, 1);
                     candidates[candidates.length - 1] = equipId;
                  }
               }

               world.writeInt(candidates[Utils.randomBelow(candidates.length)]);
            } else if (action.equals("getResName")) {
               int resId = world.readInt();
               int resType = world.readInt();
               String name = "";
               if (resType == 0) {
                  name = ConfigRecord.getPhysicName(resId);
               } else if (resType == 1) {
                  name = EquipData.getName(resId);
               } else if (resType == 2) {
               } else if (resType == 3) {
                  // For type 3 this returns a task title, while NpcPropObtain treats type 3 as a
                  // bag item.
                  name = ConfigRecord.getTaskTitle(resId);
               }
               world.writeString(name);
            } else if (action.equals("setCanArchive")) {
               canArchive = world.readBoolean();
               this.saveSettings();
            } else if (action.equals("getCanArchive")) {
               world.writeBoolean(canArchive);
            } else if (action.equals("toGateNote")) {
               noteScreen.openFriends();
            } else if (action.equals("buyMoney")) {
               // Opens the shop outside the map context and switches to the note screen, mode 11.
               noteScreen.openShop();
               noteScreen.isAtMap = false;
               setScreenMode(11);
            } else if (action.equals("setGate")) {
               gateOpen = world.readBoolean();
            } else if (action.equals("getGate")) {
               world.writeBoolean(gateOpen);
            } else if (action.equals("getSendCount2")) {
               world.writeInt(sendCount2);
            } else if (action.equals("setSendCount2")) {
               sendCount2 = world.readInt();
               this.saveSettings();
            } else if (action.equals("setBackStr")) {
               // Pops blue, green, red, period, step, start y, left margin, line spacing and text.
               // The script stays suspended until updateScroll finishes the scroll, and the text
               // only shows while background mode or the back image is on.
               currentWorld = world;
               world.setFinished(false);
               int blue = world.readInt();
               int green = world.readInt();
               int red = world.readInt();
               scrollPeriod = world.readInt();
               scrollStep = world.readInt();
               int startY = world.readInt();
               int left = world.readInt();
               int spacing = world.readInt();
               colorR = red;
               colorG = green;
               colorB = blue;
               String text = world.readString();
               textLeft = left;
               textY = startY;
               textContent = text;
               DrawHelper.lineSpacing = spacing;
            } else if (action.equals("drawHString")) {
               currentWorld = world;
               currentWorld.setFinished(false);
               // Parameters: color index, speed, max width, end, step, start y, start x, text
               this.hColor = Config2.colorAt(world.readInt());
               this.hSpeed = world.readInt();
               this.hMaxWidth = world.readInt();
               this.hEnd = world.readInt();
               this.hStep = world.readInt();
               this.hStartY = world.readInt();
               this.hStartX = world.readInt();
               this.hText = world.readString();
               this.showHText = true;
               // The typewriter's shared character counter starts at the popped speed.
               DrawHelper.charTick = this.hSpeed;
            } else if (action.equals("clearString")) {
               // Resets the shared typewriter counters and also drops the back image, so it is
               // reloaded the next time it is shown.
               DrawHelper.charTick = 0;
               DrawHelper.charIndex = 0;
               this.showHText = false;
               this.hText = null;
               backImage = null;
            } else if (action.equals("getCanArchive")) {
               world.writeBoolean(canArchive);
            } else if (action.equals("toArchiveNote")) {
               noteScreen.openSettings();
            } else if (action.equals("doffRoleEquip")) {
               // Unequips whatever id each equipment slot currently holds for the first role with
               // this id.
               int roleId = world.readInt();
               for (int i = 0; i < this.roles.length; i++) {
                  if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                     int slotCount = this.roles[i].getEquipSlots().length;
                     for (int j = 0; j < slotCount; j++) {
                        this.roles[i].unequipItem(this.roles[i].getEquipSlots()[j]);
                     }
                     break;
                  }
               }
            } else if (action.equals("getRandomFromRange")) {
               // Values are filled from the last index down, and one is chosen by a random index
               // in 0 to count - 1.
               int count = world.readInt();
               int[] values = new int[count];
               for (int i = count - 1; i >= 0; i--) {
                  values[i] = world.readInt();
               }

               world.writeInt(values[DrawHelper.randomInt(0, count - 1)]);
            } else if (action.equals("printf")) {
               System.out.println(world.readString());
            } else if (action.equals("isPlayerStateFull")) {
               // Answers false as soon as any present role is below its maximum HP or MP; an empty
               // party answers true.
               BattleController[] active = this.getActiveRoles();
               for (int i = 0; i < active.length; i++) {
                  if (active[i].getHp() < active[i].getMaxHp()
                        || active[i].getMp() < active[i].getMaxMp()) {
                     world.writeBoolean(false);
                     return;
                  }
               }
               world.writeBoolean(true);
            } else if (action.equals("isWearEquip")) {
               // The equipment id is popped before the role id; the answer is true only when that
               // role holds the id in some slot.
               int equipId = world.readInt();
               int roleId = world.readInt();
               for (int i = 0; i < this.roles.length; i++) {
                  if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                     for (int j = 0; j < this.roles[i].equipSlots.length; j++) {
                        if (this.roles[i].equipSlots[j] == equipId) {
                           world.writeBoolean(true);
                           return;
                        }
                     }
                  }
               }
               world.writeBoolean(false);
            } else if (action.equals("startListenner")) {
               // The equipment id is popped before the role id. Map mode then runs the check each
               // frame until it matches.
               this.listenEquipId = world.readInt();
               this.listenRoleId = world.readInt();
               listening = true;
            } else if (action.equals("isAllPlayerFullLevel")) {
               // True only when at least one role exists and every present role is exactly level
               // 50.
               int roleCount = 0;
               int fullCount = 0;
               for (int i = 0; i < this.roles.length; i++) {
                  if (this.roles[i] != null) {
                     roleCount++;
                     if (this.roles[i].getLevel() == 50) {
                        fullCount++;
                     }
                  }
               }
               if (roleCount == fullCount && fullCount != 0) {
                  world.writeBoolean(true);
               } else {
                  world.writeBoolean(false);
               }
            } else if (action.equals("isOnePlayerFullLevel")) {
               for (int i = 0; i < this.roles.length; i++) {
                  if (this.roles[i] != null && this.roles[i].getLevel() == 50) {
                     world.writeBoolean(true);
                     return;
                  }
               }
               world.writeBoolean(false);
            } else if (action.equals("makePlayersFullLevel")) {
               for (int i = 0; i < this.roles.length; i++) {
                  if (this.roles[i] != null) {
                     this.roles[i].setLevel(50);
                  }
               }
            } else if (action.equals("fightPlayMagic")) {
               // Ignored when no battle scene has been created.
               if (this.battleScene != null) {
                  this.battleScene.beginRound(world.readInt());
               }
            } else if (action.equals("giveDoubleExpAndMoney")) {
               if (this.battleScene != null) {
                  this.battleScene.setDoubleRewards(true);
               }
            } else if (action.equals("toBackImage")) {
               this.showBackImage = true;
            } else if (action.equals("closeBackImage")) {
               this.showBackImage = false;
               backImage = null;
            } else if (action.equals("isUpMaxMoney")) {
               // Answers whether money has reached 99999.
               world.writeBoolean(BattleController.money >= 99999);
            }
         }
      }
   }

   /**
    * Key presses and repeats are forwarded to widgets directly. Releases are withheld whenever
    * GameMenuCanvas.checkKey0Match() is true.
    */
   public void onKeyPressed(int keyCode) {
      Widget.notifyKeyPressed(keyCode);
   }

   public void onKeyReleased(int keyCode) {
      if (!GameMenuCanvas.checkKey0Match()) {
         Widget.notifyKeyReleased(keyCode);
      }
   }

   public void onKeyRepeated(int keyCode) {
      Widget.notifyKeyRepeated(keyCode);
   }

   /**
    * Type 0x58 is ignored. Type 9 ends the logo and opens the music prompt. Type 10 with status 1
    * is a dialogue answer: it stores the selection, resumes currentWorld and clears the overlay of
    * the speaker recorded by toDialogue.
    */
   public void handle(int type, int selection, int status, int extra, String text, Object data) {
      if (type != 0x58) {
         switch (type) {
            case 9:
               resetVariables();
               this.logoSequence.clear();
               this.logoSequence = null;
               screenMode = 0x10;
               break;
            case 10:
               if (status == 1) {
                  this.selection = selection;
                  currentWorld.setFinished(true);
                  if (this.hasChoice) {
                     if (this.choiceIndex == 0) {
                        this.resources.getFocusPlayer().clearOverlay();
                     } else {
                        this.resources.findNpc(this.choiceIndex).clearOverlay();
                     }
                     this.hasChoice = false;
                  }
               }
         }
      }
   }

   /**
    * When not paused, currentMusic is set to null first so that playBgMusic starts the remembered
    * track again.
    */
   public void start() {
      super.start();
      if (!paused) {
         SceneManager.currentMusic = null;
         Engine.playBgMusic(bgMusicName);
      }
   }

   /**
    * Pauses the game unless the note screen has a pending send task or it is already paused;
    * hideNotify applies the same rule.
    */
   public void stop() {
      System.out.println("stop    " + noteScreen.sendTask);
      super.stop();
      if (noteScreen.sendTask == null && !paused) {
         Engine.setPaused(true);
      }
   }

   /**
    * Only requests shutdown; update performs it at the end of the frame so the current frame
    * finishes drawing.
    */
   public void dispose() {
      screenMode = 0x2c;
   }

   /**
    * Acts only when stage is exactly 10. It loads the fight borders, the fan sprite, the number
    * image and the fight images, then advances the stage so this runs once per startup.
    */
   public void loadFightUi() {
      if (this.stage == 10) {
         fightKuang = new SkinBorder();
         fightKuang.loadSkin("/LM2/fightUI/fightKuang.ini");
         fightKuang2 = new SkinBorder();
         fightKuang2.loadSkin("/LM2/fightUI/fightKuang2.ini");
         panelBorder = new SkinBorder();
         panelBorder.loadSkin("/LM2/menu/neikuang2.ini");
         borderCopy = new SkinBorder(panelBorder);
         kuang4Border = new SkinBorder();
         kuang4Border.loadSkin("/LM2/menu/kuang4.ini");
         fanSprite = DrawHelper.createLocalizedText("/LM2/fightUI/fan1.sprite", "/LM2/fightUI/fan1.png");
         numImage = Utils.loadImage("/LM2/menu/num.png");
         for (int i = 0; i < fightImages.length; i++) {
            fightImages[i] = Utils.loadImage("/LM2/fightUI/" + i + ".png");
         }
         this.stage++;
      }
   }

   /**
    * Deletes the record and rewrites the fields in a fixed order, followed by the length and
    * entries of Config2.saveLabels. loadSettings reads the same order, so a field must be added in
    * both places. An IOException stops writing without notice.
    */
   public void saveSettings() {
      RecordStreamBase stream = new RecordStreamBase();
      RecordStreamBase.delete(Engine.noteRecordName);
      stream.open(Engine.noteRecordName, 6);

      try {
         stream.writeInt(BattleController.LEVEL_CAP);
         stream.writeInt(Engine.expMultiplier);
         stream.writeInt(Engine.moneyMultiplier);
         stream.writeBoolean(Flags.enabled);
         stream.writeInt(Engine.extraMultiplier);
         stream.writeBoolean(Engine.gateOpen);
         stream.writeInt(Engine.sendCount2);
         stream.writeBoolean(Engine.canArchive);
         int length = Config2.saveLabels.length;
         stream.writeInt(length);

         for (int i = 0; i < length; i++) {
            stream.writeInt(Config2.saveLabels[i]);
         }

         stream.close();
      } catch (IOException e) {
      }
   }

   /**
    * If the record cannot be opened, every setting keeps its current value. Stage 13 of startup
    * calls this.
    */
   public void loadSettings() {
      RecordStreamBase stream = new RecordStreamBase();
      if (stream.open(Engine.noteRecordName, 1)) {
         try {
            BattleController.LEVEL_CAP = stream.readInt();
            Engine.expMultiplier = stream.readInt();
            Engine.moneyMultiplier = stream.readInt();
            Flags.enabled = stream.readBoolean();
            Engine.extraMultiplier = stream.readInt();
            Engine.gateOpen = stream.readBoolean();
            Engine.sendCount2 = stream.readInt();
            Engine.canArchive = stream.readBoolean();
            int length = stream.readInt();
            Config2.saveLabels = new int[length];

            for (int i = 0; i < length; i++) {
               Config2.saveLabels[i] = stream.readInt();
            }

            stream.close();
         } catch (IOException e) {
         }
      }
   }

   // check whether party already contains role
   public boolean hasRole(int roleId) {
      // Answers false without checking the slots whenever GameMenuCanvas.checkKey1Match() is true.
      if (!GameMenuCanvas.checkKey1Match()) {
         for (int i = 0; i < this.roles.length; i++) {
            if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
               return true;
            }
         }
         return false;
      }
      return false;
   }

   /**
    * The role's record is written before the slot is released and cleared, so adding the role
    * again with level 0 restores it.
    */
   public void deleteRole(int roleId) {
      for (int i = 0; i < this.roles.length; i++) {
         if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
            saveRole(roleId);
            this.roles[i].release();
            this.roles[i] = null;
         }
      }
   }

   /**
    * The first null slot, or -1 when all three are filled.
    */
   public int findEmptySlot() {
      for (int i = 0; i < this.roles.length; i++) {
         if (this.roles[i] == null) {
            return i;
         }
      }
      return -1;
   }

   /**
    * The slot of the first role with this id, or -1.
    */
   public int findRoleSlot(int roleId) {
      for (int i = 0; i < this.roles.length; i++) {
         if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
            return i;
         }
      }
      return -1;
   }

   // add role into the first empty slot; 0 restores it from its record, a positive level
   // restores it and advances it, a negative level creates it fresh
   public void addRole(int roleId, int level) {
      // Nothing happens when checkKey0Match is true, the role is already present or the party is
      // full. With a positive level, loadRole fills the same first empty slot. If no record
      // exists, that slot is still null, and a fresh role is built and grown to the level. With
      // level 0 and no record, nothing is added.
      if (!GameMenuCanvas.checkKey0Match()) {
         if (!this.hasRole(roleId)) {
            int slot = this.findEmptySlot();
            if (slot != -1) {
               if (level == 0) {
                  this.loadRole(roleId);
               } else if (level > 0) {
                  this.loadRole(roleId);
                  if (this.roles[slot] != null) {
                     this.roles[slot].growToLevel(level);
                  } else {
                     this.roles[slot] = new BattleController();
                     this.roles[slot].loadStats(roleId);
                     this.roles[slot].growToLevel(level);
                     this.roles[slot].setRound(slot);
                  }
               } else {
                  this.roles[slot] = new BattleController();
                  this.roles[slot].loadStats(roleId);
                  this.roles[slot].growToLevel(Math.abs(level));
                  this.roles[slot].setRound(slot);
               }
            }
         }
      }
   }

   /**
    * Layout: 14 stat ints, one int per equipment slot, the inventory length and then each entry.
    * loadRole reads them in the same order. The key is the role prefix plus roleId % 100, so role
    * 66 uses "role366" under the default prefix.
    */
   public void saveRole(int roleId) {
      if (this.hasRole(roleId)) {
         RecordStreamBase stream = new RecordStreamBase();
         String key = Engine.rmsRecordName1.concat(String.valueOf(roleId % 100));
         RecordStreamBase.delete(key);
         stream.open(key, 6);

         try {
            int slot = this.findRoleSlot(roleId);
            stream.writeInt(this.roles[slot].getLevel());
            stream.writeInt(this.roles[slot].getMaxHp());
            stream.writeInt(this.roles[slot].getMaxMp());
            stream.writeInt(this.roles[slot].getHp());
            stream.writeInt(this.roles[slot].getMp());
            stream.writeInt(this.roles[slot].getAttack());
            stream.writeInt(this.roles[slot].getDefense());
            stream.writeInt(this.roles[slot].getMagicDefense());
            stream.writeInt(this.roles[slot].getCritRate());
            stream.writeInt(this.roles[slot].getEvasion());
            stream.writeInt(this.roles[slot].getSpeed());
            stream.writeInt(this.roles[slot].getExp());
            stream.writeInt(this.roles[slot].getAgility());
            stream.writeInt(this.roles[slot].getLives());

            for (int i = 0; i < this.roles[slot].getEquipSlots().length; i++) {
               stream.writeInt(this.roles[slot].getEquipSlots()[i]);
            }

            int bagLength = this.roles[slot].getInventory().toArray().length;
            stream.writeInt(bagLength);

            for (int i = 0; i < bagLength; i++) {
               stream.writeInt(this.roles[slot].getInventory().toArray()[i]);
            }

            stream.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * A record that cannot be opened prints a message and leaves the party unchanged. Otherwise the
    * role goes into the first empty slot, is initialised from its profile, and then every stat is
    * overwritten from the record.
    */
   public void loadRole(int roleId) {
      RecordStreamBase stream = new RecordStreamBase();
      if (!stream.open(Engine.rmsRecordName1.concat(String.valueOf(roleId % 100)), 1)) {
         System.out.println("\u8bfb\u53d6\u5931\u8d25");
      } else {
         try {
            int slot = this.findEmptySlot();
            this.roles[slot] = new BattleController();
            this.roles[slot].loadProfile(roleId);
            this.roles[slot].setRound(slot);
            this.roles[slot].setLevel(stream.readInt());
            this.roles[slot].setMaxHp(stream.readInt());
            this.roles[slot].setMaxMp(stream.readInt());
            this.roles[slot].setHp(stream.readInt());
            this.roles[slot].setMp(stream.readInt());
            this.roles[slot].setAttack(stream.readInt());
            this.roles[slot].setDefense(stream.readInt());
            this.roles[slot].setMagicDefense(stream.readInt());
            this.roles[slot].setCritRate(stream.readInt());
            this.roles[slot].setEvasion(stream.readInt());
            this.roles[slot].setSpeed(stream.readInt());
            this.roles[slot].setExp(stream.readInt());
            this.roles[slot].setAgility(stream.readInt());
            this.roles[slot].setLives(stream.readInt());

            for (int i = 0; i < this.roles[slot].getEquipSlots().length; i++) {
               this.roles[slot].setEquipSlot(i, stream.readInt());
            }

            int bagLength = stream.readInt();

            for (int i = 0; i < bagLength; i++) {
               this.roles[slot].getInventory().append(stream.readInt());
            }

            stream.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * Coming from battle mode 15, the map state saved when battle loading began is restored before
    * the game returns to map mode 2.
    */
   public void finishDialogue() {
      dialogBusy = false;
      if (screenMode == 15) {
         this.resources.restore();
      }
      setScreenMode(2);
   }

   /**
    * Compacts occupied slots in slot order, so [A, null, C] becomes [A, C].
    */
   public BattleController[] getActiveRoles() {
      Vector active = new Vector();

      for (int i = 0; i < this.roles.length; i++) {
         if (this.roles[i] != null) {
            active.addElement(this.roles[i]);
         }
      }

      BattleController[] result = new BattleController[active.size()];
      active.copyInto(result);
      return result;
   }


   /**
    * Does nothing until sceneManager exists. Otherwise it remembers the name for start() and
    * unpausing and passes -1 as the play argument.
    */
   public static void playBgMusic(String name) {
      if (sceneManager != null) {
         bgMusicName = name;
         sceneManager.playMusic(name, -1);
      }
   }

   /**
    * The static volume is updated too, so the per-frame sync in handleKeys keeps this value and
    * does not revert it.
    */
   public void setVolume(int newVolume) {
      if (sceneManager != null) {
         volume = newVolume;
         sceneManager.setVolume(newVolume);
      }
   }

   public String getBgMusic() {
      return bgMusicName;
   }

   public static Engine getEngine() {
      return engineInstance;
   }

   // set background properties
   public static void setBackgroundOn(boolean visible) {
      Engine.bgColor = Canvas.black;
      bgVisible = visible;
   }

   /**
    * Requires panelBorder, so it can only be used after loadFightUi has run.
    */
   public static void clearBorders() {
      Engine.choiceBorder.clearBuffers();
      Engine.menuBorder.clearBuffers();
      Engine.menuBorderAlt.clearBuffers();
      Engine.choiceBorder.clearBuffers();
      Engine.panelBorder.clearBuffers();
      Engine.menuBorderCopy.clearBuffers();
   }

   public static String getSmsAddress() {
      return SmsSender.address;
   }

   /**
    * Pausing shows a message and mutes the sound manager. Unpausing restores the stored volume and
    * replays the remembered track.
    */
   public static void setPaused(boolean flag) {
      Engine.paused = flag;
      if (Engine.paused) {
         Engine.messageBox2.show("\u6682\u505c", 0, 0);
         sceneManager.setVolume(0);
      } else {
         Engine.sceneManager.setVolume(Engine.volume);
         Engine.playBgMusic(Engine.bgMusicName);
      }
   }

   /**
    * Pending key state is cleared when the canvas becomes visible, unless checkKey0Match is true.
    */
   public void showNotify() {
      if (!GameMenuCanvas.checkKey0Match()) {
         clearKeys();
      }
   }

   public void hideNotify() {
      System.out.println("hideNotify    " + noteScreen.sendTask);
      if (noteScreen.sendTask == null && !paused) {
         Engine.setPaused(true);
      }
   }

   // clear the script stack and activate the given world
   public static void setWorld(GameWorld world) {
      ScriptRunner.stack.removeAllElements();
      // A null world only empties the script stack.
      if (world == null) {
         return;
      }
      ResourceLoader.activate(world);
   }

   /**
    * Empties the script stack and clears every world the loader holds.
    */
   public static void resetWorlds() {
      ScriptRunner.stack.removeAllElements();
      ResourceLoader.clearAll();
   }

   /**
    * Loads through the loader's alternate path without trimming, as map mode does for the note
    * menu script.
    */
   public static final GameWorld openWorldAlt(String path, MessageHandler handler) {
      return loader.loadWorldAlt(path, handler);
   }

}
