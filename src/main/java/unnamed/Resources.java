/*
 * Runs a tile-map field scene: a TileMap, the player's Npc, and lists of NPC walkers, boxes,
 * signs, script tiles and monsters, all advanced by update() according to the numeric state.
 * Scripts reach it through handle(), which reads a command's arguments from a GameWorld in a fixed
 * order and changes actors, camera or state; blocking commands pause the script with
 * setFinished(false) until a route or camera pan ends. Player steps go through
 * walkUp/Down/Left/Right, which test cells with canMoveTo, canStepOn and the occupancy checks;
 * handleTile then fires tile scripts once a step arrives. The TileMap calls back into render() for
 * drawing and addObject() for spawning monsters. saveGame and loadGame write and read one record
 * in the same field order through RecordStreamBase.
 */
package unnamed;

import java.util.Vector;

/**
 * The constructor registers this object as the TileMap's event listener and draw callback, and
 * render() passes it to Utils.quickSort as the Evaluator for ordering actors by base line.
 */
public class Resources implements EventListener, Evaluator, MessageHandler, Renderer
{
  /**
   * Static, so it outlasts map changes; while true, updateEnemies and paintEnemies skip every
   * monster. The hideEnemy and showEnemy commands toggle it, and saveGame stores it.
   */
  public static boolean enemyHidden;
  /**
   * Chooses the update() branch: 1 and 3 keep the camera on the player, 2 pans to a fixed target,
   * 4 follows cameraTarget, and 5 only animates tiles. Walking input is ignored while it is 1, and
   * handleTile continues a held walk only in 3.
   */
  public int state;
  public static boolean debugFlag = false;
  private TileMap map;
  private String mapName;
  private String displayMapName;
  /**
   * State that panCamera restores once a cancelable setFocusToSite pan reaches its target.
   */
  private int previousState;
  private Npc focusPlayer;
  private static Resources instance;
  /**
   * Actor that updateCamera follows in state 4; the pan target is recomputed from its pixel
   * position on every call.
   */
  private Walker cameraTarget;
  /**
   * 1 means the player stands and reads input, and 2 means a step is in progress;
   * updateFocusPlayer switches on this value.
   */
  private int status;
  private GameWorld focusNpc;
  /**
   * Script paused by a cancelable camera command; updateCamera or panCamera marks it finished and
   * clears this field once both axes reach the target.
   */
  private GameWorld pendingScriptObject;
  /**
   * Screen-space box in pixels that clampCamera keeps the player inside; setViewBounds fills all
   * four fields.
   */
  private int cameraMinX;
  private int cameraMaxX;
  private int cameraMinY;
  private int cameraMaxY;
  /**
   * Holds Walker objects only, because findNpc and the save code cast every element to Walker.
   */
  private Vector npcs;
  private Vector boxes;
  /**
   * Placed in the draw list between the NPCs and the boxes by both rebuild methods.
   */
  private Vector npcBoxes;
  /**
   * Sign sprites; those with id 100 are drawn by paintTopSprites and all others by paintSprites.
   */
  private Vector signs;
  /**
   * TaskInfo entries whose scripts run when the player arrives on their tile.
   */
  private Vector scriptTiles;
  private Vector enemies;
  /**
   * Draw list built by rebuildActorList (player at index 0) or rebuildActors (player left out
   * while flying); render sorts it in place.
   */
  private Sprite[] sprites;
  /**
   * Largest number of pixels updateCamera and panCamera scroll per call on each axis.
   */
  private int cameraSpeedX;
  private int cameraSpeedY;
  /**
   * View position in pixels that the camera pans toward; setCameraTarget caps it so the view stays
   * inside the map's right and bottom edges.
   */
  private int targetCameraX;
  private int targetCameraY;
  /**
   * Script-controlled switch; when false, tryFlyOrWalk ignores all player input.
   */
  private boolean controlAble;
  private boolean focusBusy;
  /**
   * Static per-map permission that tryFlyOrWalk checks before taking off; the setMapCanFly command
   * sets it.
   */
  public static boolean canFly = true;
  /**
   * Parallel arrays of named points: entry i of tileX, tileY and scriptNames belong together.
   * Callers must add to both the route arrays and scriptNames, because update() reads scriptNames
   * at the index that isTriggerAt found in tileX.
   */
  int[] tileX;
  int[] tileY;
  String[] scriptNames;
  /**
   * Lets update() show a point's name only once per arrival; tryFlyOrWalk sets it true again each
   * time a direction key starts a walk.
   */
  boolean firstTrigger;
  /**
   * Index of the last point matched by isTriggerAt, used by update() to choose the name to show.
   */
  int triggerIndex;
  /**
   * Pixel width of the current toast text measured in Engine.smallFont.
   */
  public int nameWidth;
  int spareCount;
  /**
   * Id of the NPC the player last touched; stopWander, reStartWander and getNpcId act on it
   * instead of reading an id from the script.
   */
  int lastNpcId;
  /**
   * Id of the box the player last touched, returned by getBoxId.
   */
  int lastBoxId;
  /**
   * Set by save() and cleared by restore(), release() and loadGame; addObject does not spawn
   * monsters while it is true.
   */
  boolean loading;
  /**
   * Directions that save() records for each index of sprites and restore() puts back, so sprites
   * must be the same array between those two calls.
   */
  int[] spriteStates;

  public Npc getFocusPlayer()
  {
    return this.focusPlayer;
  }

  public boolean isFocusBusy() {
    return this.focusBusy;
  }

  /**
   * Reports false while GameMenuCanvas.checkKey1Match() holds, whatever controlAble says.
   */
  public boolean isControlAble()
  {
    if (GameMenuCanvas.checkKey1Match())
    {
      return false;
    }

    return this.controlAble;
  }

  public TileMap getMap()
  {
    return this.map;
  }

  public static Resources getInstance() {
    return instance;
  }

  /**
   * Stores itself in the static instance, so getInstance returns the most recently built object.
   * The map's callbacks are wired before init() runs.
   */
  public Resources() {
    this.state = 0;
    this.cameraSpeedX = 4;
    this.cameraSpeedY = 4;
    this.controlAble = true;
    this.tileX = new int[0];
    this.tileY = new int[0];
    this.scriptNames = new String[0];

    this.firstTrigger = true;
    this.triggerIndex = 0;

    this.nameWidth = 0;

    this.spareCount = 0;
    instance = this;
    this.npcs = new Vector();
    this.boxes = new Vector();

    this.npcBoxes = new Vector();
    this.signs = new Vector();
    this.scriptTiles = new Vector();
    this.enemies = new Vector();

    this.map = new TileMap();
    this.map.setEventListener(this);
    this.map.setDrawCallback(this);

    init();
  }

  /**
   * Caps only the upper end of each axis, at map size in pixels minus screen size; callers floor
   * the values at 0 with Math.max. With 16-pixel tiles, a 40-tile-wide map and a 240-pixel screen,
   * maxX is 640 - 240 = 400, so x = 450 becomes 400.
   */
  public void setCameraTarget(int x, int y)
  {
    int maxX = this.map.getWidthInTiles() * Sprite.tileWidth - GameCanvas.getScreenWidth();
    int maxY = this.map.getHeightInTiles() * Sprite.tileHeight - GameCanvas.getScreenHeight();
    x = Math.min(maxX, x);
    y = Math.min(maxY, y);
    this.targetCameraX = x;
    this.targetCameraY = y;
  }

  public void setCameraSpeed(int speedX, int speedY)
  {
    this.cameraSpeedX = speedX;
    this.cameraSpeedY = speedY;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  /**
   * Takes the vertical bounds first and then the horizontal ones, which is the reverse of the
   * field order.
   */
  public void setViewBounds(int minY, int maxY, int minX, int maxX)
  {
    this.cameraMinY = minY;
    this.cameraMaxY = maxY;
    this.cameraMinX = minX;
    this.cameraMaxX = maxX;
  }

  /**
   * Loads the map from the archive at once, and restore() calls this with the stored name to
   * reload the same map.
   */
  public void setMapName(String mapname) {
    this.mapName = mapname;
    this.map.loadMapFromArchive(mapname, ResourceArchive.resourcePath);
  }

  public String getMapName() {
    return this.mapName;
  }

  public void setMapBounds(int x, int y, int width, int height) {
    this.map.setView(x, y, width, height);
  }

  /**
   * Does nothing while GameMenuCanvas.checkKey1Match() holds, so the previous player stays
   * focused.
   */
  public void setFocusPlayer(Npc player) {
    if (GameMenuCanvas.checkKey1Match())
    {
      return;
    }
    this.focusPlayer = player;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * Advances the scene by one tick. The point-name toast is checked first, and then the state
   * picks which groups move and how the camera behaves.
   */
  public void update()
  {
    System.out.println(this.state);

    // Show the name of a script point the player is standing on
    if (isTriggerAt(0, 0) && this.firstTrigger)
    {
      // firstTrigger then blocks the same point from resetting the toast on later ticks until
      // tryFlyOrWalk starts another step.
      Engine.toastVisible = true;
      Engine.toastText = this.scriptNames[this.triggerIndex];
      this.nameWidth = Engine.smallFont.stringWidth(this.scriptNames[this.triggerIndex]);
      this.firstTrigger = false;
    }

    switch (this.state)
    {
    // Script-driven state: actors still animate and the camera keeps the player in view, but
    // updateFocusPlayer reads no new input, and monsters do not move.
    case 1:
    {
      this.map.updateTilesets();
      int size = this.boxes.size();
      for (int i = 0; i < size; ++i)
      {
        ((Actor)this.boxes.elementAt(i)).update();
      }
      updateNpcs();
      clampCamera();
      updateFocusPlayer();
      updateSigns();
      break;
    }
    // Pans toward the fixed target. clampCamera is skipped so the view can leave the player, and
    // signs are not animated.
    case 2:
    {
      this.map.updateTilesets();
      panCamera();
      int size = this.boxes.size();
      for (int i = 0; i < size; ++i)
      {
        ((Actor)this.boxes.elementAt(i)).update();
      }
      updateNpcs();
      updateFocusPlayer();
      break;
    }
    // This is the only branch that updates enemies, so encounters start only during free walking;
    // NPCs are updated before boxes here.
    case 3:
    {
      this.map.updateTilesets();
      updateNpcs();
      int size = this.boxes.size();
      for (int i = 0; i < size; ++i)
      {
        ((Actor)this.boxes.elementAt(i)).update();
      }
      clampCamera();
      updateFocusPlayer();
      updateSigns();
      updateEnemies();
      break;
    }
    // updateCamera runs before the actors move this tick, so the view follows where cameraTarget
    // was at the start of the tick.
    case 4:
    {
      updateCamera();
      this.map.updateTilesets();
      int size = this.boxes.size();
      for (int i = 0; i < size; ++i)
      {
        ((Actor)this.boxes.elementAt(i)).update();
      }
      updateNpcs();
      updateFocusPlayer();
      break;
    }
    // Entered by setMapView: the view stays fixed and only tiles animate. Actors and the player do
    // not update until something sets another state.
    case 5:
      this.map.updateTilesets();
      break;
    default:
      break;
    }
  }

  /**
   * Steps each monster and stops at the first visible one that shares the player's tile while the
   * player is not flying and the state is not already 1.
   */
  public void updateEnemies()
  {
    if (enemyHidden)
    {
      return;
    }
    for (int i = 0; i < this.enemies.size(); ++i)
    {
      MonsterAi monster = (MonsterAi)this.enemies.elementAt(i);
      monster.update();

      // An enemy reaching the player's tile starts its encounter
      if ((this.focusPlayer != null) && (monster.isVisible()) && (!Flags.getActive()) && (monster.tileX == this.focusPlayer.getTileX()) && (monster.tileY == this.focusPlayer.getTileY()) && (this.state != 1))
      {
        // State 1 stops free walking before the monster's encounter script is reloaded.
        this.state = 1;
        monster.resetIdle();
        monster.reloadScript();
        int x = this.focusPlayer.getTileX();
        int y = this.focusPlayer.getTileY();
        // Puts the player on the pixel anchor of its tile, which cancels any half-finished step;
        // tile (3,5) gives (16*3+8, 16*5+16) = (56,96).
        this.focusPlayer.setTile(x, y);
        this.focusPlayer.setPosition(16 * x + 8, 16 * y + 16);
        this.status = 1;
        this.focusPlayer.standStill();
        // Hidden so that it neither draws nor matches the encounter test again until something
        // makes it visible.
        monster.setVisible(false);
        return;
      }
    }
  }

  public void updateSigns()
  {
    int count = this.signs.size();
    for (int i = 0; i < count; ++i)
    {
      ((Sprite)this.signs.elementAt(i)).update();
    }
  }

  /**
   * The size is read once, so a walker added during these updates waits until the next tick.
   */
  public void updateNpcs()
  {
    int count = this.npcs.size();
    for (int i = 0; i < count; ++i)
    {
      ((Actor)this.npcs.elementAt(i)).update();
    }
  }

  /**
   * Runs one script command chosen by its name. Each branch reads its arguments in a fixed order,
   * so changing the order of the read calls changes which value lands in which variable. Getter
   * commands push their result back with writeInt.
   */
  public void handle(GameWorld script, String cmd)
  {
    Debug.log(cmd);

    if (cmd.equals("addArrow"))
    {
      int frame = script.readInt();
      int tileY = script.readInt();
      int tileX = script.readInt();
      String name = script.readString();
      String path = script.readString();
      String[] paths = new String[2];
      paths[0] = name;
      paths[1] = path;
      byte[][] loaded = new byte[2][];

      // If loadAll returns null, loaded keeps its two null entries and loadAnimation receives null
      // for both data arrays.
      byte[][] newLoaded = ResourceArchive.loadAll(paths);
      if (newLoaded != null)
      {
        loaded = newLoaded;
      }

      Sprite signSprite = new Sprite();
      signSprite.setPaths(path, name);
      signSprite.loadAnimation(paths[1], paths[0], loaded[1], loaded[0]);
      // Centres the sprite in its tile; with 16-pixel tiles, tile (2,3) gives (2*16+8, 3*16+8) =
      // (40,56).
      signSprite.setPosition(tileX * Sprite.tileWidth + Sprite.tileWidth / 2, tileY * Sprite.tileHeight + Sprite.tileHeight / 2);
      signSprite.setDirection(frame);
      signSprite.setVisible(true);
      addSign(signSprite);
    }
    else if (cmd.equals("addMapSign"))
    {
      int frame = script.readInt();
      int tileY = script.readInt();
      int tileX = script.readInt();
      String name = script.readString();
      String path = script.readString();
      String[] paths = new String[2];
      paths[0] = name;
      paths[1] = path;
      byte[][] loaded = new byte[2][];

      byte[][] newLoaded = ResourceArchive.loadAll(paths);
      if (newLoaded != null)
      {
        loaded = newLoaded;
      }

      Sprite overlaySprite = new Sprite();
      overlaySprite.setPaths(path, name);
      overlaySprite.loadAnimation(paths[1], paths[0], loaded[1], loaded[0]);
      overlaySprite.setPosition(tileX * Sprite.tileWidth + Sprite.tileWidth / 2, tileY * Sprite.tileHeight + Sprite.tileHeight / 2);
      overlaySprite.setDirection(frame);
      overlaySprite.setVisible(true);
      // Id 100 marks a top overlay: paintSprites skips it, and paintTopSprites draws only such
      // sprites.
      overlaySprite.setId(100);
      addSign(overlaySprite);
    }
    else if (cmd.equals("setFocusPlayerFly"))
    {
      // Taking off needs Flags.getEnabled(). rebuildActors removes the player from the sorted
      // list, and render then draws the player in its flying branch at speed 8000 instead of 4000.
      boolean flying = script.readBoolean();

      if (flying)
      {
        if (Flags.getEnabled())
        {
          rebuildActors();
          this.focusPlayer.loadAnimation("/LM2/syspic/fly.sprite", "/LM2/syspic/fly.png", null, null);
          Flags.setActive(true);

          this.focusPlayer.setMoveSpeed(8000, 8000);
        }

      }
      else
      {
        this.focusPlayer.getTileX();
        this.focusPlayer.getTileY();

        // Puts the player back at index 0 of the draw list before switching to the walking
        // animation.
        rebuildActorList();

        this.focusPlayer.loadAnimation("/LM2/syspic/zhujue1.sprite", "/LM2/syspic/zhujue1.png", null, null);
        Flags.setActive(false);

        this.focusPlayer.setMoveSpeed(4000, 4000);
      }

    }
    else if (cmd.equals("setControlAble"))
    {
      this.controlAble = script.readBoolean();
    }
    else if (cmd.equals("setFocusPlayerLook"))
    {
      int face = script.readInt();
      int frame = script.readInt();
      setFocusPlayerFace(face, frame);
    }
    else if (cmd.equals("closeFocusPlayerLook"))
    {
      this.focusPlayer.clearOverlay();
    }
    else if (cmd.equals("setFocusPlayerSpeed"))
    {
      // Reads Y before X, like the other speed and site commands.
      int speedY = script.readInt();
      int speedX = script.readInt();
      this.focusPlayer.setMoveSpeed(speedX, speedY);
    }

    // Starts a second chain of tests. Command names are distinct, so at most one branch from
    // either chain runs for a given cmd.
    if (cmd.equals("showFocusPlayer"))
    {
      this.focusPlayer.setVisible(true);
    }
    else if (cmd.equals("hideFocusPlayer"))
    {
      this.focusPlayer.setVisible(false);
    }
    else if (cmd.equals("setFocusPlayerRoute"))
    {
      // The route, the delay and whether the route needs a command are all set on the player, even
      // when the call is not cancelable.
      int delay = script.readInt();
      boolean cancelable = script.readBoolean();
      String route = script.readString();
      this.focusPlayer.setNeedsCommand(cancelable);
      this.focusPlayer.setRoute(route);
      this.focusPlayer.setWaitTicks(delay);

      // A cancelable route registers the script as the player's waiting script and marks it
      // unfinished, so it stays paused while the route runs.
      if (cancelable)
      {
        this.focusPlayer.setWaitingScript(script);
        script.setFinished(false);
      }
    }
    else if (cmd.equals("setFocusPlayerAction"))
    {
      int direction = script.readInt();
      this.focusPlayer.setDirection(direction);
    }
    else if (cmd.equals("getFocusPlayerAction"))
    {
      script.writeInt(this.focusPlayer.getDirection());
    }
    else if (cmd.equals("getFocusPlayerSiteX"))
    {
      script.writeInt(this.focusPlayer.getTileX());
    }
    else if (cmd.equals("getFocusPlayerSiteY"))
    {
      script.writeInt(this.focusPlayer.getTileY());
    }
    else if (cmd.equals("setFocusPlayerSite"))
    {
      // Snaps the player to tile (x, y) using the same anchor as the other site commands and makes
      // the player visible.
      int tileY = script.readInt();
      int tileX = script.readInt();
      this.focusPlayer.setTile(tileX, tileY);
      this.focusPlayer.setPosition(16 * tileX + 8, 16 * tileY + 16);
      this.focusPlayer.setVisible(true);

      this.focusPlayer.setTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
      this.focusPlayer.setPosition(this.focusPlayer.getX(), this.focusPlayer.getY());
      this.focusPlayer.holdPosition();
    }
    else if (cmd.equals("setNpcRoute"))
    {
      int delay = script.readInt();
      boolean cancelable = script.readBoolean();
      String route = script.readString();
      int npcId = script.readInt();

      // Chooses between a route that lets the script continue and one that pauses the script until
      // the NPC finishes.
      if (!cancelable)
      {
        setNpcRoute(npcId, route, delay);
      }
      else
      {
        setNpcRouteFromMessage(npcId, route, script, delay);
      }
    }
    else if (cmd.equals("setNpcMoveSpeed"))
    {
      int speedY = script.readInt();
      int speedX = script.readInt();
      int npcId = script.readInt();
      Walker npc = findNpc(npcId);
      if (npc != null)
      {
        npc.setMoveSpeed(speedX, speedY);
      }
    }
    else if (cmd.equals("setNpcAction"))
    {
      int direction = script.readInt();
      int npcId = script.readInt();
      setNpcAction(npcId, direction);
    }
    else if (cmd.equals("setNpcLook"))
    {
      int face = script.readInt();
      int frame = script.readInt();
      int npcId = script.readInt();
      setNpcFace(npcId, face, frame);
    }
    else if (cmd.equals("closeNpcLook"))
    {
      int npcId = script.readInt();
      Walker npc = findNpc(npcId);
      if (npc != null)
      {
        npc.clearOverlay();
      }
    }
    else if (cmd.equals("setNpcAlive"))
    {
      boolean visible = script.readBoolean();
      int npcId = script.readInt();
      Walker npc = findNpc(npcId);
      if (npc != null)
      {
        npc.setVisible(visible);
      }
    }
    else if (cmd.equals("setNpcSite"))
    {
      int tileY = script.readInt();
      int tileX = script.readInt();
      int npcId = script.readInt();
      // Unknown ids are ignored; a known NPC is moved to its tile's anchor at once, with no
      // walking.
      Actor npc = findNpc(npcId);
      if (npc != null)
      {
        npc.setTile(tileX, tileY);
        npc.setPosition(16 * tileX + 8, 16 * tileY + 16);
      }
    }
    else if (cmd.equals("setFocusToSite"))
    {
      boolean cancelable = script.readBoolean();
      // Converts tiles to pixels, then subtracts half a screen so the tile lands near the centre,
      // floored at 0. With 16-pixel tiles, tile (20,10) and a 240x320 screen give x = 320 - 120 =
      // 200 and y = max(160 - 160, 0) = 0.
      int y = script.readInt() * Sprite.tileHeight;
      int x = script.readInt() * Sprite.tileWidth;

      setCameraTarget(Math.max(x - GameCanvas.getScreenWidth() / 2, 0), Math.max(y - GameCanvas.getScreenHeight() / 2, 0));

      // Only a cancelable call pauses the script and switches to state 2; otherwise the target is
      // stored, but panCamera moves toward it only while the state is already 2.
      if (cancelable)
      {
        this.pendingScriptObject = script;
        this.previousState = this.state;
        script.setFinished(false);
        this.state = 2;
      }
    }
    else if (cmd.equals("setFocusToNpc"))
    {
      boolean cancelable = script.readBoolean();
      int npcId = script.readInt();
      Walker npc = findNpc(npcId);
      // State 4 is entered whether or not the call is cancelable; an unknown id changes nothing.
      if (npc != null)
      {
        if (cancelable)
        {
          this.pendingScriptObject = script;
          this.previousState = this.state;
          script.setFinished(false);
        }
        this.cameraTarget = npc;
        this.state = 4;
      }
    }
    else if (cmd.equals("setFocusToPlayer"))
    {
      boolean cancelable = script.readBoolean();
      if (this.focusPlayer != null)
      {
        if (cancelable)
        {
          this.pendingScriptObject = script;
          this.previousState = this.state;
          script.setFinished(false);
        }
        this.cameraTarget = this.focusPlayer;
        this.state = 4;
      }
    }
    else if (cmd.equals("setCameraMoveSpeed"))
    {
      // Reads Y before X and sets the same fields as setCameraSpeed.
      int speedY = script.readInt();
      int speedX = script.readInt();
      this.cameraSpeedX = speedX;
      this.cameraSpeedY = speedY;
    }
    else if (cmd.equals("setState"))
    {
      int state = script.readInt();
      setState(state);
    }
    else if (cmd.equals("addNpc"))
    {
      // The NPC's pixel anchor is its tile times the tile size plus (8, 16), the same offsets used
      // for the player.
      int direction = script.readInt();
      int tileY = script.readInt();
      int tileX = script.readInt();
      String scriptName = script.readString();
      String path = script.readString();
      String spritePath = script.readString();
      int npcId = script.readInt();

      Walker npc = new Walker();
      npc.setId(npcId);
      npc.loadSprite(spritePath, path);
      npc.setDirection(direction);
      npc.name = scriptName;
      npc.setPosition(tileX * Walker.tileWidth + 8, tileY * Walker.tileHeight + 16);
      npc.setTile(tileX, tileY);
      npc.setVisible(true);
      addNpc(npc);
    }
    else if (cmd.equals("addBox"))
    {
      int tileY = script.readInt();
      int tileX = script.readInt();
      String scriptName = script.readString();
      String path = script.readString();
      String spritePath = script.readString();
      int boxId = script.readInt();
      // Config2.boxLabel decides the box's fate: a label of 2 creates nothing, and any other value
      // becomes the new box's direction.
      int type = Config2.boxLabel(boxId);

      if (type != 2)
      {
        Actor box = new Actor();
        box.setId(boxId);
        box.loadSprite(spritePath, path);
        box.setDirection(type);
        box.name = scriptName;
        box.setPosition(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
        box.setTile(tileX, tileY);
        box.setVisible(true);
        addBox(box);
      }
    }
    else if (cmd.equals("getBoxId"))
    {
      script.writeInt(this.lastBoxId);
    }
    else if (cmd.equals("setBoxAction"))
    {
      int direction = script.readInt();
      int boxId = script.readInt();

      // box is set back to null after each miss, so a failed search ends with null rather than the
      // last box checked.
      Actor box = null;
      int size = this.boxes.size();
      for (int i = 0; i < size; ++i)
      {
        box = (Actor)this.boxes.elementAt(i);
        if (box.getId() == boxId)
        {
          break;
        }
        box = null;
      }

      if (box != null)
      {
        box.setDirection(direction);
      }
    }
    else if (cmd.equals("setBoxAlive"))
    {
      boolean visible = script.readBoolean();
      int boxId = script.readInt();

      Actor box = null;
      int size = this.boxes.size();
      for (int i = 0; i < size; ++i)
      {
        box = (Actor)this.boxes.elementAt(i);
        if (box.getId() == boxId)
        {
          break;
        }
        box = null;
      }

      if (box != null)
      {
        box.setVisible(visible);
      }
    }
    else if (cmd.equals("resetNpc"))
    {
      rebuildActorList();
    }
    else if (cmd.equals("addScriptTile"))
    {
      int tileY = script.readInt();
      int tileX = script.readInt();
      String scriptName = script.readString();

      TaskInfo scriptHandler = new TaskInfo();
      scriptHandler.setName(scriptName);
      scriptHandler.setTile(tileX, tileY);
      addScriptTile(scriptHandler);
    }
    else if (cmd.equals("deleteScriptTile"))
    {
      // Removes every script tile with the given name.
      removeScriptTile(script.readString());
    }
    else if (cmd.equals("hideEnemy"))
    {
      enemyHidden = true;
    }
    else if (cmd.equals("showEnemy"))
    {
      enemyHidden = false;
    }
    else if (cmd.equals("deleteNpc"))
    {
      // Removes the NPC, then rebuilds the draw list in the form that matches the current flight
      // mode so the removed walker is no longer drawn.
      int npcId = script.readInt();
      Actor npc = findNpc(npcId);
      if (npc != null)
      {
        npc.setVisible(false);
        this.npcs.removeElement(npc);
      }
      if (Flags.getActive())
      {
        rebuildActors();
      }
      else
      {
        rebuildActorList();
      }
    }
    else if (cmd.equals("deleteEnemy"))
    {
      // Removes all monsters at once and reads no arguments.
      this.enemies.removeAllElements();
      if (Flags.getActive())
      {
        rebuildActors();
      }
      else
      {
        rebuildActorList();
      }
    }
    else if (cmd.equals("setNpcWander"))
    {
    }
    else if (cmd.equals("showMapName"))
    {
      // Only stores the name; nothing in this class reads displayMapName.
      String mapName = script.readString();
      this.displayMapName = mapName;
    }
    else if (cmd.equals("setMapCanFly"))
    {
      canFly = script.readBoolean();
    }
    else if (cmd.equals("setMapView"))
    {
      // Centres the view on the tile and caps only viewY against the map height. With 16-pixel
      // tiles, tile (10,14) and a 240x320 screen give viewX = 168 - 120 = 48 and viewY = 232 - 160
      // = 72.
      int tileY = script.readInt();
      int tileX = script.readInt();

      int viewX = tileX * TileMap.tileWidth + TileMap.tileWidth / 2 - GameCanvas.getScreenWidth() / 2;

      int viewY = tileY * TileMap.tileHeight + TileMap.tileHeight / 2 - GameCanvas.getScreenHeight() / 2;

      viewY = Math.min(viewY, this.map.getHeightInTiles() * TileMap.tileHeight - GameCanvas.getScreenHeight());
      this.map.setViewPosition(viewX, viewY);
      TileMap.refreshView(this.map);
      System.out.println(this.state);
      // State 5 stops actor and player updates while the fixed view is shown.
      this.state = 5;
      System.out.println(this.state);
    }
    else if (cmd.equals("setCameraSpeed"))
    {
      this.cameraSpeedY = script.readInt();
      this.cameraSpeedX = script.readInt();
    }
    else if (cmd.equals("stopWander"))
    {
      // Acts on the NPC the player last touched, not on an id read from the script.
      Walker npc = findNpc(this.lastNpcId);
      if (npc != null)
      {
        npc.stopWander();
      }
      else
      {
        System.out.println("NPC：" + this.lastNpcId + "不存在");
      }

    }
    else if (cmd.equals("reStartWander"))
    {
      Walker npc = findNpc(this.lastNpcId);
      if (npc != null)
      {
        npc.startWander();
      }
      else
      {
        System.out.println("NPC：" + this.lastNpcId + "不存在");
      }
    }
    else if (cmd.equals("getNpcId"))
    {
      script.writeInt(this.lastNpcId);
    }
  }

  /**
   * Builds a new face animation from the npcface resources on each call: frame is the starting
   * point given to seek and face goes to setRepeat. An unknown id loads nothing.
   */
  public void setNpcFace(int npcId, int face, int frame)
  {
    Walker npc = findNpc(npcId);
    if (npc != null)
    {
      String name = "/LM2/syspic/npcface.png";
      String path = "/LM2/syspic/npcface.sprite";
      String[] paths = new String[2];
      paths[0] = name;
      paths[1] = path;
      byte[][] lastLoaded = new byte[2][];

      byte[][] newLoaded = ResourceArchive.loadAll(paths);
      if (newLoaded != null)
      {
        lastLoaded = newLoaded;
      }

      AnimationPlayer animation = new AnimationPlayer();
      animation.startRange(path, name, lastLoaded[1], lastLoaded[0], 0, 0);
      animation.seek(frame);
      animation.setRepeat(face);

      npc.setOverlay(animation);
      npc.setOffset(0, 0);
    }
  }

  /**
   * Same face overlay as setNpcFace, applied to the player without any lookup.
   */
  public void setFocusPlayerFace(int face, int frame)
  {
    String name = "/LM2/syspic/npcface.png";
    String path = "/LM2/syspic/npcface.sprite";
    String[] paths = new String[2];
    paths[0] = name;
    paths[1] = path;
    byte[][] lastLoaded = new byte[2][];

    byte[][] newLoaded = ResourceArchive.loadAll(paths);
    if (newLoaded != null)
    {
      lastLoaded = newLoaded;
    }

    AnimationPlayer animation = new AnimationPlayer();
    animation.startRange(path, name, lastLoaded[1], lastLoaded[0], 0, 0);
    animation.seek(frame);
    animation.setRepeat(face);

    this.focusPlayer.setOverlay(animation);
    this.focusPlayer.setOffset(0, 0);
  }

  public void setNpcAction(int npcId, int direction)
  {
    Actor npc = findNpc(npcId);
    if (npc != null)
    {
      npc.setDirection(direction);
    }
  }

  /**
   * Non-blocking route: needsCommand is cleared and no waiting script is set, so the calling
   * script keeps running. It does nothing while checkKey0Match holds.
   */
  public void setNpcRoute(int npcId, String route, int delay)
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }
    Walker npc = findNpc(npcId);
    if (npc != null)
    {
      npc.setRoute(route);
      npc.setWaitTicks(delay);
      npc.setNeedsCommand(false);
    }
  }

  /**
   * Blocking route: the NPC keeps the script as its waiting script and the script is marked
   * unfinished, so it pauses. It does nothing when the id is unknown.
   */
  public void setNpcRouteFromMessage(int npcId, String route, GameWorld script, int delay)
  {
    Walker npc = findNpc(npcId);
    if (npc != null)
    {
      npc.setRoute(route);
      npc.setWaitTicks(delay);
      npc.setNeedsCommand(true);
      npc.setWaitingScript(script);
      script.setFinished(false);
    }
  }

  /**
   * Linear search that returns the first walker with the id, or null when there is none.
   */
  public Walker findNpc(int npcId)
  {
    int size = this.npcs.size();
    for (int i = 0; i < size; ++i)
    {
      Walker npc = (Walker)this.npcs.elementAt(i);
      if (npc.getId() == npcId)
      {
        return npc;
      }
    }
    return null;
  }

  public void addScriptTile(TaskInfo tile)
  {
    this.scriptTiles.addElement(tile);
  }

  /**
   * Checks every script tile against the cell; the loop does not stop at the first match, so
   * several tiles on one cell all jump to main.
   */
  public void triggerScriptTile(int x, int y)
  {
    for (int i = 0; i < this.scriptTiles.size(); ++i)
    {
      TaskInfo tile = (TaskInfo)this.scriptTiles.elementAt(i);
      if ((tile.getTileX() == x) && (tile.getTileY() == y))
      {
        this.status = 1;
        this.state = 1;

        this.focusPlayer.standStill();

        if (tile.handler == null)
        {
          // The handler is opened on the first visit and reused on later ones.
          tile.handler = Engine.openWorld(tile.getName(), tile);
        }
        tile.handler.goTo("main");
      }
    }
  }

  /**
   * Does nothing while GameMenuCanvas.checkKey0Match() holds.
   */
  public void removeScriptTile(String name)
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }
    // Walks backwards so that removeElementAt does not shift entries that are still to be checked.
    int i = this.scriptTiles.size() - 1;
    while (i >= 0)
    {
      TaskInfo tile = (TaskInfo)this.scriptTiles.elementAt(i);
      if (tile.getName().equals(name))
      {
        this.scriptTiles.removeElementAt(i);
      }

      --i;
    }
  }

  public void addMonster(MonsterAi monster) {
    this.enemies.addElement(monster);
  }

  /**
   * parts[0] is the name, and parts[1] and parts[2] are appended to /npcpic as the sprite and
   * image paths. The spawn tile also becomes the monster's home tile.
   */
  public void spawnMonster(String[] parts, int tileX, int tileY)
  {
    MonsterAi monster = new MonsterAi(this);
    monster.homeX = tileX;
    monster.homeY = tileY;
    monster.tileX = tileX;
    monster.tileY = tileY;
    monster.setPosition(tileX * MonsterAi.tileWidth + 8, tileY * MonsterAi.tileHeight + 16);
    monster.pixelX = monster.getX();
    monster.pixelY = monster.getY();
    monster.name = parts[0];
    String dir = "/npcpic";
    monster.loadSprite(dir + parts[1], dir + parts[2]);
    monster.setVisible(true);
    monster.initAi();
    addMonster(monster);
  }

  public void addSign(Sprite sprite) {
    this.signs.addElement(sprite);
  }

  public void addNpc(Walker walker) {
    this.npcs.addElement(walker);
  }

  public void addBox(Actor actor) {
    this.boxes.addElement(actor);
  }

  /**
   * Each call copies both arrays into new ones that are one element longer.
   */
  public void addRoutePoint(int tx, int ty)
  {
    int len = this.tileX.length;
    int[] newArr = new int[len + 1];
    System.arraycopy(this.tileX, 0, newArr, 0, len);
    newArr[len] = tx;
    this.tileX = newArr;

    len = this.tileY.length;
    newArr = new int[len + 1];
    System.arraycopy(this.tileY, 0, newArr, 0, len);
    newArr[len] = ty;
    this.tileY = newArr;
  }

  /**
   * Grows scriptNames the same way as addRoutePoint; the call does nothing while checkKey0Match
   * holds.
   */
  public void addScriptName(String name)
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }
    int len = this.scriptNames.length;
    String[] newArr = new String[len + 1];
    System.arraycopy(this.scriptNames, 0, newArr, 0, len);
    newArr[len] = name;
    this.scriptNames = newArr;
  }

  /**
   * Stores the first matching index in triggerIndex as a side effect, and update() uses it to
   * choose the name. focusPlayer is read only when at least one point exists.
   */
  public boolean isTriggerAt(int dx, int dy)
  {
    for (int i = 0; i < this.tileX.length; ++i)
    {
      if ((this.focusPlayer.getTileX() + dx == this.tileX[i]) && (this.focusPlayer.getTileY() + dy == this.tileY[i]))
      {
        this.triggerIndex = i;
        return true;
      }
    }

    return false;
  }

  /**
   * Empties the named points and sets triggerIndex back to 0.
   */
  public void clearRoutes() {
    this.tileX = null;
    this.tileY = null;
    this.tileX = new int[0];
    this.tileY = new int[0];
    this.scriptNames = null;
    this.scriptNames = new String[0];
    this.triggerIndex = 0;
  }

  /**
   * Layout: player at index 0, then npcs, npcBoxes and boxes. With 3 NPCs, no npcBoxes and 2 boxes
   * the array has 6 slots, the NPCs at 1 to 3 and the boxes at 4 and 5.
   */
  public void rebuildActorList()
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }
    int playerCount = 1;
    int npcCount = this.npcs.size();
    int npcBoxCount = this.npcBoxes.size();
    int boxCount = this.boxes.size();
    this.sprites = new Sprite[npcCount + npcBoxCount + playerCount + boxCount];
    int k = playerCount;

    this.sprites[0] = this.focusPlayer;

    for (int i = 0; i < npcCount; ++i)
    {
      this.sprites[(i + k)] = ((Sprite)this.npcs.elementAt(i));
    }
    k += npcCount;
    for (int i = 0; i < npcBoxCount; ++i)
    {
      this.sprites[(i + k)] = ((Sprite)this.npcBoxes.elementAt(i));
    }
    k += npcBoxCount;
    for (int i = 0; i < boxCount; ++i)
    {
      this.sprites[(i + k)] = ((Sprite)this.boxes.elementAt(i));
    }
  }

  /**
   * Same order as rebuildActorList but without the player, used while flying so render can draw
   * the player separately.
   */
  public void rebuildActors()
  {
    int npcCount = this.npcs.size();
    int npcBoxCount = this.npcBoxes.size();
    int boxCount = this.boxes.size();
    this.sprites = new Sprite[npcCount + npcBoxCount + boxCount];
    int k = 0;

    for (int i = 0; i < npcCount; ++i)
    {
      this.sprites[(i + k)] = ((Sprite)this.npcs.elementAt(i));
    }
    k += npcCount;
    for (int i = 0; i < npcBoxCount; ++i)
    {
      this.sprites[(i + k)] = ((Sprite)this.npcBoxes.elementAt(i));
    }
    k += npcBoxCount;
    for (int i = 0; i < boxCount; ++i)
    {
      this.sprites[(i + k)] = ((Sprite)this.boxes.elementAt(i));
    }
  }

  /**
   * Finds the walker standing on the cell, or the one whose buy spot covers it.
   */
  public void touchNpc(int x, int y, int direction)
  {
    Walker stopNpc = null;
    int npcsSize = this.npcs.size();
    for (int i = 0; i < npcsSize; ++i)
    {
      stopNpc = (Walker)this.npcs.elementAt(i);
      if ((stopNpc.getTileX() == x) && (stopNpc.getTileY() == y))
      {
        break;
      }

      // Compares buyY with x and buyX with y, the same pairing isFreeOfNpc uses, so both methods
      // agree on which cell a buy spot covers.
      if ((stopNpc.hasBuyPlace != 0) && (stopNpc.buyY == x) && (stopNpc.buyX == y))
      {
        break;
      }
    }

    // Turn the NPC to face the player
    switch (direction)
    {
    // Each facing is mapped to its opposite: 0 and 2 swap, and 1 and 3 swap.
    case 0:
      stopNpc.setDirection(2);
      break;
    case 1:
      stopNpc.setDirection(3);
      break;
    case 2:
      stopNpc.setDirection(0);
      break;
    case 3:
      stopNpc.setDirection(1);
    }

    // Entering state 1 only when not already in it keeps a running script from being restarted by
    // a second touch.
    if (this.state != 1)
    {
      this.state = 1;
      this.lastNpcId = stopNpc.getId();
      stopNpc.reloadScript();
    }
  }

  /**
   * Same search-then-start pattern as touchNpc, but boxes have no buy spots and keep their
   * direction.
   */
  public void touchBox(int x, int y)
  {
    Actor stopBox = null;
    int boxesSize = this.boxes.size();
    for (int i = 0; i < boxesSize; ++i)
    {
      stopBox = (Actor)this.boxes.elementAt(i);
      if ((stopBox.getTileX() == x) && (stopBox.getTileY() == y))
      {
        break;
      }

    }

    if (this.state != 1)
    {
      this.state = 1;
      this.lastBoxId = stopBox.getId();
      stopBox.reloadScript();
    }
  }

  /**
   * True when any layer's tile at the cell has a height level above 0; cells outside the map count
   * as having no event.
   */
  public boolean hasEventAt(int x, int y)
  {
    if ((x < 0) || (y < 0) || (x > this.map.getWidthInTiles() - 1) || (y > this.map.getHeightInTiles() - 1))
    {
      return false;
    }

    int count = this.map.getLayerCount();
    for (int i = 0; i < count; ++i)
    {
      FrameSequence2 tile = this.map.getTile(i, x, y);

      if ((tile != null) && (tile.getHeightLevel() > 0))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * A cell qualifies only if it passes the terrain test and holds no visible NPC or box.
   */
  public boolean canStandAt(int x, int y)
  {
    if (!canStepOn(x, y))
    {
      return false;
    }
    if (!isFreeOfNpc(x, y))
    {
      return false;
    }
    if (!isFreeOfBox(x, y))
    {
      return false;
    }
    return true;
  }

  /**
   * Checks the map bounds first; while flying every in-bounds cell is allowed, whatever the
   * terrain and actors.
   */
  public boolean canMoveTo(int x, int y)
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return false;
    }
    if ((x < 0) || (y < 0) || (x > this.map.getWidthInTiles() - 1) || (y > this.map.getHeightInTiles() - 1))
    {
      return false;
    }

    // Flight ignores terrain, NPCs and boxes, but the map edge still stops the player.
    if (Flags.getActive())
    {
      return true;
    }
    return canStandAt(x, y);
  }

  /**
   * Hidden NPCs do not block; a visible NPC blocks both its own tile and its buy spot when
   * hasBuyPlace is non-zero.
   */
  public boolean isFreeOfNpc(int x, int y)
  {
    int count = this.npcs.size();
    Actor npc = null;
    for (int i = 0; i < count; ++i)
    {
      npc = (Actor)this.npcs.elementAt(i);
      if ((npc.getTileX() == x) && (npc.getTileY() == y) && (npc.isVisible()))
      {
        return false;
      }

      // Buy spot check, using the same coordinate pairing as touchNpc.
      if ((npc.hasBuyPlace != 0) && (npc.buyY == x) && (npc.buyX == y) && (npc.isVisible()))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Hidden boxes do not block the cell.
   */
  public boolean isFreeOfBox(int x, int y)
  {
    int count = this.boxes.size();
    Actor box = null;

    for (int i = 0; i < count; ++i)
    {
      box = (Actor)this.boxes.elementAt(i);
      if ((box.getTileX() == x) && (box.getTileY() == y) && (box.isVisible()))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks terrain only, plus NPCs: boxes are not considered here, which lets the slide tests in
   * the walk methods tell a wall apart from a box.
   */
  public boolean canStepOn(int x, int y)
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return false;
    }
    if ((x < 0) || (y < 0) || (x > this.map.getWidthInTiles() - 1) || (y > this.map.getHeightInTiles() - 1))
    {
      return false;
    }

    int count = this.map.getLayerCount();
    for (int i = 0; i < count; ++i)
    {
      FrameSequence2 tile = this.map.getTile(i, x, y);
      // Any layer whose tile at the cell is inactive blocks it.
      if ((tile != null) && (!tile.isActive()))
      {
        return false;
      }
    }

    // Height-level tiles block only while TileMap.bufferBackground is set.
    if ((TileMap.bufferBackground) && (hasEventAt(x, y)))
    {
      return false;
    }
    if (!isFreeOfNpc(x, y))
    {
      return false;
    }
    return true;
  }

  /**
   * Tries, in order: a step straight up; a turn only, when both upper diagonals are open; a slide
   * left or right when the upper cell is terrain-blocked but the side cell and its upper neighbour
   * are open; otherwise face up and stop. Moving facings 4 to 7 equal the standing facings 0 to 3
   * plus 4 (6 and 2 for up).
   */
  public void walkUp()
  {
    // An NPC or box in the way skips every branch below and only turns the player, unless the
    // player is flying.
    if ((isFreeOfNpc(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (isFreeOfBox(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) || (Flags.getActive()))
    {
      if (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1))
      {
        this.focusPlayer.savePosition(this.focusPlayer.getX(), this.focusPlayer.getY());
        this.focusPlayer.setLastTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
        this.focusPlayer.setDirection(6);
        this.focusPlayer.setTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1);
        this.focusPlayer.setPixelPosition(this.focusPlayer.getX(), this.focusPlayer.getY() - Npc.tileHeight);
        setStatus(2);
      }
      else if ((canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() - 1)))
      {
        // Keeps facing 6 and the current status when the walk is blocked mid-stride, so only a
        // player who was not already walking up turns to 2.
        if (this.focusPlayer.getDirection() != 6)
        {
          this.focusPlayer.setDirection(2);
          // With touchScriptType 1, bumping into something starts touchAhead at once; with 0,
          // tryFlyOrWalk waits for a separate key.
          if (GameCanvas.touchScriptType == 1)
          {
            touchAhead();
          }
        }
      }
      else if ((!canStepOn(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() - 1)))
      {
        // The called method takes its first branch, because canMoveTo for that side cell has just
        // passed, so the mutual recursion stops after one slide.
        walkLeft();
      }
      else if ((!canStepOn(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() - 1)))
      {
        walkRight();
      }
      else
      {
        this.focusPlayer.setDirection(2);
        setStatus(1);
        if (GameCanvas.touchScriptType == 1)
        {
          touchAhead();
        }
      }
    }
    else
    {
      this.focusPlayer.setDirection(2);
      setStatus(1);
      if (GameCanvas.touchScriptType == 1)
      {
        touchAhead();
      }
    }
  }

  /**
   * Mirror of walkUp with y + 1 and facings 4 and 0; unlike walkUp, it returns early while
   * checkKey0Match holds.
   */
  public void walkDown()
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }
    if ((isFreeOfNpc(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (isFreeOfBox(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) || (Flags.getActive()))
    {
      if (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1))
      {
        this.focusPlayer.savePosition(this.focusPlayer.getX(), this.focusPlayer.getY());
        this.focusPlayer.setLastTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
        this.focusPlayer.setDirection(4);
        this.focusPlayer.setTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1);
        this.focusPlayer.setPixelPosition(this.focusPlayer.getX(), this.focusPlayer.getY() + Npc.tileHeight);
        setStatus(2);
      }
      else if ((canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() + 1)))
      {
        if (this.focusPlayer.getDirection() != 4)
        {
          this.focusPlayer.setDirection(0);
          if (GameCanvas.touchScriptType == 1)
          {
            touchAhead();
          }
        }
      }
      else if ((!canStepOn(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() + 1)))
      {
        walkLeft();
      }
      else if ((!canStepOn(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() + 1)))
      {
        walkRight();
      }
      else
      {
        this.focusPlayer.setDirection(0);
        setStatus(1);
        if (GameCanvas.touchScriptType == 1)
        {
          touchAhead();
        }
      }
    }
    else
    {
      this.focusPlayer.setDirection(0);
      setStatus(1);
      if (GameCanvas.touchScriptType == 1)
      {
        touchAhead();
      }
    }
  }

  /**
   * Mirror of walkUp on the x axis, with facings 5 and 1; it slides up or down when the left cell
   * is terrain-blocked.
   */
  public void walkLeft()
  {
    if ((isFreeOfNpc(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (isFreeOfBox(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) || (Flags.getActive()))
    {
      if (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY()))
      {
        this.focusPlayer.savePosition(this.focusPlayer.getX(), this.focusPlayer.getY());
        this.focusPlayer.setLastTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
        this.focusPlayer.setDirection(5);
        this.focusPlayer.setTile(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY());
        this.focusPlayer.setPixelPosition(this.focusPlayer.getX() - Npc.tileWidth, this.focusPlayer.getY());
        setStatus(2);
      }
      else if ((canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() + 1)))
      {
        if (this.focusPlayer.getDirection() != 5)
        {
          this.focusPlayer.setDirection(1);
          if (GameCanvas.touchScriptType == 1)
          {
            touchAhead();
          }
        }
      }
      else if ((!canStepOn(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() - 1)))
      {
        walkUp();
      }
      else if ((!canStepOn(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() + 1)))
      {
        walkDown();
      }
      else
      {
        this.focusPlayer.setDirection(1);
        setStatus(1);
        if (GameCanvas.touchScriptType == 1)
        {
          touchAhead();
        }
      }
    }
    else
    {
      this.focusPlayer.setDirection(1);
      setStatus(1);
      if (GameCanvas.touchScriptType == 1)
      {
        touchAhead();
      }
    }
  }

  /**
   * Mirror of walkLeft toward x + 1, with facings 7 and 3.
   */
  public void walkRight()
  {
    if ((isFreeOfNpc(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (isFreeOfBox(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) || (Flags.getActive()))
    {
      if (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY()))
      {
        this.focusPlayer.savePosition(this.focusPlayer.getX(), this.focusPlayer.getY());
        this.focusPlayer.setLastTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
        this.focusPlayer.setDirection(7);
        this.focusPlayer.setTile(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY());
        this.focusPlayer.setPixelPosition(this.focusPlayer.getX() + Npc.tileWidth, this.focusPlayer.getY());
        setStatus(2);
      }
      else if ((canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() + 1)))
      {
        if (this.focusPlayer.getDirection() != 7)
        {
          this.focusPlayer.setDirection(3);
          if (GameCanvas.touchScriptType == 1)
          {
            touchAhead();
          }
        }
      }
      else if ((!canStepOn(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() - 1)))
      {
        walkUp();
      }
      else if ((!canStepOn(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() + 1)))
      {
        walkDown();
      }
      else
      {
        this.focusPlayer.setDirection(3);
        setStatus(1);
        if (GameCanvas.touchScriptType == 1)
        {
          touchAhead();
        }
      }
    }
    else
    {
      this.focusPlayer.setDirection(3);
      setStatus(1);
      if (GameCanvas.touchScriptType == 1)
      {
        touchAhead();
      }
    }
  }

  /**
   * Draws the map only in states 1 to 5; any other state draws nothing.
   */
  public void paintMap(Canvas canvas)
  {
    switch (this.state)
    {
    case 1:
      this.map.draw(canvas);

      break;
    case 2:
      this.map.draw(canvas);
      break;
    case 3:
      this.map.draw(canvas);
      break;
    case 4:
      this.map.draw(canvas);
      break;
    case 5:
      this.map.draw(canvas);
    }
  }

  /**
   * Listener callback for placed objects: the comma-separated param is split after trimming, and
   * only type 44 is acted on. The coordinates are divided by the tile size before spawning, so
   * they arrive in pixels.
   */
  public boolean addObject(int type, int dirflag, int tileX, int tileY, String param, int extra)
  {
    String[] parts = Utils.split(param.trim(), ',');

    // Skipped while loading is set, so monsters are not spawned twice while the scene is rebuilt
    // after save().
    if ((type == 44) && (!this.loading))
    {
      spawnMonster(parts, tileX / Actor.tileWidth, tileY / Actor.tileHeight);
    }

    return true;
  }

  /**
   * Draws every sign except the top overlays, offset by the view position so map coordinates
   * become screen coordinates.
   */
  public void paintSprites(Canvas canvas)
  {
    int count = this.signs.size();
    for (int i = 0; i < count; ++i)
    {
      Sprite sprite = (Sprite)this.signs.elementAt(i);
      if (sprite.getId() == 100)
      {
        continue;
      }
      sprite.draw(canvas, sprite.getX() - this.map.getViewX(), sprite.getY() - this.map.getViewY());
    }
  }

  /**
   * Draws only the id-100 signs, the counterpart of paintSprites.
   */
  public void paintTopSprites(Canvas canvas)
  {
    int count = this.signs.size();
    for (int i = 0; i < count; ++i)
    {
      Sprite sprite = (Sprite)this.signs.elementAt(i);
      if (sprite.getId() != 100)
        continue;
      sprite.draw(canvas, sprite.getX() - this.map.getViewX(), sprite.getY() - this.map.getViewY());
    }
  }

  /**
   * Draw callback that the map calls with a layer and z values. Top overlays are drawn on every
   * call; the layer 1 and layer 100 calls draw signs, the sorted actors and the monsters; the
   * (-1,-1,-1) call draws the face overlays and, while flying, the signs and the player.
   */
  public void render(Canvas canvas, int layer, int prevZPos, int zPos, TileMap map)
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }

    // Runs on every call, so the id-100 signs are drawn once per callback, not once per frame.
    paintTopSprites(canvas);

    // While flying the player is not in sprites, so it is drawn here in the final pass over
    // everything else.
    if ((layer == -1) && (prevZPos == -1) && (zPos == -1) && 
      (Flags.getActive()))
    {
      paintSprites(canvas);
      if (this.focusPlayer != null)
      {
        this.focusPlayer.draw(canvas, this.focusPlayer.getX() - map.getViewX(), this.focusPlayer.getY() - map.getViewY());
      }

    }

    // The actor pass runs for layer 1 when zPos is positive, or when zPos is -1 and prevZPos is at
    // most 0, and for the triple (100,100,100).
    if (((layer == 1) && (zPos > 0)) || ((layer == 1) && (zPos == -1) && (prevZPos <= 0)) || ((layer == 100) && (prevZPos == 100) && (zPos == 100)))
    {
      // With no actors the monsters are still drawn before returning.
      if ((this.sprites == null) || (this.sprites.length < 1))
      {
        paintEnemies(canvas);
        return;
      }

      paintSprites(canvas);

      // Draw actors ordered by their base line
      Utils.quickSort(this.sprites, 0, this.sprites.length - 1, false, 100, this);

      // quickSort was given key 100 and ascending false, which evaluate() turns into a base-line
      // comparison.
      int count = this.sprites.length;
      for (int i = 0; i < count; ++i)
      {
        this.sprites[i].draw(canvas, this.sprites[i].getX() - map.getViewX(), this.sprites[i].getY() - map.getViewY());
      }

      // The clip is reset before the monsters are drawn so they are not cut by a clip left by an
      // actor's draw.
      canvas.resetClip();
      paintEnemies(canvas);
    }

    // Overlays such as NPC faces are drawn in a separate pass so they sit above every actor and
    // the map.
    if ((layer == -1) && (prevZPos == -1) && (zPos == -1))
    {
      int count = this.sprites.length;
      for (int i = 0; i < count; ++i)
      {
        this.sprites[i].drawOverlay(canvas, this.sprites[i].getX() - map.getViewX(), this.sprites[i].getY() - map.getViewY());
      }
    }
  }

  /**
   * Monsters are drawn in list order, after the sorted actors, so they overlap them.
   */
  private void paintEnemies(Canvas canvas)
  {
    if (enemyHidden) {
      return;
    }
    int count = this.enemies.size();
    for (int i = 0; i < count; ++i)
    {
      MonsterAi monster = (MonsterAi)this.enemies.elementAt(i);
      monster.draw(canvas, monster.getX() - this.map.getViewX(), monster.getY() - this.map.getViewY());
    }
  }

  /**
   * Returns 0 for any other key, or when either sprite is hidden or has no animation, so those
   * count as equal. Otherwise the base lines decide and ascending flips the sign: baseY 40 against
   * 60 with ascending false gives -1.
   */
  public int evaluate(Object left, Object right, int sortKey, boolean ascending)
  {
    if (sortKey == 100)
    {
      Sprite a = (Sprite)left;
      Sprite b = (Sprite)right;

      // Hidden sprites compare as equal to everything, so their place among the others is left to
      // the sort.
      if ((!a.isVisible()) || (!b.isVisible()))
      {
        return 0;
      }

      if ((a.getAnimation() == null) || (b.getAnimation() == null))
      {
        return 0;
      }

      if (a.getBaseY() < b.getBaseY())
      {
        if (ascending)
          return 1;
        return -1;
      }if (a.getBaseY() > b.getBaseY())
      {
        if (ascending)
          return -1;
        return 1;
      }
    }

    return 0;
  }

  /**
   * Fetches both files from the archive in one call. If the archive cannot be opened, both data
   * arrays stay null; if getBytesArray returns null, empty arrays are used; any exception is
   * printed and the sprite is built with whatever was read.
   */
  public static Sprite2 loadSprite(String animPath, String resPath)
  {
    byte[] resData = null;
    byte[] animData = null;

    String[] paths = new String[2];
    paths[0] = resPath;
    paths[1] = animPath;
    try
    {
      ResourceArchive bundle = ResourceArchive.open(ResourceArchive.resourcePath);

      byte[][] loaded = { new byte[0], new byte[0] };

      // paths[0] is the resource file and paths[1] the animation, so loaded[0] and loaded[1]
      // follow that order.
      if (bundle != null)
      {
        byte[][] newLoaded = bundle.getBytesArray(paths);
        if (newLoaded != null)
        {
          loaded = newLoaded;
        }
        resData = loaded[0];
        animData = loaded[1];
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return new Sprite2(animPath, resPath, animData, resData);
  }

  public boolean isNotFlying()
  {
    return !Flags.getActive();
  }

  /**
   * Counterpart of save(): flushes the Sprite2 cache, reloads the map by name, reloads each listed
   * sprite's animation and puts back its saved direction. Call it only after save(), so that
   * spriteStates matches sprites in length.
   */
  public void restore()
  {
    Sprite2.flushCache();
    setMapName(this.mapName);

    if (this.sprites != null)
    {
      int len = this.sprites.length;
      for (int i = 0; i < len; ++i)
      {
        this.sprites[i].loadAnimation(this.sprites[i].getSpritePath(), this.sprites[i].getPngPath(), null, null);
        this.sprites[i].setDirection(this.spriteStates[i]);
      }
    }

    this.loading = false;
  }

  /**
   * Frees loaded graphics but keeps the scene's logical state. It marks loading, detaches enemy
   * scripts, records each sprite's direction before clearing its animation, then releases the map
   * and flushes the Sprite2 cache.
   */
  public void save()
  {
    this.loading = true;
    Engine.setWorld(Engine.currentWorld);
    clearEnemyScripts();

    if (this.sprites != null)
    {
      int len = this.sprites.length;
      // Directions are captured before clearAnimation, so restore() can put them back after
      // reloading.
      this.spriteStates = new int[len];
      for (int i = 0; i < len; ++i)
      {
        this.spriteStates[i] = this.sprites[i].getDirection();
        this.sprites[i].clearAnimation();
      }
    }

    this.map.release();
    Sprite2.flushCache();
  }

  /**
   * Detaches every monster's script so that none keeps running while the scene is released.
   */
  public void clearEnemyScripts()
  {
    for (int i = 0; i < this.enemies.size(); ++i)
    {
      ((MonsterAi)this.enemies.elementAt(i)).setScript(null);
    }
  }

  public void init()
  {
  }

  /**
   * Empties every actor list and the named points, but leaves sprites, the map and focusPlayer;
   * the draw list still refers to the old actors until it is rebuilt. It does nothing while
   * checkKey0Match holds.
   */
  public void reset()
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }

    this.npcs.removeAllElements();
    this.boxes.removeAllElements();

    this.npcBoxes.removeAllElements();
    this.signs.removeAllElements();
    this.scriptTiles.removeAllElements();
    this.enemies.removeAllElements();

    clearRoutes();
  }

  /**
   * Clears the animations of every listed sprite except the player, so the player keeps its loaded
   * graphics across map changes.
   */
  public void release()
  {
    reset();
    if (this.sprites != null)
    {
      int len = this.sprites.length;
      for (int i = 0; i < len; ++i)
      {
        // The player is skipped by identity, because it sits at index 0 of the draw list when one
        // was built with it.
        if (this.sprites[i] == this.focusPlayer)
          continue;
        this.sprites[i].clearAnimation();
      }

      this.sprites = null;
    }
    this.map.release();
    this.loading = false;
  }

  /**
   * Tile column of the player, or 0 when there is no player.
   */
  public int getFocusX()
  {
    if (this.focusPlayer != null)
    {
      return this.focusPlayer.getTileX();
    }
    return 0;
  }

  /**
   * Tile row of the player; it returns 0 when there is no player or while checkKey1Match holds.
   */
  public int getFocusY()
  {
    if (GameMenuCanvas.checkKey1Match())
    {
      return 0;
    }
    if (this.focusPlayer != null)
    {
      return this.focusPlayer.getTileY();
    }
    return 0;
  }

  /**
   * Record layout, which loadGame reads back in the same order: map name, enemyHidden,
   * Engine.listening, player tile, Config2 data, NPCs, boxes, signs, script tiles, player facing,
   * flying flag, then the named points. Exceptions are printed and the stream is still closed.
   */
  public void saveGame(String fileName)
  {
    RecordStreamBase out = new RecordStreamBase();

    // The old record is deleted first so that the new one replaces it rather than adding to it.
    RecordStreamBase.delete(Engine.tollGateKey + fileName);
    out.open(Engine.tollGateKey + fileName, 6);
    try
    {
      out.writeUTF(getMapName());

      out.writeBoolean(enemyHidden);
      out.writeBoolean(Engine.listening);

      out.writeInt(this.focusPlayer.getTileX());
      out.writeInt(this.focusPlayer.getTileY());

      saveConfig(out);
      saveAll(out);

      out.writeInt(this.focusPlayer.getDirection());
      out.writeBoolean(Flags.getActive());

      // The count comes from scriptNames and is also used to index tileX and tileY, so all three
      // arrays must have the same length.
      int count = this.scriptNames.length;
      out.writeInt(count);
      for (int i = 0; i < count; ++i)
      {
        out.writeInt(this.tileX[i]);
        out.writeInt(this.tileY[i]);
        out.writeUTF(this.scriptNames[i]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    out.close();
  }

  /**
   * Returns silently if the record cannot be opened. Otherwise it rebuilds the scene in saveGame's
   * order, loading the map before the entities, and ends in state 3 for free walking.
   */
  public void loadGame(String fileName)
  {
    RecordStreamBase in = new RecordStreamBase();
    if (!in.open(Engine.tollGateKey + fileName, 1))
    {
      return;
    }
    try
    {
      Sprite2.flushCache();
      this.loading = false;
      String mapName = in.readUTF();
      enemyHidden = in.readBoolean();
      Engine.listening = in.readBoolean();
      int tileX = in.readInt();
      int tileY = in.readInt();
      setCameraSpeed(4, 4);
      reset();
      setMapName(mapName);
      setMapBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      setStatus(1);
      // Sets a view box 16 pixels either side of the screen centre; on a 240x320 screen Y spans
      // 144 to 176 and X spans 104 to 136.
      setViewBounds(GameCanvas.getScreenHeight() / 2 - 16, GameCanvas.getScreenHeight() / 2 + 16, GameCanvas.getScreenWidth() / 2 - 16, GameCanvas.getScreenWidth() / 2 + 16);
      this.controlAble = true;

      // Creates a walking player if none exists, so a load from the menu has someone to place.
      if (this.focusPlayer == null)
      {
        Npc player = new Npc();
        player.loadAnimation("/LM2/syspic/zhujue1.sprite", "/LM2/syspic/zhujue1.png", null, null);
        this.focusPlayer = player;
      }


      this.focusPlayer.setTile(tileX, tileY);
      this.focusPlayer.setPosition(16 * tileX + 8, 16 * tileY + 16);

      this.focusPlayer.setVisible(true);
      // Runs once the player has a position, so the first drawn frame already shows the player
      // inside the view box.
      clampCamera();

      loadConfig(in);
      loadEntities(in);

      int direction = in.readInt();
      boolean flying = in.readBoolean();

      // loadEntities has already built the list with the player; the flying branch replaces it
      // with the player-free list.
      if (flying)
      {
        this.focusPlayer.clearAnimation();
        this.focusPlayer.loadAnimation("/LM2/syspic/fly.sprite", "/LM2/syspic/fly.png", null, null);
        this.focusPlayer.setDirection(direction);
        Flags.setActive(true);

        this.focusPlayer.setMoveSpeed(8000, 8000);
        rebuildActors();
      }
      else
      {
        // Reloads the walking animation only when the previous session was flying; otherwise the
        // sprite already loaded is kept.
        if (Flags.getActive())
        {
          this.focusPlayer.clearAnimation();
          this.focusPlayer.loadAnimation("/LM2/syspic/zhujue1.sprite", "/LM2/syspic/zhujue1.png", null, null);
          this.focusPlayer.setDirection(direction);
          Flags.setActive(false);

          this.focusPlayer.setMoveSpeed(4000, 4000);
        }
        else
        {
          this.focusPlayer.setDirection(direction);
        }

        rebuildActorList();
      }

      // The named points are read last and replace the current arrays outright.
      int count = in.readInt();
      this.tileX = new int[count];
      this.tileY = new int[count];
      this.scriptNames = new String[count];

      for (int i = 0; i < count; ++i)
      {
        this.tileX[i] = in.readInt();
        this.tileY[i] = in.readInt();
        this.scriptNames[i] = in.readUTF();
      }
      in.close();

      // State 3 is set only after every read succeeds; a failed read leaves the state as it was.
      setState(3);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Uses only the standing facings, whose offsets show 0 as down, 1 as left, 2 as up and 3 as
   * right; a moving facing returns without action. An NPC on the cell takes priority over a box.
   */
  public void touchAhead()
  {
    int dir = this.focusPlayer.getDirection();
    int x;
    int y;
    // Tile in front of the player
    switch (dir)
    {
    case 0:
      x = this.focusPlayer.getTileX();
      y = this.focusPlayer.getTileY() + 1;
      break;
    case 1:
      x = this.focusPlayer.getTileX() - 1;
      y = this.focusPlayer.getTileY();
      break;
    case 2:
      x = this.focusPlayer.getTileX();
      y = this.focusPlayer.getTileY() - 1;
      break;
    case 3:
      x = this.focusPlayer.getTileX() + 1;
      y = this.focusPlayer.getTileY();
      break;
    default:
      return;
    }

    // Both checks ignore hidden actors, so an invisible NPC or box cannot be touched.
    if (!isFreeOfNpc(x, y))
    {
      touchNpc(x, y, dir);
    }
    else if (!isFreeOfBox(x, y))
    {
      touchBox(x, y);
    }
  }

  /**
   * Recomputes the target each call from cameraTarget's pixels and then moves each axis by at most
   * the camera speed. With the view at 100, a target of 110 and speed 4, the steps are 4, 4 and 2.
   * It releases a waiting script on arrival but stays in state 4.
   */
  public void updateCamera()
  {
    setCameraTarget(Math.max(this.cameraTarget.getX() - GameCanvas.getScreenWidth() / 2, 0), Math.max(this.cameraTarget.getY() - GameCanvas.getScreenHeight() / 2, 0));

    int xReached = 0;
    int yReached = 0;

    if (this.map.getViewY() != this.targetCameraY)
    {
      if (this.map.getViewY() < this.targetCameraY)
      {
        this.map.scrollView(0, Math.min(this.cameraSpeedY, this.targetCameraY - this.map.getViewY()));
      }
      else
      {
        this.map.scrollView(0, Math.max(-this.cameraSpeedY, this.targetCameraY - this.map.getViewY()));
      }
    }
    else
    {
      yReached = 1;
    }

    if (this.map.getViewX() != this.targetCameraX)
    {
      if (this.map.getViewX() < this.targetCameraX)
      {
        this.map.scrollView(Math.min(this.cameraSpeedX, this.targetCameraX - this.map.getViewX()), 0);
      }
      else
      {
        this.map.scrollView(Math.max(-this.cameraSpeedX, this.targetCameraX - this.map.getViewX()), 0);
      }
    }
    else
    {
      xReached = 1;
    }

    // The reached flags are set only on a call that needed no scroll, so the script is released
    // one call after the view arrives.
    if ((xReached != 0) && (yReached != 0) && (this.pendingScriptObject != null))
    {
      this.pendingScriptObject.setFinished(true);
      this.pendingScriptObject = null;
    }
  }

  /**
   * Same stepping as updateCamera toward the stored target, without recomputing it. On arrival it
   * resumes the script and restores previousState, which ends state 2.
   */
  public void panCamera()
  {
    int xReached = 0;
    int yReached = 0;

    if (this.map.getViewY() != this.targetCameraY)
    {
      if (this.map.getViewY() < this.targetCameraY)
      {
        this.map.scrollView(0, Math.min(this.cameraSpeedY, this.targetCameraY - this.map.getViewY()));
      }
      else
      {
        this.map.scrollView(0, Math.max(-this.cameraSpeedY, this.targetCameraY - this.map.getViewY()));
      }
    }
    else
    {
      yReached = 1;
    }

    if (this.map.getViewX() != this.targetCameraX)
    {
      if (this.map.getViewX() < this.targetCameraX)
      {
        this.map.scrollView(Math.min(this.cameraSpeedX, this.targetCameraX - this.map.getViewX()), 0);
      }
      else
      {
        this.map.scrollView(Math.max(-this.cameraSpeedX, this.targetCameraX - this.map.getViewX()), 0);
      }
    }
    else
    {
      xReached = 1;
    }

    // Target reached: resume the waiting script and the previous state
    if ((xReached != 0) && (yReached != 0) && (this.pendingScriptObject != null))
    {
      this.pendingScriptObject.setFinished(true);
      setState(this.previousState);
      this.pendingScriptObject = null;
    }
  }

  /**
   * Scrolls just enough to bring the player back inside the view box; a player at screen y 200
   * with cameraMaxY 176 scrolls the view 24 pixels down.
   */
  public void clampCamera()
  {
    if (this.focusPlayer == null)
    {
      return;
    }

    if (this.focusPlayer.getY() - this.map.getViewY() < this.cameraMinY)
    {
      this.map.scrollView(0, this.focusPlayer.getY() - this.map.getViewY() - this.cameraMinY);
    }

    if (this.focusPlayer.getY() - this.map.getViewY() > this.cameraMaxY)
    {
      this.map.scrollView(0, this.focusPlayer.getY() - this.map.getViewY() - this.cameraMaxY);
    }

    if (this.focusPlayer.getX() - this.map.getViewX() < this.cameraMinX)
    {
      this.map.scrollView(this.focusPlayer.getX() - this.map.getViewX() - this.cameraMinX, 0);
    }

    if (this.focusPlayer.getX() - this.map.getViewX() > this.cameraMaxX)
    {
      this.map.scrollView(this.focusPlayer.getX() - this.map.getViewX() - this.cameraMaxX, 0);
    }
  }

  /**
   * While a step is animating nothing else happens. With status 1 the player reads input unless
   * the state is 1; with status 2 each call advances the step, and arrival is handled first.
   */
  public synchronized void updateFocusPlayer()
  {
    if (this.focusPlayer == null)
    {
      return;
    }

    this.focusPlayer.update();

    // While moving is set, neither input nor arrival is processed.
    if (this.focusPlayer.moving)
      return;
    switch (this.status)
    {
    case 1:
      if (this.state == 1)
      {
        return;
      }
      tryFlyOrWalk();
      break;
    case 2:
      if (this.focusPlayer.isArrived())
      {
        // handleTile may start the next step, because a key is held, or a script; moveStep and
        // applyStep still run afterwards in this same call.
        this.focusPlayer.stopMovement();
        handleTile();
      }
      this.focusPlayer.moveStep();
      this.focusPlayer.applyStep();
      break;
    default:
      break;
    }
  }

  /**
   * Arrival handling, in priority order: a map object on the tile opens its script world and
   * enters state 1; otherwise the script tiles are checked; only in state 3 does a held direction
   * key continue the walk, and otherwise the player stops.
   */
  public void handleTile()
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }
    this.focusNpc = null;

    // A map object wins over script tiles, because the method returns before triggerScriptTile is
    // reached.
    if (hasMapTileAt(this.focusPlayer.getTileX(), this.focusPlayer.getTileY()))
    {
      ResourceEntry tile = this.map.findObject(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
      String eventName = tile.getResourcePath();
      tile.owner = null;
      tile.owner = Engine.openWorld(eventName, tile);
      this.status = 1;
      this.state = 1;

      this.focusPlayer.standStill();
      tile.owner.goTo("main");
      return;
    }

    triggerScriptTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
    // triggerScriptTile sets state 1 when it fires, so this check also stops the walk from
    // continuing after a script tile.
    if (this.state != 3)
    {
      return;
    }

    // Keep walking while the direction key is still held
    switch (this.focusPlayer.getDirection())
    {
    // Each case tests the same key mask that tryFlyOrWalk uses for that direction, so a held key
    // carries the walk on without a pause.
    case 4:
      if (GameCanvas.isAnyHeld(16896))
        walkDown();
      else {
        setStatus(1);
        this.focusPlayer.standStill();
      }break;
    case 6:
      if (GameCanvas.isAnyHeld(8200))
        walkUp();
      else {
        setStatus(1);
        this.focusPlayer.standStill();
      }break;
    case 5:
      if (GameCanvas.isAnyHeld(32800))
        walkLeft();
      else {
        setStatus(1);
        this.focusPlayer.standStill();
      }break;
    case 7:
      if (GameCanvas.isAnyHeld(65664))
        walkRight();
      else {
        setStatus(1);
        this.focusPlayer.standStill();
      }break;
    }
  }

  /**
   * True when the map reports an object at the cell.
   */
  public boolean hasMapTileAt(int x, int y)
  {
    if (this.map.findObject(x, y) != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Handles input for a standing player. Input is ignored when control is off, a dialog is busy,
   * the state is 1 or checkKey0Match holds. One key toggles flight; otherwise the direction keys
   * are tested left, right, down, up, so the first held one wins.
   */
  public void tryFlyOrWalk()
  {
    if (GameMenuCanvas.checkKey0Match())
      return;
    if ((this.controlAble) && (!Engine.dialogBusy))
    {
      if (this.state == 1)
      {
        return;
      }

      // The same key lands when flying, but only if canStandAt passes for the current tile.
      if (GameCanvas.isLastPressed(1024))
      {
        if (!Flags.getActive())
        {
          if (Flags.getEnabled())
          {
            if (canFly)
            {
              int direction = this.focusPlayer.getDirection();
              // The facing is read before the sprite swap and set again after it, so the player
              // keeps looking the same way.
              rebuildActors();

              this.focusPlayer.loadAnimation("/LM2/syspic/fly.sprite", "/LM2/syspic/fly.png", null, null);
              this.focusPlayer.setDirection(direction);
              Flags.setActive(true);

              this.focusPlayer.setMoveSpeed(8000, 8000);
            }
            else
            {
              Engine.messageBox2.show("该地图不可飞行", 0, 0);
            }
          }
        }
        else if (canStandAt(this.focusPlayer.getTileX(), this.focusPlayer.getTileY()))
        {
          int direction = this.focusPlayer.getDirection();
          rebuildActorList();

          this.focusPlayer.loadAnimation("/LM2/syspic/zhujue1.sprite", "/LM2/syspic/zhujue1.png", null, null);
          this.focusPlayer.setDirection(direction);
          Flags.setActive(false);

          this.focusPlayer.setMoveSpeed(4000, 4000);
        }

      }
      else if (!GameCanvas.isLastPressed(256))
      {
        // Setting firstTrigger lets the point name show again once the player reaches another
        // point.
        if (GameCanvas.isAnyHeld(32800))
        {
          this.firstTrigger = true;
          walkLeft();
        }
        else if (GameCanvas.isAnyHeld(65664))
        {
          this.firstTrigger = true;

          walkRight();
        }
        else if (GameCanvas.isAnyHeld(16896))
        {
          this.firstTrigger = true;

          walkDown();
        }
        else if (GameCanvas.isAnyHeld(8200))
        {
          this.firstTrigger = true;

          walkUp();
        }
        else if (GameCanvas.isLastPressed(131136))
        {
          // Touching with a key applies only when touchScriptType is 0 and the player is on foot;
          // with type 1, bumping does the touching instead.
          if (GameCanvas.touchScriptType == 0)
          {
            if (Flags.getActive())
            {
              return;
            }
            touchAhead();
          }
        }
        else if ((GameCanvas.isLastPressed(2048)) || (GameCanvas.isLastPressed(4096)) || (GameCanvas.isLastPressed(2)))
        {
        }
      }

      this.focusPlayer.stopMovement();
    }
  }

  /**
   * The order must match loadEntities: NPCs, boxes, signs, then script tiles.
   */
  public void saveAll(RecordStreamBase out)
  {
    saveNpcs(out);
    saveBoxes(out);
    saveSigns(out);
    saveScriptTiles(out);
  }

  public void saveScriptTiles(RecordStreamBase out)
  {
    try
    {
      int count = this.scriptTiles.size();
      out.writeInt(count);
      for (int i = 0; i < count; ++i)
      {
        TaskInfo tile = (TaskInfo)this.scriptTiles.elementAt(i);
        out.writeUTF(tile.getName());
        out.writeInt(tile.getTileX());
        out.writeInt(tile.getTileY());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The field order here must match loadNpcs exactly; the tile and pixel positions are both
   * stored, so a mid-step NPC returns where it was.
   */
  public void saveNpcs(RecordStreamBase out)
  {
    try
    {
      int count = this.npcs.size();
      out.writeInt(count);
      for (int i = 0; i < count; ++i)
      {
        Walker npc = (Walker)this.npcs.elementAt(i);
        out.writeUTF(npc.name);
        out.writeInt(npc.getId());
        // These two flags are restored through setNeedsCommandState and setWandering.
        out.writeBoolean(npc.isNeedsCommand());
        out.writeBoolean(npc.isWandering());
        out.writeInt(npc.getRouteIndex());
        out.writeInt(npc.getWaitTicks());
        out.writeUTF(npc.getSpritePath());
        out.writeUTF(npc.getPngPath());
        out.writeInt(npc.getTileX());
        out.writeInt(npc.getTileY());

        out.writeInt(npc.getX());
        out.writeInt(npc.getY());
        out.writeInt(npc.getDirection());
        out.writeBoolean(npc.isVisible());

        // The buy-spot fields are written last and read back last.
        out.writeInt(npc.hasBuyPlace);
        out.writeInt(npc.buyY);
        out.writeInt(npc.buyX);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Same layout as saveNpcs without the route, wander and buy-spot fields.
   */
  public void saveBoxes(RecordStreamBase out)
  {
    try
    {
      int count = this.boxes.size();
      out.writeInt(count);
      for (int i = 0; i < count; ++i)
      {
        Actor box = (Actor)this.boxes.elementAt(i);
        out.writeUTF(box.name);
        out.writeInt(box.getId());
        out.writeUTF(box.getSpritePath());
        out.writeUTF(box.getPngPath());

        out.writeInt(box.getTileX());
        out.writeInt(box.getTileY());
        out.writeInt(box.getX());
        out.writeInt(box.getY());
        out.writeInt(box.getDirection());
        out.writeBoolean(box.isVisible());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Appends to scriptTiles without clearing it; loadEntities clears the list before calling.
   */
  public void loadScriptTiles(RecordStreamBase in)
  {
    try
    {
      int count = in.readInt();
      for (int i = 0; i < count; ++i)
      {
        TaskInfo tile = new TaskInfo();
        tile.setName(in.readUTF());
        // Java evaluates arguments left to right, so x is read before y, matching saveScriptTiles.
        tile.setTile(in.readInt(), in.readInt());
        addScriptTile(tile);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Each list is cleared just before its own load, and every load catches its own errors, so a bad
   * read leaves the earlier lists loaded. The draw list is then rebuilt with the player.
   */
  public void loadEntities(RecordStreamBase in)
  {
    this.npcs.removeAllElements();
    loadNpcs(in);
    this.boxes.removeAllElements();
    loadBoxes(in);
    this.signs.removeAllElements();
    loadSigns(in);
    this.scriptTiles.removeAllElements();
    loadScriptTiles(in);
    rebuildActorList();
  }

  /**
   * Writes the sprite path, PNG path, pixel position, facing and id of each sign.
   */
  public void saveSigns(RecordStreamBase out)
  {
    try
    {
      int count = this.signs.size();
      out.writeInt(count);

      for (int i = 0; i < count; ++i)
      {
        Sprite sprite = (Sprite)this.signs.elementAt(i);
        out.writeUTF(sprite.getSpritePath());
        out.writeUTF(sprite.getPngPath());
        out.writeInt(sprite.getX());
        out.writeInt(sprite.getY());
        out.writeInt(sprite.getDirection());
        out.writeInt(sprite.getId());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void loadSigns(RecordStreamBase in)
  {
    try
    {
      int count = in.readInt();
      for (int i = 0; i < count; ++i)
      {
        Sprite sprite = new Sprite();
        // Both readUTF calls are arguments evaluated left to right: sprite path first, then PNG
        // path, as saveSigns wrote them.
        sprite.loadAnimation(in.readUTF(), in.readUTF(), null, null);
        sprite.setPosition(in.readInt(), in.readInt());
        sprite.setDirection(in.readInt());
        sprite.setVisible(true);
        sprite.setId(in.readInt());

        addSign(sprite);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads fields in saveNpcs order; the tile is set before the pixel position, so the position
   * stored in the record wins over any anchor that the tile would imply.
   */
  public void loadNpcs(RecordStreamBase in)
  {
    try
    {
      int count = in.readInt();

      for (int i = 0; i < count; ++i)
      {
        Walker npc = new Walker();
        npc.name = in.readUTF();
        npc.setId(in.readInt());
        npc.setNeedsCommandState(in.readBoolean());
        npc.setWandering(in.readBoolean());
        npc.setRouteIndex(in.readInt());
        npc.setWaitTicks(in.readInt());
        // Arguments are read left to right, so the sprite path comes before the PNG path.
        npc.loadSprite(in.readUTF(), in.readUTF());
        int tile_x = in.readInt();
        int tile_y = in.readInt();
        int pixel_x = in.readInt();
        int pixel_y = in.readInt();
        int direction = in.readInt();
        boolean visible = in.readBoolean();

        npc.setTile(tile_x, tile_y);
        npc.setPosition(pixel_x, pixel_y);
        npc.setDirection(direction);
        npc.setVisible(visible);
        // The buy-spot fields are read after visibility, matching the end of each saveNpcs entry.
        npc.hasBuyPlace = in.readInt();
        npc.buyY = in.readInt();
        npc.buyX = in.readInt();

        addNpc(npc);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Mirror of saveBoxes; the tile is set before the saved pixel position.
   */
  public void loadBoxes(RecordStreamBase in)
  {
    try
    {
      int count = in.readInt();
      for (int i = 0; i < count; ++i)
      {
        Actor box = new Actor();
        box.name = in.readUTF();
        box.setId(in.readInt());
        // Sprite path, then PNG path, evaluated left to right.
        box.loadSprite(in.readUTF(), in.readUTF());
        int tile_x = in.readInt();
        int tile_y = in.readInt();
        int pixel_x = in.readInt();
        int pixel_y = in.readInt();
        int direction = in.readInt();
        boolean visible = in.readBoolean();

        box.setTile(tile_x, tile_y);
        box.setPosition(pixel_x, pixel_y);
        box.setDirection(direction);
        box.setVisible(visible);

        addBox(box);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes the main event number, then three arrays, each preceded by its length.
   */
  public void saveConfig(RecordStreamBase out)
  {
    try
    {
      out.writeInt(Config2.getMainEventNum());
      int count = Config2.mainLabels.length;
      out.writeInt(count);
      for (int i = 0; i < count; ++i)
      {
        out.writeInt(Config2.mainLabels[i]);
      }
      count = Config2.ints.length;
      out.writeInt(count);
      for (int i = 0; i < count; ++i)
      {
        out.writeInt(Config2.ints[i]);
      }
      count = Config2.boxLabels.length;
      out.writeInt(count);
      for (int i = 0; i < count; ++i)
      {
        out.writeInt(Config2.boxLabels[i]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Each array is reallocated to the saved length, so the load replaces the current arrays rather
   * than merging with them.
   */
  public void loadConfig(RecordStreamBase in)
  {
    if (GameMenuCanvas.checkKey0Match())
    {
      return;
    }
    try
    {
      Config2.setMainEventNum(in.readInt());
      int count1 = in.readInt();
      Config2.mainLabels = new int[count1];
      for (int i = 0; i < count1; ++i)
      {
        Config2.mainLabels[i] = in.readInt();
      }
      count1 = in.readInt();
      Config2.ints = new int[count1];
      for (int i = 0; i < count1; ++i)
      {
        Config2.ints[i] = in.readInt();
      }
      count1 = in.readInt();
      Config2.boxLabels = new byte[count1];
      for (int i = 0; i < count1; ++i)
      {
        // boxLabels entries were written as ints and are narrowed back to byte here.
        Config2.boxLabels[i] = (byte)in.readInt();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
