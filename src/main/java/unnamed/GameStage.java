/*
 * Runs one stage of a climbing game as a Screen: the constructor reads saved stats and calls
 * prepare, which loads the level, builds the player and enemy Climbers and, on some stages, a
 * dialog with a portrait. Each update first handles the menu and pause, then turns keys into four
 * climbing flags, then runs a state machine: 0 sets up, 1 plays, 2 and 3 show a death, 4 runs the
 * boss, 5 the tutorial and 6 the ending. After the switch it moves the camera, shakes the view,
 * advances effects and blinks the status bar. paint draws the world, the HUD, the dialog box and
 * the pause overlay. State changes go through nextState and take effect at the start of the next
 * update. Stage progress is kept in static savedStage and in MainCanvas stats 4 to 7.
 */
package unnamed;

import dradeRio.CSACTWorld;
import dradeRio.CSSprite;
import dradeRio.Climber;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameStage implements Screen {
  /**
   * The view origin and height are read from Platform once, when the class loads. Every HUD,
   * dialog and effect position adds originX and originY, so the view can sit anywhere on the
   * screen.
   */
  private static final int originX = Platform.viewX;
  private static final int originY = Platform.viewY;
  private static final int viewHeight = Platform.screenHeight;
  /**
   * state picks the update switch case. nextState holds a pending change that update copies into
   * state before input is read, and then resets to -1. Both start at 0, so the first update runs
   * the stage setup.
   */
  private int state = 0;
  private int nextState = 0;
  /**
   * True selects the fast input scheme. It comes from stat 3 being 0, and the tutorial rewrites
   * it. It also doubles the waits that stageData feeds to list-4 sprites.
   */
  private boolean fastMode = false;
  /**
   * The four climbing inputs passed to controlPlayer for the player. A pressed flag is a one-frame
   * tap and a held flag is a sustained grip. The camera lead at the end of update reads them too,
   * in every state.
   */
  private boolean leftPressed = false;
  private boolean rightPressed = false;
  private boolean leftHeld = false;
  private boolean rightHeld = false;
  /**
   * Indexes startPositions, stageData and enemySetup, which each have 25 rows, so valid stages are
   * 0 to 24.
   */
  private int stageIndex;
  private byte lives;
  private short coins;
  private boolean hasKey;
  /**
   * The ground spawn point in pixels for each stage, used by changeToGround in state 0 and by some
   * tutorial steps. Step 21 in prepare ignores it and uses (108, 196).
   */
  private int[][] startPositions = { { 72, 196 }, { 84, 388 }, { 156, 724 }, { 108, 244 }, { 192, 388 }, { 60, 628 }, { 180, 436 }, { 60, 508 }, { 144, 352 }, { 72, 520 }, { 96, 316 }, { 120, 532 }, { 60, 313 }, { 60, 313 }, { 48, 349 }, { 120, 412 }, { 60, 520 }, { 84, 421 }, { 48, 601 }, { 60, 301 }, { 84, 640 }, { 108, 232 }, { 72, 232 }, { 48, 196 }, { 144, 232 } };
  /**
   * Index of a stageData row returned by flyControl, or -1 for none. State 1 reads the row as {id,
   * type, value} and resets this to -1 once a matching sprite handles it.
   */
  private int activeTrigger = -1;
  /**
   * A one-shot message from switches to movers. [0] is the spare id of the receiver and [1] a
   * value, and -2 in [0] means empty. List 6 is scanned before list 0, and the first sprite whose
   * spare matches clears [0], so only one receiver takes each message.
   */
  private byte[] buffer = new byte[] { -2, 0 };
  /**
   * Per-stage tables indexed by a sprite's spare id. Each reader gives a row its own layout:
   * trigger rows {id, type, value}, list-0 movers offsets or limits, and list-4 walkers groups of
   * five values {next group, wait, turn flag, dx, dy}. Example from stage 7, row 0: group 0 waits
   * 2 frames (4 in fast mode), moves -180 pixels in x, then points at group 1, which moves back
   * +180 and points at group 0 again.
   */
  private int[][][] stageData = { new int[0][], new int[0][], { { 1, 1 }, { -1 } }, new int[0][], new int[0][], new int[0][], new int[0][], { { 1, 2, 1, -180, 0, 0, 2, 1, 180, 0 }, { 1, 2, 1, 192, 0, 0, 2, 1, -192, 0 }, { 1, 10, 0, 0, 132, 2, 10, 1, -96, 0, 3, 10, 0, 0, -132, 0, 10, 1, 96, 0 } }, { { 50 }, { 1, 5, 0, 0, 132, 2, 5, 0, -96, 0, 3, 5, 0, 0, -132, 0, 5, 0, 96, 0 }, { 75 } }, { { 80 }, { 75 }, { 100 }, { 50 } }, new int[0][], { { 1, 2, 1, 300, 0, 0, 2, 1, -300, 0 }, { 1, 2, 1, -204, 0, 0, 2, 1, 204, 0 }, { 3, 1 }, { -1 } }, { { -120, 0 }, { -132, 0 } }, { { 0, -108 }, { 1, 1, 2 }, { -2, 0, 84 }, { 3, 1, 4 }, { -2, 0, 84 } }, { { 0, -96 }, { 108, 0 } }, new int[0][], { { 1, 1 }, { -1 }, { -180, 0 }, { 75 } }, { { 1, 1 }, { -1 }, { 180, 0 }, { -180, 0 }, { 0, -96 } }, { { 0, 1, 1 }, { -2, 0, 108 }, { -120, 0 }, { 0, -144 }, { 1, 0, 0, 0, -48, 2, 0, 0, 120, 0, 3, 0, 0, 0, 48, 0, 0, 0, -120, 0 }, { 0, -144 }, { 1, 0, 0, 0, -48, 2, 0, 0, 156, 0, 3, 0, 0, 0, 48, 0, 0, 0, -156, 0 }, { 50 } }, { { 120, 0 }, { 0, -108 }, { 3, 1 }, { 4, 1 }, { 2, 1 } }, { { 0, -96 }, { 96, 0 }, { 0, -96 }, { -96, 0 }, { 0, -96 }, { 96, 0 }, { 0, -120 } }, new int[0][], new int[0][], new int[0][], new int[0][] };
  /**
   * Enemy input scripts decoded in updateEnemies. Slot 0 is the index to loop back to once the row
   * is used up, and play starts at slot 1. Example: 20481 is 0x4000 plus 0x1000 plus 1, so both of
   * those inputs are held for 1 frame; the entry 4 holds no input for 4 frames.
   */
  private short[][] enemyScripts = { { 5, 20481, 4, 16385, 8195, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8263 }, { 5, 20481, 4, 4096, 2076, 10, 4096, 2054, 16385, 8194, 2, 2063, 1, 16385, 8196, 4096, 2065, 18, 16385, 8213, 18, 4096, 2084 }, { 5, 20481, 4, 16385, 8195, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8207, 12289, 10271, 8216 }, { 5, 20481, 4, 16385, 8195, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8231 }, { 5, 20481, 4, 4096, 2183, 18433, 10274, 2077 }, { 4, 20481, 4, 4097, 2053, 18433, 8208, 12289, 2075, 18433, 8197, 12289, 2063, 18433, 8218, 12289 }, { 5, 20481, 3, 4097, 2051, 18433, 8197, 12289, 2053, 18433, 8197, 12289, 2069, 18433, 8197, 12289, 2053, 18433, 8197, 12289, 2069 }, { 5, 20481, 4, 4097, 2061, 18433, 8203, 12289, 2074, 18433, 8202, 12289, 2058, 18433, 8202, 12289, 2073, 18433, 8202, 12289, 2058 }, { 5, 20481, 4, 4097, 2061, 18433, 8203, 12289, 2074, 18433, 8202, 12289, 2058, 18433, 8202, 12289, 2061, 18433, 10263, 2070, 18433, 8202, 12289, 2058 }, { 5, 20481, 4, 4097, 2061, 18433, 8203, 12289, 2061, 18433, 10266, 2067, 18433, 8202, 12289, 2058, 18433, 8202, 12289, 2074, 18433, 8203, 12289, 2058 }, { 5, 20481, 4, 16385, 8195, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8295 }, { 5, 20481, 4, 16385, 8195, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8199, 12289, 10247, 8295 } };
  /**
   * One row per stage. Slot 0 is the enemy count, at most 5 (the size of enemies). Then come four
   * values per enemy: start x, start y, enemyScripts row, and frames to wait before the first
   * entry is read. Example: {1, 678, 330, 0, 30} is one enemy at (678, 330) playing row 0 after 30
   * frames.
   */
  private short[][] enemySetup = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1, 678, 330, 0, 30 }, { 0 }, { 0 }, { 2, 90, 474, 1, 0, 293, 198, 1, 5 }, { 1, 438, 342, 2, 0 }, { 2, 54, 546, 4, 0, 390, 606, 3, 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
  /**
   * One row per enemy slot, five in all to match enemies. State 0 refills the rows from enemySetup
   * each time a stage starts.
   */
  private short[][] enemyState;
  /**
   * A frame counter with a role per state. On bonus stages it counts down from 901; in cutscenes
   * it delays the dialog; on death it counts down to -10; it sequences the boss defeat and the
   * ending push.
   */
  private int timer;
  /**
   * A positive value shakes the view vertically and a negative one horizontally. Each frame moves
   * one pixel step and brings the value one closer to 0, so the view ends where it started.
   */
  private int shakeFrames;
  private Climber player;
  private Climber[] enemies;
  private CSACTWorld world;
  /**
   * The tile layer that views the world. scrollX and scrollY give the world pixel at the view's
   * left and top edges, and viewX and viewY its screen offset. Adding viewX minus scrollX turns a
   * world x into a screen x for effects.
   */
  private TileMapView camera;
  /**
   * cameraX and cameraY are the smoothed view centre. targetX and targetY follow the player or a
   * grabbing hand, and velocityX and velocityY add a lead in the direction of motion.
   */
  private int cameraX;
  private int cameraY;
  private int targetX;
  private int targetY;
  private int velocityX;
  private int velocityY;
  /**
   * Particle effects in screen coordinates, in the fixed-point format used below (pixels shifted
   * left by 5). Each frame it is shifted by the scroll change so the effects stay pinned to the
   * world.
   */
  public EffectList effectList;
  public ImageBank coinEffect;
  /**
   * Frame scripts handed to Effect.addFrames, each paired with the ImageBank of the same name. The
   * values are read by Effect and are used here as they stand.
   */
  private short[][] coinEffectData;
  public ImageBank hitEffect;
  private short[][] hitSparkData;
  public ImageBank jumpEffect;
  private short[][] jumpEffectData;
  public ImageBank landEffect;
  private short[][] landEffectData;
  public ImageBank shotEffect;
  private short[][] shotData;
  public ImageBank bossEffect;
  private short[][] bossEffectData;
  public ImageBank fontSprites;
  public ImageBank dialogFrame;
  /**
   * While true, the update loop clears all input flags and runs the dialog instead of normal play.
   * paint also uses it to decide whether to draw the dialog box.
   */
  public boolean inCutscene;
  private MenuWidget dialog;
  /**
   * Static, so it is shared across GameStage instances. prepare loads it from a pack entry picked
   * by stage, and messageIndex selects the line shown.
   */
  private static String[] messages;
  private int messageIndex;
  /**
   * Set by tutorial steps before a transition. When it is true, prepare skips reloading the level
   * and rearranges the current one for the step in messageIndex, then clears the flag.
   */
  private boolean stageClearing;
  private CSSprite portrait;
  private CSSprite statusBar;
  private CSSprite bossSprite;
  public static boolean cheatMode = false;
  /**
   * Static so the next GameStage resumes here: the constructor copies it into stageIndex, and
   * stage exits write the new stage back.
   */
  public static byte savedStage;

  /**
   * Allocates five enemy slots and the effect data, loads lives (stat 7), coins (stat 6) and the
   * input scheme (stat 3) into fields, and then calls prepare to load the level for savedStage.
   */
  public GameStage() {
    enemyState = new short[5][4];
    timer = 0;
    shakeFrames = 0;
    enemies = new Climber[5];
    cameraX = 0;
    cameraY = 0;
    targetX = 0;
    targetY = 0;
    velocityX = 0;
    velocityY = 0;
    effectList = new EffectList();
    coinEffectData = new short[][] { { -32744, -640, 640, -640, 640 }, { -31744, 0, 4 }, { 512, 100 }, { 256, 10 }, { 1, 5 }, { 64, 32 }, { 1, 10 } };
    hitSparkData = new short[][] { { 3072, 0, 16 }, { 64, 8 }, { 512, 100 }, { 1, 10 } };
    jumpEffect = new ImageBank();
    jumpEffectData = new short[][] { { 3072, 0, 16 }, { 256, 15 }, { 512, 100 }, { 1, 11 } };
    landEffect = new ImageBank();
    landEffectData = new short[][] { { 3072, 0, 16 }, { 256, 15 }, { 512, 100 }, { 1, 9 } };
    shotEffect = new ImageBank();
    shotData = new short[][] { { 512, 100 }, { 320, 16, 6 }, { 1, 7 }, { 320, 32, 0 }, { 1, 8 } };
    bossEffect = new ImageBank();
    bossEffectData = new short[][] { { 512, 100 }, { 64, 16 }, { 1, 60 } };
    fontSprites = new ImageBank();
    dialogFrame = new ImageBank();
    inCutscene = false;
    stageClearing = false;
    portrait = null;
    bossSprite = null;
    world = new CSACTWorld();
    stageIndex = savedStage;
    lives = (byte)MainCanvas.getStat(7);
    coins = MainCanvas.getStat(6);
    fastMode = MainCanvas.getStat(3) == 0;
    prepare();
  }

  /**
   * Changes MainCanvas.mode only while a menu is open; otherwise the call does nothing.
   */
  public final void setStage(int id) {
    if (MainCanvas.menuPages != null) {
      MainCanvas.mode = (byte)id;
    }
  }

  /**
   * Has three paths. With a menu open it only rebuilds the menu widget. Normally it loads the
   * level and all per-stage objects while reporting load progress 10, 90 and 100. When
   * stageClearing is set, it keeps the loaded level and applies the tutorial step in messageIndex.
   * Either way it unpauses and clears the keys so a key held during loading does not act at once.
   */
  public final void prepare() {
    if (MainCanvas.menuPages != null) {
      MainCanvas.buildMenuWidget();
    } else if (!stageClearing) {
      MainCanvas.startLoading();
      MainCanvas.setLoadTarget(10);
      // The old layer is dropped before loadLevel; world.addLayer makes a new one once the sprites
      // are spawned.
      camera = null;
      world.spawnSprites(world.loadLevel(0 + stageIndex));
      MainCanvas.setLoadTarget(90);
      player = new Climber(world, 0, 1, 2, 5);
      // enemies[0] is made only when the stage has enemies. Slots 1 to 4 are clones of it and
      // exist only below the count. When i is below the count, the count is at least 2, so
      // enemies[0] is never null there. Every loop over enemies is bounded by the same count.
      enemies[0] = (enemySetup[stageIndex][0] == 0) ? null : new Climber(world, 3, 4, 5, 4);
      for (int i = 1; i < 5; i++) {
        enemies[i] = (i < enemySetup[stageIndex][0]) ? enemies[0].clone(world) : null;
      }
      // Fixed slots of CSACTWorld.sprites: 38 is the status bar, 25, 26, 30 and 31 give effect
      // images, 37 the shot fragments when present, 40 the digit font and 41 the portrait and
      // dialog frame.
      statusBar = CSACTWorld.sprites[38];
      camera = world.addLayer();
      // 176 pixels wide, and 13 pixels shorter than the screen so the status bar drawn along the
      // bottom edge does not cover play.
      camera.setViewSize(176, viewHeight - 13);
      camera.setPosition(originX, originY);
      coinEffect = CSACTWorld.sprites[25].tiles;
      hitEffect = CSACTWorld.sprites[26].tiles;
      jumpEffect = CSACTWorld.sprites[30].tiles;
      landEffect = CSACTWorld.sprites[31].tiles;
      if (CSACTWorld.sprites[37] != null) {
        shotEffect = CSACTWorld.sprites[37].tiles;
      }
      // Only the boss stage fills bossEffect, with the first three images of sprite 12. These are
      // the pieces thrown when the boss is beaten.
      if (stageIndex == 21) {
        for (int i = 0; i < 3; i++) {
          bossEffect.addImage(CSACTWorld.sprites[12].tiles.getImage(i));
        }
      }
      fontSprites = CSACTWorld.sprites[40].tiles;
      // Stages 0 and 24, and stages above 5 with a remainder of 1 after dividing by 5 (6, 11, 16
      // and 21), use dialog. They read pack entry 0, 1 or 2, build a three-line dialog box and
      // take the last image of sprite 41 as the corner drawn four times around the box.
      if (stageIndex == 0 || stageIndex == 24 || (stageIndex > 5 && stageIndex % 5 == 1)) {
        messages = Platform.decodeStrings(Platform.readPackEntry("/tutorial.pak", (stageIndex == 0) ? 0 : ((stageIndex == 24) ? 1 : 2)), '`');
        dialog = new MenuWidget(0, 153, (Platform.fontHeight + 2) * 3, -1, -16777216, 0, 2);
        dialogFrame.addImage(CSACTWorld.sprites[41].tiles.getImage(CSACTWorld.sprites[41].tiles.getCount() - 1));
        portrait = CSACTWorld.sprites[41].clone();
      }
      MainCanvas.setLoadTarget(100);
    } else {
      // Tutorial steps run here after a transition. Each case adds tiles or sprites for the next
      // task and puts the player back at a start point. Case 5 only reloads the text. inCutscene
      // is set so the step opens with dialog.
      inCutscene = true;
      switch (messageIndex) {
        case 5:
          dialog.setText(messages[messageIndex]);
          break;
        case 7:
          // Puts tile 0 at (6,10), (3,12) and (9,12). placeBlock with -1 clears a tile, as when a
          // coin is collected.
          world.placeBlock(0, 6, 10);
          world.placeBlock(0, 3, 12);
          world.placeBlock(0, 9, 12);
          player.changeToGround(startPositions[stageIndex][0], startPositions[stageIndex][1]);
          break;
        case 13:
        case 14:
          world.placeBlock(0, 5, 4);
          world.placeBlock(0, 11, 4);
          // Adds two list-6 sprites, cloned from sprite 23, at columns 5 and 11 of row 5. x is the
          // tile centre and y the tile's top edge, both shifted left by 5 into fixed point. With a
          // tile width of 24, column 5 gives (120 + 12) << 5 = 4224.
          for (int i = 2; i > 0; i--) {
            world.addSprite(6, CSACTWorld.sprites[23].clone());
            world.spriteLists[6][world.spriteLists[6].length - 1].setPos((((i == 2) ? 5 : 11) * world.tileWidth + (world.tileWidth >> 1) << 5), 5 * world.tileHeight << 5);
          }
          player.changeToGround(startPositions[stageIndex][0], startPositions[stageIndex][1]);
          break;
        case 17:
          player.changeToGround(startPositions[stageIndex][0], startPositions[stageIndex][1]);
          // This step sets lives to exactly 4, whatever was left before.
          lives = 4;
          break;
        case 19:
          world.addSprite(8, CSACTWorld.sprites[27].clone());
          world.spriteLists[8][world.spriteLists[8].length - 1].setPos(6 * world.tileWidth + (world.tileWidth >> 1) << 5, 9 * world.tileHeight << 5);
          player.changeToGround(startPositions[stageIndex][0], startPositions[stageIndex][1]);
          break;
        case 21:
          world.addSprite(8, CSACTWorld.sprites[28].clone());
          world.spriteLists[8][world.spriteLists[8].length - 1].setPos(14 * world.tileWidth + (world.tileWidth >> 1) << 5, 17 * world.tileHeight << 5);
          player.changeToGround(108, 196);
          break;
      }
      stageClearing = false;
    }
    // Placed after all branches, so a menu rebuild also unpauses and clears the keys.
    Platform.paused = false;
    MainCanvas.resetKeys();
  }

  public final void update() {
    // While a menu is open, only the menu runs. A -2 from updateState closes it, and fastMode is
    // reread because the menu can change stat 3.
    if (MainCanvas.menuPages != null) {
      Platform.paused = false;
      if (MainCanvas.updateState() == -2) {
        MainCanvas.releaseMenu();
        fastMode = (MainCanvas.getStat(3) == 0);
      }
      return;
    } 
    // While paused, only key 65536 is read, and it resumes play. The world, the effects and the
    // camera do not advance.
    if (Platform.paused) {
      if (MainCanvas.isPressed(65536)) {
        Platform.paused = false;
      }
      return;
    } 
    if (MainCanvas.isPressed(65536)) {
      Platform.paused = true;
      return;
    } 
    // Key 1179648 opens menu page 5 and skips the rest of the frame.
    if (MainCanvas.isPressed(1179648)) {
      MainCanvas.setupMenu(false, 5);
      return;
    } 
    // Applied before input so that a state set last frame reads its own input scheme this frame.
    if (nextState != -1) {
      state = nextState;
      nextState = -1;
    } 
    // translate the keys into the four climbing inputs
    input: {
      // Clears the flags so no grip or tap set before the cutscene leaks into the scripted frames.
      if (inCutscene) {
        this.leftPressed = false;
        this.rightPressed = false;
        this.leftHeld = false;
        this.rightHeld = false;
        break input;
      }
      // Only play states 1, 4 and 5 read keys. In other states the flags keep their last values,
      // which the camera lead still reads.
      if (state != 1 && state != 4 && state != 5) {
        break input;
      }
      if (fastMode) {
        // Fast scheme, on the ground: key 262176 held or key 4100 pressed sets both grip flags;
        // otherwise 16400 sets leftHeld and 32832 sets rightHeld.
        if (!player.pending) {
          if (MainCanvas.isActive(262176)) {
            this.leftHeld = true;
          } else {
            this.leftPressed = false;
            this.rightPressed = false;
            this.leftHeld = false;
            this.rightHeld = false;
            if (MainCanvas.isPressed(4100)) {
              this.leftHeld = true;
            } else if (!MainCanvas.isActive(32832)) {
              if (MainCanvas.isActive(16400)) {
                this.leftHeld = true;
              }
              break input;
            } 
          } 
          this.rightHeld = true;
        } else if (MainCanvas.isPressed(262176)) {
          // In the air, a fresh press of 262176 while not extended gives a tap to the free hand
          // when exactly one hand grabs. When extended, it clears both grips to let go.
          if (!player.extended) {
            if (player.leftGrabbing && !player.rightGrabbing) {
              this.rightPressed = true;
            } else if (!player.leftGrabbing && player.rightGrabbing) {
              this.leftPressed = true;
            } 
            break input;
          } 
          this.leftHeld = false;
          this.rightHeld = false;
        } else if (!MainCanvas.wasHeld(262176) || !player.leftGrabbing && !player.rightGrabbing) {
          // When 262176 is not held, or no hand grabs, each side toggles: a press with nothing set
          // raises the tap, and a press while set clears both, so pressing again lets go. With no
          // press and not extended, the grip follows the key being held or the hand still grabbing
          // or holding a stone.
          if (!MainCanvas.isPressed(16400) && !MainCanvas.isPressed(4100)) {
            if (!player.extended) {
              this.leftPressed = false;
              this.leftHeld = MainCanvas.wasHeld(16400) || player.leftGrabbing || player.leftStoneHeld;
            } 
          } else if (!this.leftPressed && !this.leftHeld) {
            this.leftPressed = true;
          } else {
            this.leftPressed = false;
            this.leftHeld = false;
          } 
          // Same as the left side. When extended with no press, the break leaves the right flags
          // as they were; the left side was already updated above.
          if (!MainCanvas.isPressed(32832) && !MainCanvas.isPressed(4100)) {
            if (player.extended) {
              break input;
            }
            this.rightPressed = false;
            this.rightHeld = MainCanvas.wasHeld(32832) || player.rightGrabbing || player.rightStoneHeld;
          } else if (!this.rightPressed && !this.rightHeld) {
            this.rightPressed = true;
          } else {
            this.rightPressed = false;
            this.rightHeld = false;
          } 
        } else {
          // Holding 262176 while a hand grabs keeps both grips closed and drops any tap.
          this.leftPressed = false;
          this.rightPressed = false;
          this.leftHeld = true;
          this.rightHeld = true;
        } 
      } else {
        // Classic scheme: a fresh press raises leftPressed or rightPressed, and holding raises leftHeld or
        // rightHeld. On the ground, 4100 or 262176 sets both grip flags.
        this.leftPressed = false;
        this.leftHeld = false;
        this.rightPressed = false;
        this.rightHeld = false;
        if (!player.pending && MainCanvas.isPressed(4100)) {
          this.leftHeld = true;
          this.rightHeld = true;
        } else if (!player.pending && MainCanvas.isActive(262176)) {
          this.leftHeld = true;
          this.rightHeld = true;
        } else {
          // In a frame with a fresh press only the tap is set; the grip flag starts on the
          // following frames while the key stays down.
          if (MainCanvas.isPressed(16400)) {
            this.leftPressed = true;
          } else if (MainCanvas.wasHeld(16400)) {
            this.leftHeld = true;
          } 
          if (MainCanvas.isPressed(32832)) {
            this.rightPressed = true;
          } else if (MainCanvas.wasHeld(32832)) {
            this.rightHeld = true;
          } 
        } 
      } 
    } 
    switch (state) {
      case 0:
        // Stage restart: player to the spawn point, key lost, enemies rebuilt from enemySetup,
        // camera state zeroed. Death and stage exits send control here with nextState 0.
        player.changeToGround(startPositions[stageIndex][0], startPositions[stageIndex][1]);
        hasKey = false;
        for (int i = 0; i < enemySetup[stageIndex][0]; i++) {
          enemies[i].changeToGround(enemySetup[stageIndex][1 + i * 4], enemySetup[stageIndex][2 + i * 4]);
          enemyState[i][3] = enemySetup[stageIndex][3 + i * 4];
          enemyState[i][2] = enemySetup[stageIndex][4 + i * 4];
          // Script position 1, because slot 0 of a script row is the loop-back index and is never
          // played as an entry.
          enemyState[i][1] = 1;
          enemyState[i][0] = 0;
        } 
        timer = 0;
        inCutscene = true;
        // Stages 0, 22 and 23 enter the tutorial state 5 at messages 0, 10 and 16. Stage 0 also
        // resets lives to 5 and coins to 0.
        if (stageIndex == 0 || stageIndex == 22 || stageIndex == 23) {
          nextState = 5;
          messageIndex = (stageIndex == 0) ? 0 : ((stageIndex == 22) ? 10 : 16);
          dialog.setText(messages[messageIndex]);
          if (stageIndex == 0) {
            lives = 5;
            coins = 0;
          } 
          portrait.visible = false;
        } else if (stageIndex == 21) {
          nextState = 4;
          CSSprite[] lists = world.spriteLists[4];
          for (int i = 0; i < lists.length; i++) {
            CSSprite sp;
            if ((sp = lists[i]).flags == 0) {
              bossSprite = sp;
              bossSprite.byteData[0] = 10;
            } 
          } 
          messageIndex = 15;
          dialog.setText(messages[messageIndex]);
          portrait.visible = false;
        } else if (stageIndex == 24) {
          bossSprite = null;
          nextState = 6;
          messageIndex = 0;
          dialog.setText(messages[messageIndex]);
          portrait.visible = false;
        } else {
          // Bonus stages 5, 10, 15 and 20 start a 901-frame countdown without dialog. paint shows
          // timer/15, so the display starts at 60.
          if (stageIndex == 5 || stageIndex == 10 || stageIndex == 15 || stageIndex == 20) {
            timer = 901;
            inCutscene = false;
          } else if (stageIndex > 5 && stageIndex % 5 == 1) {
            messageIndex = (stageIndex == 6) ? 0 : ((stageIndex == 11) ? 6 : 9);
            dialog.setText(messages[messageIndex]);
            portrait.visible = false;
          } else {
            inCutscene = false;
          } 
          nextState = 1;
        } 
        cameraX = 0;
        cameraY = 0;
        targetX = 0;
        targetY = 0;
        velocityX = 0;
        velocityY = 0;
        break;
      case 1:
      {
        // Dialog in state 1. The player gets no input, but its physics still run through
        // controlPlayer, and enemies still move below. timer starts at 0, so the text begins one
        // frame late, and only once a transition has ended.
        if (inCutscene) {
          if (!MainCanvas.transitioning) {
            controlPlayer(player, false, false, false, false);
            if (timer > 0) {
              // A hidden portrait marks a new line. Even messages put frame 0 at x 5632 >> 5 = 176
              // pixels, at the right side; odd messages put frame 2 at x 0, on the left.
              // intData[0] is reset to restart the talk animation.
              if (!portrait.visible) {
                portrait.visible = true;
                switch (messageIndex) {
                  case 0:
                  case 2:
                  case 4:
                  case 7:
                  case 9:
                  case 11:
                  case 13:
                    portrait.setCurrentFrame(0, 0);
                    portrait.setPos(5632, viewHeight - 14 << 5);
                    break;
                  case 1:
                  case 3:
                  case 5:
                  case 6:
                  case 8:
                  case 10:
                  case 12:
                  case 14:
                    portrait.setCurrentFrame(0, 2);
                    portrait.setPos(0, viewHeight - 13 << 5);
                    break;
                } 
                portrait.intData[0] = 0;
              } else {
                switch (messageIndex) {
                  case 0:
                  case 2:
                  case 4:
                  case 7:
                  case 9:
                  case 11:
                  case 13:
                    // Talk animation: for the first 62 frames, counts with a remainder of 2 or 3
                    // after dividing by 4 show the open-mouth frame. A multiple of 15 skips 2
                    // counts to break the rhythm. After 62 frames the mouth stays closed.
                    portrait.intData[0] = portrait.intData[0] + 1;
                    if (portrait.intData[0] < 62) {
                      if (portrait.intData[0] % 4 > 1) {
                        portrait.setCurrentFrame(0, 1);
                        if (portrait.intData[0] % 15 == 0) {
                          portrait.intData[0] = portrait.intData[0] + 2;
                        }
                        break;
                      } 
                      portrait.setCurrentFrame(0, 0);
                      break;
                    } 
                    portrait.setCurrentFrame(0, 0);
                    break;
                  case 1:
                  case 3:
                  case 5:
                  case 6:
                  case 8:
                  case 10:
                  case 12:
                  case 14:
                    portrait.intData[0] = portrait.intData[0] + 1;
                    if (portrait.intData[0] < 62) {
                      if (portrait.intData[0] % 4 > 1) {
                        portrait.setCurrentFrame(0, 3);
                        if (portrait.intData[0] % 15 == 0) {
                          portrait.intData[0] = portrait.intData[0] + 2;
                        }
                        break;
                      } 
                    } else if (portrait.intData[0] % 50 < 3) {
                      portrait.setCurrentFrame(0, 4);
                      break;
                    } 
                    portrait.setCurrentFrame(0, 2);
                    break;
                } 
              } 
              // A line advances only when advanceText returns true and key 262176 is pressed.
              // Hiding the portrait makes the next frame set it up for the new speaker.
              if (dialog.advanceText() && MainCanvas.isPressed(262176)) {
                messageIndex++;
                if (messageIndex == 6 || messageIndex == 9 || messageIndex == 15) {
                  inCutscene = false;
                  portrait = null;
                } else {
                  dialog.setText(messages[messageIndex]);
                  portrait.visible = false;
                } 
              } 
            } else {
              timer++;
            } 
          } 
          updateEnemies();
          break;
        } 
        // Bonus countdown. It pauses during transitions, and at 1 the stage is won just like
        // reaching the exit: save stage, coins, lives and best stage, then transition back to
        // state 0. From 901 that leaves 900 frames of play.
        if (stageIndex == 5 || stageIndex == 10 || stageIndex == 15 || stageIndex == 20) {
          if (!MainCanvas.transitioning) {
            timer--;
          }
          if (timer == 1) {
            stageIndex++;
            savedStage = (byte)stageIndex;
            MainCanvas.setStat(5, stageIndex);
            MainCanvas.setStat(6, coins);
            MainCanvas.setStat(7, lives);
            if (stageIndex > MainCanvas.getStat(4)) {
              MainCanvas.setStat(4, stageIndex);
            }
            MainCanvas.saveStats();
            activeTrigger = -1;
            MainCanvas.requestTransition(0);
            nextState = 0;
            break;
          } 
        } 
        controlPlayer(player, this.leftPressed, this.rightPressed, this.leftHeld, this.rightHeld);
        // Key 1 trades 10 coins for a life while lives are below 5, with 13 sparks placed at
        // random within 12 by 18 pixels of the player, converted to screen fixed point.
        if (MainCanvas.isPressed(1) && coins >= 10 && lives < 5) {
          coins = (short)(coins - 10);
          lives++;
          for (int i = 0; i < 13; i++) {
            Effect effect;
            (effect = new Effect()).images = hitEffect;
            effect.addFrames(hitSparkData);
            effect.restartAt(player.drawX - camera.scrollX + camera.viewX + Platform.random(-12, 12) << 5, player.drawY - camera.scrollY + camera.viewY + Platform.random(-18, 18) << 5);
            effectList.add(effect);
          } 
        } 
        updateEnemies();
        // The row named by activeTrigger gives an id to match against sprite.spare and a type.
        // Type 1 acts on list-1 switches and type 6 arms list-6 sprites. The trigger stays set
        // until a matching sprite takes it.
        if (activeTrigger != -1) {
          int id = stageData[stageIndex][activeTrigger][0];
          int type;
          if ((type = stageData[stageIndex][activeTrigger][1]) == 1) {
            for (int i = 0; i < world.spriteLists[1].length; i++) {
              CSSprite sp;
              if ((sp = world.spriteLists[1][i]).spare == id) {
                // Switch sprite kinds. Flags 0 snaps back to frame 0. Flags 1 steps its frame and
                // then, like flags 2, posts a buffer message to the receiver row[2] with its own
                // byteData[0] as value. Flags 3 jumps to its last frame with a burst, a 4-frame
                // horizontal shake and, when stat 2 is 1, a vibration.
                switch (sp.flags) {
                  case 0:
                    if (sp.frameIndex != 0) {
                      sp.setCurrentFrame(sp.animIndex, 0);
                    }
                    activeTrigger = -1;
                    break;
                  case 1:
                    sp.nextCycFrame();
                    // falls through: also passes the switch value on
                  case 2:
                    buffer[0] = (byte)stageData[stageIndex][activeTrigger][2];
                    buffer[1] = sp.byteData[0];
                    activeTrigger = -1;
                    break;
                  case 3:
                    sp.setCurrentFrame(sp.animIndex, sp.frames[sp.animIndex].length - 1);
                    activeTrigger = -1;
                    for (int j = 0; j < 8; j++) {
                      // Eight burst directions. j = 0..3 give s0 = ±1 and s1 = ±2, and j = 4..7
                      // give s0 = ±2 and s1 = ±1. Speeds are 8 times those and start offsets 6
                      // times. For example, j = 5 gives s0 = 2 and s1 = -1.
                      int s0 = ((j / 2 % 2 == 0) ? 1 : -1) * ((j < 4) ? 1 : 2);
                      int s1 = ((j % 2 == 0) ? 1 : -1) * ((j < 4) ? 2 : 1);
                      spawnEffect(false, s0 * 8, s1 * 8, sp.drawX - camera.scrollX + camera.viewX + s0 * 6, sp.drawY - camera.scrollY + camera.viewY + s1 * 6);
                    } 
                    shakeFrames = -4;
                    if (MainCanvas.getStat(2) == 1) {
                      Platform.vibrate(200);
                    }
                    break;
                } 
              } 
            } 
          } else if (type == 6) {
            for (int i = 0; i < world.spriteLists[6].length; i++) {
              CSSprite sprite;
              // Only flags-1 sprites in list 6 are armed; setting byteData[0] to 1 starts the
              // one-shot animation below.
              if ((sprite = world.spriteLists[6][i]).spare == id && sprite.flags == 1) {
                activeTrigger = -1;
                sprite.byteData[0] = 1;
              } 
            } 
          } 
        } 
        for (int x = 0; x < world.spriteLists[6].length; x++) {
          CSSprite sp;
          switch ((sp = world.spriteLists[6][x]).flags) {
            case 0:
              if (sp.spare == buffer[0]) {
                int xOffset;
                buffer[0] = -2;
                // Moves by buffer[1] percent of the world width and wraps past either edge with a
                // 48-pixel margin. Example: width 240, value 50 and x 150 give an offset of 120;
                // 270 is past 240, so the offset becomes 120 - 288 = -168 and the new x is -18.
                if ((xOffset = buffer[1] * world.pixelWidth / 100) + sp.drawX > world.pixelWidth) {
                  xOffset -= world.pixelWidth + 48;
                } else if (xOffset + sp.drawX < -48) {
                  xOffset += world.pixelWidth + 48;
                } 
                sp.setPos((sp.drawX + xOffset << 5), sp.posY);
              } 
              break;
            case 1:
              // Armed sprites play once; byteData[0] then becomes 2, so they do not replay.
              if (sp.byteData[0] == 1 && sp.nextFrame()) {
                sp.byteData[0] = 2;
              }
              break;
            case 2:
              if (sp.byteData[0] == 1) {
                // An exploder hit by a wave or shot breaks into one fragment per shotEffect image,
                // aimed around the line to the player. Fragments 0 to 3 spread 60 either side at
                // speed 8 to 12; the rest spread 100 at speed 14 to 20. Removing the sprite shifts
                // the list, so x-- keeps the next sprite from being skipped.
                int degree = TileMath.angleOf(player.posY - sp.posY, sp.posX - player.posX) >> 5;
                int i;
                for (i = shotEffect.getCount() - 1; i >= 0; i--) {
                  int shotDegree = Platform.random(degree - ((i < 4) ? 60 : 100), degree + ((i < 4) ? 60 : 100));
                  int speed = Platform.random((i < 4) ? 8 : 14, (i < 4) ? 12 : 20);
                  int speedX = TileMath.cos(shotDegree << 5) * speed >> 5;
                  int speedY = -(TileMath.sin(shotDegree << 5) * speed >> 5);
                  Effect effect;
                  (effect = new Effect()).images = shotEffect;
                  effect.addFrame(new short[] { 24, (short)(speedX << 5), (short)(speedY << 5) });
                  effect.addFrame(new short[] { 1024, (short)i });
                  effect.addFrames(shotData);
                  effect.restartAt(sp.drawX - camera.scrollX + camera.viewX << 5, sp.drawY - camera.scrollY + camera.viewY - 14 << 5);
                  effectList.add(effect);
                } 
                world.removeSprite(6, sp);
                x--;
                shakeFrames = -2;
                if (MainCanvas.getStat(2) == 1) {
                  Platform.vibrate(200);
                }
              } 
              break;
            case 3:
              // Plays through once after something moves it off frame 0, then rests on frame 0.
              if (sp.frameIndex != 0 && sp.nextFrame()) {
                sp.setCurrentFrame(sp.animIndex, 0);
              }
              break;
          } 
        } 
        for (int i = 0; i < world.spriteLists[0].length; i++) {
          CSSprite sp;
          switch ((sp = world.spriteLists[0][i]).flags) {
            case 0:
              if (sp.spare == buffer[0]) {
                buffer[0] = -2;
                int xOffset;
                // The same wrap as in list 6 with tighter edges: past width - 12 or before -36,
                // the offset changes by width + 24.
                if ((xOffset = buffer[1] * world.pixelWidth / 100) + sp.drawX > world.pixelWidth - 12) {
                  xOffset -= world.pixelWidth + 24;
                } else if (xOffset + sp.drawX < -36) {
                  xOffset += world.pixelWidth + 24;
                } 
                sp.setPos((sp.drawX + xOffset << 5), sp.posY);
              } 
              break;
            case 1:
              if (sp.spare == buffer[0]) {
                // A level gauge from 0 to 100. A message adds buffer[1], clamped, holds for 8
                // frames, then drains one per frame. The home position is recorded the first time
                // a message arrives.
                int level = sp.byteData[0] + buffer[1];
                if (level > 100) {
                  level = 100;
                }
                if (level < 0) {
                  level = 0;
                }
                sp.byteData[0] = (byte)level;
                sp.byteData[1] = 8;
                if (sp.shortData[0] == 0 && sp.shortData[1] == 0) {
                  sp.shortData[0] = sp.drawX;
                  sp.shortData[1] = sp.drawY;
                } 
                buffer[0] = -2;
              } else if (sp.byteData[0] != 0) {
                if (sp.byteData[1] != 0) {
                  sp.byteData[1] = (byte)(sp.byteData[1] - 1);
                } else {
                  sp.byteData[0] = (byte)(sp.byteData[0] - 1);
                } 
              } 
              if (sp.byteData[0] != 0) {
                // The position is home plus (level - 1) percent of row[1] and row[2]. A row with
                // [2] = 84 at level 51 puts the sprite 42 pixels below home. Level 1 gives 0, so a
                // drained gauge leaves the sprite at home.
                int tx = (sp.byteData[0] - 1) * stageData[stageIndex][sp.spare][1] / 100;
                int ty = (sp.byteData[0] - 1) * stageData[stageIndex][sp.spare][2] / 100;
                sp.setPos(sp.shortData[0] + tx << 5, sp.shortData[1] + ty << 5);
              } 
              break;
            case 2:
            case 6:
              // byteData[0] counts down a delay; at 0 the animation plays. A negative value is
              // left alone and the sprite stays still.
              if (sp.byteData[0] > 0) {
                sp.byteData[0] = (byte)(sp.byteData[0] - 1);
              } else if (sp.byteData[0] == 0) {
                sp.nextFrame();
              } 
              break;
            case 3:
              // First frame only: set up a moving platform from its row. Modes 1 and 2 circle,
              // using radius, centre and start angle taken from the row that row[2] names. Other
              // modes move in straight lines with travel (row[3], row[4]), current offset from the
              // anchor (row[1], row[2]) and a pause of row[5] frames at each end.
              if (sp.byteData[0] == 0) {
                byte j = sp.spare;
                sp.byteData[0] = (byte)stageData[stageIndex][j][0];
                if (sp.byteData[0] == 1 || sp.byteData[0] == 2) {
                  sp.byteData[1] = (byte)stageData[stageIndex][stageData[stageIndex][j][2]][2];
                  sp.shortData[0] = (short)stageData[stageIndex][stageData[stageIndex][j][2]][0];
                  sp.shortData[1] = (short)stageData[stageIndex][stageData[stageIndex][j][2]][1];
                  sp.shortData[2] = (short)stageData[stageIndex][j][1];
                  break;
                } 
                sp.shortData[0] = (short)stageData[stageIndex][j][3];
                sp.shortData[1] = (short)stageData[stageIndex][j][4];
                sp.shortData[2] = (short)(sp.drawX - stageData[stageIndex][j][1]);
                sp.shortData[3] = (short)(sp.drawY - stageData[stageIndex][j][2]);
                sp.byteData[1] = (byte)stageData[stageIndex][j][5];
                break;
              } 
              if (sp.byteData[0] == 1 || sp.byteData[0] == 2) {
                // circling platform
                if (sp.byteData[0] == 1) {
                  // Mode 1 turns by -3 and mode 2 by +3 each frame, wrapping within 0..360, so one
                  // turn takes 120 frames. The position is the fixed-point centre plus the radius
                  // times TileMath cos and sin of the angle.
                  sp.shortData[2] = (short)(sp.shortData[2] - 3);
                  if (sp.shortData[2] < 0) {
                    sp.shortData[2] = (short)(sp.shortData[2] + 360);
                  }
                } else {
                  sp.shortData[2] = (short)(sp.shortData[2] + 3);
                  if (sp.shortData[2] > 360) {
                    sp.shortData[2] = (short)(sp.shortData[2] - 360);
                  }
                } 
                int xOffset = sp.byteData[1] * TileMath.cos(sp.shortData[2] << 5);
                int yOffset = sp.byteData[1] * TileMath.sin(sp.shortData[2] << 5);
                sp.setPos((sp.shortData[0] << 5) + xOffset, (sp.shortData[1] << 5) + yOffset);
                break;
              } 
              // Ping-pong travel at 1 pixel per frame per axis. A positive limit moves the offset
              // up to it, then the limit's sign flips and the offset returns to 0, with a pause of
              // row[5] at each end. Example: a limit of 96 takes 96 frames out and 96 back.
              if (sp.byteData[1] == 0) {
                int dx = 0;
                int dy = 0;
                if (sp.shortData[0] != 0) {
                  if (sp.shortData[0] > 0) {
                    if (sp.shortData[2] + 1 >= sp.shortData[0]) {
                      dx = sp.shortData[0] - sp.shortData[2];
                      sp.shortData[0] = (short)-sp.shortData[0];
                      sp.byteData[1] = (byte)stageData[stageIndex][sp.spare][5];
                    } else {
                      dx = 1;
                    } 
                  } else if (sp.shortData[2] - 1 <= 0) {
                    dx = -sp.shortData[2];
                    sp.shortData[0] = (short)-sp.shortData[0];
                    sp.byteData[1] = (byte)stageData[stageIndex][sp.spare][5];
                  } else {
                    dx = -1;
                  } 
                  sp.shortData[2] = (short)(sp.shortData[2] + dx);
                } 
                if (sp.shortData[1] != 0) {
                  if (sp.shortData[1] > 0) {
                    if (sp.shortData[3] + 1 >= sp.shortData[1]) {
                      dy = sp.shortData[1] - sp.shortData[3];
                      sp.shortData[1] = (short)-sp.shortData[1];
                      sp.byteData[1] = (byte)stageData[stageIndex][sp.spare][5];
                    } else {
                      dy = 1;
                    } 
                  } else if (sp.shortData[3] - 1 <= 0) {
                    dy = -sp.shortData[3];
                    sp.shortData[1] = (short)-sp.shortData[1];
                    sp.byteData[1] = (byte)stageData[stageIndex][sp.spare][5];
                  } else {
                    dy = -1;
                  } 
                  sp.shortData[3] = (short)(sp.shortData[3] + dy);
                } 
                sp.setPos(sp.posX + (dx << 5), sp.posY + (dy << 5));
                break;
              } 
              sp.byteData[1] = (byte)(sp.byteData[1] - 1);
              break;
            case 4:
            {
              // A platform pushed by byteData[0], which holds this frame's push and is cleared
              // after use. x moves toward the limit row[0] and stops there; y moves only when
              // row[1] is negative, from 0 down to that limit. With no push, and unless
              // byteData[1] is 1, it drifts back 1 pixel per frame toward its home.
              int dx = 0;
              int dy = 0;
              if (sp.byteData[0] != 0) {
                if (stageData[stageIndex][sp.spare][0] != 0) {
                  if (stageData[stageIndex][sp.spare][0] > 0) {
                    if (sp.byteData[0] > 0 && sp.shortData[0] < stageData[stageIndex][sp.spare][0]) {
                      dx = (sp.shortData[0] + sp.byteData[0] < stageData[stageIndex][sp.spare][0]) ? sp.byteData[0] : (stageData[stageIndex][sp.spare][0] - sp.shortData[0]);
                    } else if (sp.byteData[0] < 0 && sp.shortData[0] > 0) {
                      dx = (sp.shortData[0] + sp.byteData[0] > 0) ? sp.byteData[0] : -sp.shortData[0];
                    } 
                  } else if (sp.byteData[0] > 0 && sp.shortData[0] < 0) {
                    dx = (sp.shortData[0] + sp.byteData[0] < 0) ? sp.byteData[0] : -sp.shortData[0];
                  } else if (sp.byteData[0] < 0 && sp.shortData[0] > stageData[stageIndex][sp.spare][0]) {
                    dx = (sp.shortData[0] + sp.byteData[0] > stageData[stageIndex][sp.spare][0]) ? sp.byteData[0] : (stageData[stageIndex][sp.spare][0] - sp.shortData[0]);
                  } 
                  sp.shortData[0] = (short)(sp.shortData[0] + dx);
                } 
                if (stageData[stageIndex][sp.spare][1] < 0) {
                  if (stageData[stageIndex][sp.spare][0] < 0) {
                    sp.byteData[0] = (byte)-sp.byteData[0];
                  }
                  if (sp.byteData[0] > 0 && sp.shortData[1] > stageData[stageIndex][sp.spare][1]) {
                    dy = (sp.shortData[1] - sp.byteData[0] <= stageData[stageIndex][sp.spare][1]) ? (stageData[stageIndex][sp.spare][1] - sp.shortData[1]) : -sp.byteData[0];
                  } else if (sp.byteData[0] < 0 && sp.shortData[1] < 0) {
                    dy = -((sp.shortData[1] - sp.byteData[0] < 0) ? sp.byteData[0] : sp.shortData[1]);
                  } 
                  sp.shortData[1] = (short)(sp.shortData[1] + dy);
                } 
                sp.byteData[0] = 0;
                sp.nextCycFrame();
                sp.setPos(sp.posX + (dx << 5), sp.posY + (dy << 5));
              } else {
                if (sp.byteData[1] != 1 && (sp.shortData[0] != 0 || sp.shortData[1] < 0)) {
                  sp.nextCycFrame();
                  if (sp.shortData[0] > 0) {
                    sp.shortData[0] = (short)(sp.shortData[0] - 1);
                    dx = -1;
                  } else if (sp.shortData[0] < 0) {
                    sp.shortData[0] = (short)(sp.shortData[0] + 1);
                    dx = 1;
                  } 
                  if (sp.shortData[1] < 0) {
                    sp.shortData[1] = (short)(sp.shortData[1] + 1);
                    dy = 1;
                  } 
                  sp.setPos(sp.posX + (dx << 5), sp.posY + (dy << 5));
                } else {
                  break;
                } 
              } 
              // Climbers holding this platform are moved with it; then cupuleControl runs for the
              // player whenever the platform moves.
              if (dx != 0 || dy != 0) {
                if (player.leftHold != null && player.leftHold == sp || player.rightHold != null && player.rightHold == sp) {
                  player.movPlayerRevolving(world);
                }
                for (int j = enemySetup[stageIndex][0] - 1; j >= 0; j--) {
                  if (enemies[j].leftHold != null && enemies[j].leftHold == sp || enemies[j].rightHold != null && enemies[j].rightHold == sp) {
                    enemies[j].movPlayerRevolving(world);
                  }
                } 
                player.cupuleControl();
              } 
              break;
            }
            case 5:
            {
              int dx = 0;
              int dy = 0;
              // A springy variant. byteData[1] counts a push down, each count giving a step of
              // byteData[1]/3 - 1, and reaching a limit sets it to 3. With no push it goes
              // negative, down to -6, and the return step byteData[1]/3 ramps from 0 to 1 to 2
              // pixels per frame, since Java division rounds toward zero.
              if (sp.byteData[0] == 0 && sp.byteData[1] > 0) {
                sp.byteData[1] = (byte)(sp.byteData[1] - 1);
                sp.byteData[0] = (byte)(sp.byteData[1] / 3 - 1);
                if (sp.byteData[0] < 0) {
                  sp.byteData[0] = 0;
                }
              } 
              if (sp.byteData[0] != 0) {
                if (stageData[stageIndex][sp.spare][0] != 0) {
                  if (stageData[stageIndex][sp.spare][0] > 0) {
                    if (sp.shortData[0] + sp.byteData[0] < stageData[stageIndex][sp.spare][0]) {
                      dx = sp.byteData[0];
                    } else {
                      dx = stageData[stageIndex][sp.spare][0] - sp.shortData[0];
                      sp.byteData[1] = 3;
                    } 
                  } else if (sp.shortData[0] - sp.byteData[0] > stageData[stageIndex][sp.spare][0]) {
                    dx = -sp.byteData[0];
                  } else {
                    dx = stageData[stageIndex][sp.spare][0] - sp.shortData[0];
                    sp.byteData[1] = 3;
                  } 
                  sp.shortData[0] = (short)(sp.shortData[0] + dx);
                } 
                if (stageData[stageIndex][sp.spare][1] < 0) {
                  if (sp.shortData[1] - sp.byteData[0] > stageData[stageIndex][sp.spare][1]) {
                    dy = -sp.byteData[0];
                  } else {
                    dy = stageData[stageIndex][sp.spare][1] - sp.shortData[1];
                    sp.byteData[1] = 3;
                  } 
                  sp.shortData[1] = (short)(sp.shortData[1] + dy);
                } 
                sp.byteData[0] = 0;
                sp.setPos(sp.posX + (dx << 5), sp.posY + (dy << 5));
              } else if (sp.byteData[1] <= 0 && (sp.shortData[0] != 0 || sp.shortData[1] < 0)) {
                // The return never passes home: the last step is cut to the remaining offset and
                // the offset is set to 0.
                byte move = (byte)(sp.byteData[1] / 3);
                if (sp.shortData[0] > 0) {
                  if (sp.shortData[0] > -move) {
                    sp.shortData[0] = (short)(sp.shortData[0] + move);
                    dx = move;
                  } else {
                    dx = -sp.shortData[0];
                    sp.shortData[0] = 0;
                  } 
                } else if (sp.shortData[0] < 0) {
                  if (sp.shortData[0] < move) {
                    sp.shortData[0] = (short)(sp.shortData[0] - move);
                    dx = -move;
                  } else {
                    dx = -sp.shortData[0];
                    sp.shortData[0] = 0;
                  } 
                } 
                if (sp.shortData[1] < 0) {
                  if (sp.shortData[1] < move) {
                    sp.shortData[1] = (short)(sp.shortData[1] - move);
                    dy = -move;
                  } else {
                    dy = -sp.shortData[1];
                    sp.shortData[1] = 0;
                  } 
                } 
                sp.setPos(sp.posX + (dx << 5), sp.posY + (dy << 5));
                if (sp.byteData[1] > -6) {
                  sp.byteData[1] = (byte)(sp.byteData[1] - 1);
                }
              } 
              // Same carry as the pushed platform, but through movPlayer instead of
              // movPlayerRevolving.
              if (dx != 0 || dy != 0) {
                if (player.leftHold != null && player.leftHold == sp || player.rightHold != null && player.rightHold == sp) {
                  player.movPlayer(world);
                }
                for (int j = enemySetup[stageIndex][0] - 1; j >= 0; j--) {
                  if (enemies[j].leftHold != null && enemies[j].leftHold == sp || enemies[j].rightHold != null && enemies[j].rightHold == sp) {
                    enemies[j].movPlayer(world);
                  }
                } 
                player.cupuleControl();
              } 
              break;
            }
          } 
        } 
        for (int x = 0; x < world.spriteLists[3].length; x++) {
          CSSprite wave = world.spriteLists[3][x];
          // List-3 projectiles are dropped 10 pixels outside the view. Animation 1 means spent: it
          // falls with gravity 16 and blinks by toggling visibility until it leaves the view.
          if (isOutsideView(wave, 10)) {
            world.removeSprite(3, wave);
            x--;
          } else if (wave.animIndex == 1) {
            wave.speedY += 16;
            wave.movs();
            if (wave.visible) {
              wave.visible = false;
            } else {
              wave.visible = true;
            } 
          } else {
            int s0 = wave.speedX;
            int s1 = wave.speedY;
            // Moves against layer 4. Touching a list-6 sprite counts as code 32 and arms flags-2
            // exploders. With no contact it gets gravity 16 when byteData[0] is 0 and turns its
            // frames by direction.
            int code = world.moveSprite(wave, 4, true);
            if (world.checkSpriteContacts(wave, 0, world.spriteLists[6], 0, true)) {
              if (world.lastHitSprite.flags == 2) {
                world.lastHitSprite.byteData[0] = 1;
              }
              code = 32;
            } 
            if (code == 0) {
              if (wave.byteData[0] == 0) {
                wave.speedY += 16;
                if (wave.speedX > 0) {
                  wave.nextCycFrame();
                } else {
                  wave.previousCycFrame();
                } 
              } 
            } else {
              // Contact bits in priority order: 0x100 hits and knocks the sprite, 0x20 knocks it,
              // 0x2 bounces with 3/4 of the vertical speed reversed (speedY 200 becomes -150), 0xC
              // reverses x and 0x80 reverses y. Any contact then switches it to the spent
              // animation.
              if ((code & 0x100) != 0) {
                Climber.hitNPC(world, wave, world.lastHitSprite);
                Climber.knockAway(world.lastHitSprite, wave, 5);
              } else if ((code & 0x20) != 0) {
                Climber.knockAway(world.lastHitSprite, wave, 5);
              } else if ((code & 0x2) != 0) {
                wave.speedY = -s1 * 3 >> 2;
                wave.speedX = s0;
              } else if ((code & 0xC) != 0) {
                wave.speedX = -s0;
                wave.speedY = s1;
              } else if ((code & 0x80) != 0) {
                wave.speedY = -s1;
                wave.speedX = s0;
              } 
              wave.setCurrentAnimate(1);
            } 
          } 
        } 
        for (int x = 0; x < world.spriteLists[2].length; x++) {
          CSSprite shot;
          // Shots are dropped once 5 pixels outside the world, and once spent also when outside
          // the view. They move against layer 6; 0x100 contact arms an exploder and knocks it
          // away.
          if (isOutsideWorld(shot = world.spriteLists[2][x], 5)) {
            world.removeSprite(2, shot);
            x--;
          } else if (shot.animIndex == 1) {
            shot.speedY += 16;
            shot.movs();
            shot.visible = !shot.visible;
            if (isOutsideView(shot, 5)) {
              world.removeSprite(2, shot);
              x--;
            } 
          } else {
            int s0 = shot.speedX;
            int s1 = shot.speedY;
            int code;
            if ((code = world.moveSprite(shot, 6, true)) == 0) {
              if (shot.byteData[0] == 0) {
                shot.speedY += 16;
                if (shot.speedX > 0) {
                  shot.nextCycFrame();
                } else {
                  shot.previousCycFrame();
                } 
              } 
            } else {
              if ((code & 0x100) != 0) {
                if (world.lastHitSprite.flags == 2) {
                  world.lastHitSprite.byteData[0] = 1;
                }
                Climber.knockAway(world.lastHitSprite, shot, 5);
              } else if ((code & 0x2) != 0) {
                shot.speedY = -s1 * 3 >> 2;
                shot.speedX = s0;
              } else if ((code & 0xC) != 0) {
                shot.speedX = -s0;
                shot.speedY = s1;
              } else if ((code & 0x80) != 0) {
                shot.speedY = -s1;
                shot.speedX = s0;
              } 
              shot.setCurrentAnimate(1);
            } 
          } 
        } 
        for (int x = 0; x < world.spriteLists[4].length; x++) {
          CSSprite sp;
          // byteData[0] of 1 marks a knocked-off list-4 sprite. It drifts by its speed until out
          // of view. Flags 2 and 5 play their hit animation once and then clear the mark.
          if ((sp = world.spriteLists[4][x]).byteData[0] == 1) {
            if (isOutsideView(sp, 0)) {
              world.removeSprite(4, sp);
              x--;
              continue;
            } 
            if (sp.flags == 2 || sp.flags == 5) {
              if (sp.nextFrame()) {
                sp.byteData[0] = 0;
              }
            } else {
              sp.nextCycFrame();
            } 
            sp.movs();
            continue;
          } 
          switch (sp.flags) {
            case 0:
              // A walker driven by five-value groups. byteData[3] is the wait, byteData[1] the
              // turn flag, byteData[2] the next group and shortData the x and y travel left. With
              // no wait and no travel left, a set turn flag plays animation 1, mirrors and clears
              // the flag; otherwise the next group is loaded.
              if (sp.byteData[3] == 0) {
                if (sp.shortData[0] == 0 && sp.shortData[1] == 0) {
                  if (sp.byteData[1] == 1) {
                    sp.setCurrentAnimate(1);
                    if (sp.nextFrame()) {
                      sp.transFlip(Sprite.TRANS_MIRROR);
                      sp.setCurrentAnimate(0);
                      sp.byteData[1] = 0;
                    } 
                  } else {
                    if (sp.scaleX == 0) {
                      sp.scaleX = -1;
                    } else if (sp.scaleY == -1) {
                      sp.scaleY = 1;
                      sp.transFlip(Sprite.TRANS_MIRROR);
                      sp.scaleX = 1;
                    } 
                    sp.shortData[0] = (short)stageData[stageIndex][sp.spare][3 + sp.byteData[2] * 5];
                    sp.shortData[1] = (short)stageData[stageIndex][sp.spare][4 + sp.byteData[2] * 5];
                    sp.byteData[3] = (byte)(stageData[stageIndex][sp.spare][1 + sp.byteData[2] * 5] * (fastMode ? 2 : 1));
                    sp.byteData[1] = (byte)stageData[stageIndex][sp.spare][2 + sp.byteData[2] * 5];
                    sp.byteData[2] = (byte)stageData[stageIndex][sp.spare][0 + sp.byteData[2] * 5];
                  } 
                } else {
                  // Walks 2 pixels per frame, and the last step takes any odd remainder. Example:
                  // -180 takes 90 steps of -2; a remainder of -1 is taken as a single step,
                  // because -1 + 2 > 0.
                  if (sp.shortData[0] != 0) {
                    byte d = (sp.shortData[0] > 0) ? (byte)2 : (byte)-2;
                    if (sp.shortData[0] > 0 && sp.shortData[0] - d < 0 || sp.shortData[0] < 0 && sp.shortData[0] - d > 0) {
                      d = (byte)sp.shortData[0];
                      sp.shortData[0] = 0;
                    } else {
                      sp.shortData[0] = (short)(sp.shortData[0] - d);
                    } 
                    sp.setPos(sp.posX + (d << 5), sp.posY);
                  } 
                  if (sp.shortData[1] != 0) {
                    byte d = (sp.shortData[1] > 0) ? (byte)2 : (byte)-2;
                    if (sp.shortData[1] > 0 && sp.shortData[1] - d < 0 || sp.shortData[1] < 0 && sp.shortData[1] - d > 0) {
                      d = (byte)sp.shortData[1];
                      sp.shortData[1] = 0;
                    } else {
                      sp.shortData[1] = (short)(sp.shortData[1] - d);
                    } 
                    sp.setPos(sp.posX, sp.posY + (d << 5));
                  } 
                  sp.nextCycFrame();
                } 
              } else {
                sp.byteData[3] = (byte)(sp.byteData[3] - 1);
                sp.nextCycFrame();
              } 
              break;
            case 1:
              // A shooter: it idles for byteData[1] frames, then plays animation 1. On its last
              // frame it spawns sprite 11 moving 128 (4 pixels per frame) in the facing direction.
              // After that it reloads the wait from row[0], doubled in fast mode.
              if (sp.byteData[1] != 0) {
                sp.nextCycFrame();
                sp.byteData[1] = (byte)(sp.byteData[1] - 1);
              } else if (sp.animIndex == 0) {
                sp.setCurrentAnimate(1);
              } else if (sp.nextFrame()) {
                sp.byteData[1] = (byte)(stageData[stageIndex][sp.spare][0] * (fastMode ? 2 : 1));
                sp.setCurrentAnimate(0);
              } else if (sp.frameIndex == sp.frames[sp.animIndex].length - 1) {
                world.addSprite(4, CSACTWorld.sprites[11].clone());
                world.spriteLists[4][world.spriteLists[4].length - 1].setPos(sp.posX, sp.posY);
                world.spriteLists[4][world.spriteLists[4].length - 1].speedX = ((sp.scaleX == 1) ? 1 : -1) * 128;
              } 
              break;
            case 4:
              // A dropper: after the wait it plays animation 0 and on its last frame drops sprite
              // 9, 6 pixels (192) to the right, falling at 128. Animation 1 then plays before the
              // wait restarts.
              if (sp.byteData[1] != 0) {
                sp.byteData[1] = (byte)(sp.byteData[1] - 1);
              } else if (sp.animIndex == 0) {
                if (sp.nextFrame()) {
                  sp.setCurrentAnimate(1);
                } else if (sp.frameIndex == sp.frames[sp.animIndex].length - 1) {
                  world.addSprite(4, CSACTWorld.sprites[9].clone());
                  world.spriteLists[4][world.spriteLists[4].length - 1].setPos(sp.posX + 192, sp.posY);
                  world.spriteLists[4][world.spriteLists[4].length - 1].speedY = 128;
                } 
              } else if (sp.nextFrame()) {
                sp.byteData[1] = (byte)(stageData[stageIndex][sp.spare][0] * (fastMode ? 2 : 1));
                sp.setCurrentFrame(0, 0);
              } 
              break;
            case 2:
            case 5:
              // Flying list-4 projectiles move against layer 6 while within 20 pixels of the view.
              // Hitting something starts the hit animation and sets the knocked-off mark. One
              // already on animation 1, or one out of view, is removed.
              if (!isOutsideView(sp, 20)) {
                if (world.moveSprite(sp, 6, true) != 0) {
                  sp.setCurrentAnimate(1);
                  sp.byteData[0] = 1;
                  break;
                } 
                if (sp.animIndex != 1) {
                  break;
                }
              } 
              world.removeSprite(4, sp);
              x--;
              break;
          } 
        } 
        // Tile span covered by the player's collision box (group 0), used to collect coin tiles of
        // type 3.
        int col = (player.drawX + player.currentGroup.getLeft(0)) / world.tileWidth;
        int maxCol = (player.drawX + player.currentGroup.getLeft(0) + player.currentGroup.getWidth(0) - 1) / world.tileWidth;
        int row = (player.drawY + player.currentGroup.getTop(0)) / world.tileHeight;
        int maxRow = (player.drawY + player.currentGroup.getTop(0) + player.currentGroup.getHeight(0) - 1) / world.tileHeight;
        if (row < 0) {
          row = 0;
        } else if (maxRow >= world.mapHeight) {
          maxRow = world.mapHeight - 1;
        } 
        for (int c = col; c <= maxCol; c++) {
          for (int r = row; r <= maxRow; r++) {
            // Each coin tile gives 10 sparkles at the tile centre, a coin, and is cleared with
            // placeBlock(-1).
            if (world.getTileType(c, r) == 3) {
              for (int i = 0; i < 10; i++) {
                Effect effect;
                (effect = new Effect()).images = coinEffect;
                effect.addFrames(coinEffectData);
                effect.restartAt(c * world.tileWidth + (world.tileWidth >> 1) + camera.viewX - camera.scrollX << 5, r * world.tileHeight + (world.tileWidth >> 1) + camera.viewY - camera.scrollY << 5);
                effectList.add(effect);
              } 
              player.outOfPrize(c, r, world, this.leftHeld, this.rightHeld);
              world.placeBlock(-1, c, r);
              coins = (short)(coins + 1);
            } 
          } 
        } 
        for (int i = world.getSpriteList(0).length - 1; i >= 0; i--) {
          CSSprite sp;
          // Contacts with list-0 sprites, by flagsHigh. A flagsHigh of 4 hurts unless the player
          // is flashing; a launched player hits it instead. Flags 2 and 5 also take the hit
          // animation. Losing the last life sets nextState 2, the death state.
          if ((sp = world.getSpriteList(0)[i]).flagsHigh == 4) {
            if (!player.flashing && CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
              if (player.launched) {
                Climber.hitNPC(world, player, sp);
              } else {
                if (sp.flags == 2 || sp.flags == 5) {
                  sp.setCurrentAnimate(1);
                  sp.byteData[0] = 1;
                } 
                lives = (byte)(lives - 1);
                if (lives == 0) {
                  player.playerBeInjured(world, sp);
                  nextState = 2;
                } else {
                  player.playerBeInjured(world, sp);
                  shakeFrames = -2;
                  if (MainCanvas.getStat(2) == 1) {
                    Platform.vibrate(200);
                  }
                } 
              } 
            } 
          } else if (sp.flagsHigh == 2) {
            // flagsHigh 2 costs a life only when the player is not launched, and it always knocks
            // the player away and switches to animation 1.
            if (!player.flashing && CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
              if (!player.launched) {
                lives = (byte)(lives - 1);
                if (lives == 0) {
                  player.playerBeInjured(world, sp);
                  nextState = 2;
                } else {
                  player.playerBeInjured(world, sp);
                } 
              } 
              Climber.knockAway(player, sp, 5);
              sp.setCurrentAnimate(1);
            } 
          } else if (sp.flagsHigh == 8) {
            switch (sp.flags) {
              case 0:
                // This fires only once per stage run, on first contact. hasKey also adds 6 to the
                // status bar frame.
                if (!hasKey && CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
                  hasKey = true;
                  sp.setCurrentAnimate(1);
                  // Once taken, the key flies toward the view origin, covering one eighth of the
                  // distance as speed (shift 3 right, then 5 left into fixed point), and is
                  // removed when its animation ends.
                  sp.speedX = (camera.scrollX + camera.viewX - sp.drawX >> 3 << 5);
                  sp.speedY = (camera.scrollY + camera.viewY - sp.drawY >> 3 << 5);
                } 
                if (hasKey) {
                  sp.movs();
                  if (sp.nextFrame()) {
                    world.removeSprite(8, sp);
                  } 
                  break;
                } 
                sp.nextCycFrame();
                break;
              case 1:
                if (hasKey) {
                  sp.nextCycFrame();
                  // The exit works only with hasKey and only while the player has animIndex 1.
                  // The stats saved are 5 current stage, 6 coins, 7 lives, and 4 highest stage
                  // reached.
                  if (player.animIndex == 1 && CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
                    stageIndex++;
                    savedStage = (byte)stageIndex;
                    MainCanvas.setStat(5, stageIndex);
                    MainCanvas.setStat(7, lives);
                    MainCanvas.setStat(6, coins);
                    if (stageIndex > MainCanvas.getStat(4)) {
                      MainCanvas.setStat(4, stageIndex);
                    }
                    MainCanvas.saveStats();
                    activeTrigger = -1;
                    MainCanvas.requestTransition(0);
                    nextState = 0;
                  } 
                } 
                break;
              case 2:
              case 3:
                if (sp.speedX != 0) {
                  if (sp.nextFrame()) {
                    sp.movs();
                    sp.byteData[0] = (byte)(sp.byteData[0] - (sp.speedX >> 5));
                    if (Math.abs(sp.byteData[0]) < Math.abs(sp.speedX >> 5)) {
                      sp.byteData[0] = 0;
                      sp.speedX = 0;
                      sp.setCurrentFrame(sp.animIndex, 0);
                    } 
                    sp.byteData[1] = (byte)(sp.byteData[1] + 1);
                    if (sp.byteData[1] == 3) {
                      spawnEffect(true, ((sp.speedX > 0) ? -1 : 1) * 15, -2, sp.drawX - camera.scrollX + camera.viewX + sp.scaleX * 30, sp.drawY - camera.scrollY + camera.viewY - 6);
                      sp.byteData[1] = 0;
                    } 
                  } else if (sp.frameIndex / 3 == 1) {
                    spawnEffect(false, sp.scaleX * 15, -2, sp.drawX - camera.scrollX + camera.viewX + sp.scaleX * 30, sp.drawY - camera.scrollY + camera.viewY - 6);
                  } 
                  break;
                } 
                if (CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
                  // A sprite kicked by the player runs 35 to 90 pixels left or right at random,
                  // and turns the other way if the end, with 30 pixels of reach, would leave the
                  // world. Example: x 20, left, 50 pixels gives 20 - 50 - 30 = -60, so it runs
                  // right. Flags 2 runs at 6 and flags 3 at 4 pixels per frame.
                  int length = Platform.random(35, 90);
                  int xChange = Platform.random(0, 1) * 2 - 1;
                  int dst;
                  if ((dst = sp.drawX + xChange * length + ((xChange > 0) ? 30 : -30)) < 0 || dst > world.pixelWidth) {
                    xChange = -xChange;
                  }
                  sp.byteData[0] = (byte)(xChange * length);
                  sp.speedX = xChange * ((sp.flags == 2) ? 6 : 4) << 5;
                } 
                break;
              case 4:
                // Idles for a random 50 to 150 frames between plays of its animation. Touching its
                // group 0 ends the idle at once, and touching group 1 mirrors it.
                if (sp.intData[0] == 0) {
                  if (sp.nextFrame()) {
                    sp.intData[0] = Platform.random(50, 150);
                    sp.setCurrentFrame(sp.animIndex, 0);
                  } 
                } else {
                  sp.intData[0] = sp.intData[0] - 1;
                  if (CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
                    sp.intData[0] = 0;
                  } else if (CSACTWorld.checkSpriteContact(player, 0, sp, 1, true)) {
                    sp.transFlip(Sprite.TRANS_MIRROR);
                  } 
                } 
                break;
            } 
          } 
        } 
        // Dropping 10 pixels out of view costs a life and restarts the stage through a transition.
        // With no lives left, state 3 shows game over without the hit animation of state 2.
        if (!MainCanvas.transitioning && isOutsideView(player, 10)) {
          lives = (byte)(lives - 1);
          if (lives > 0) {
            nextState = 0;
            MainCanvas.requestTransition(0);
            break;
          } 
          nextState = 3;
        } 
        break;
      }
      case 2:
      case 3:
        // On the first frame of death: stop holds, vibrate for 1000 when stat 2 is 1, hide the
        // hands, and start animation 4 with a small sideways speed of 16 and no vertical speed.
        if (player.animIndex != 4) {
          player.cupuleControl();
          if (MainCanvas.getStat(2) == 1) {
            Platform.vibrate(1000);
          }
          player.changeHandVisible(false);
          player.setCurrentAnimate(4);
          if (player.speedX > 0) {
            player.transFlip(Sprite.TRANS_MIRROR);
            player.speedX = 16;
          } else {
            player.speedX = -16;
          } 
          player.speedY = 0;
          timer = 0;
          break;
        } 
        // State 2 lets the player fall with gravity 8 until the animation ends; state 3 skips
        // that. timer then counts down to -10, which makes paint show the game-over image, and key
        // 262176 then opens screen 2.
        if (state == 3 || player.nextFrame()) {
          if (timer == -10) {
            if (MainCanvas.isPressed(262176)) {
              MainCanvas.requestScreen(2);
            }
            break;
          } 
          timer--;
          break;
        } 
        player.movs();
        player.speedY += 8;
        break;
      case 4:
        // Boss intro: only message 15, spoken from the left. Confirming it ends the cutscene at
        // once.
        if (inCutscene) {
          if (!MainCanvas.transitioning) {
            controlPlayer(player, false, false, false, false);
            if (timer > 0) {
              if (!portrait.visible) {
                portrait.visible = true;
                if (messageIndex == 15) {
                  portrait.setCurrentFrame(0, 2);
                  portrait.setPos(0, viewHeight - 13 << 5);
                } 
                portrait.intData[0] = 0;
              } else if (messageIndex == 15) {
                portrait.intData[0] = portrait.intData[0] + 1;
                if (portrait.intData[0] < 62) {
                  if (portrait.intData[0] % 4 > 1) {
                    portrait.setCurrentFrame(0, 3);
                    if (portrait.intData[0] % 15 == 0) {
                      portrait.intData[0] = portrait.intData[0] + 2;
                    }
                  } else {
                    portrait.setCurrentFrame(0, 2);
                  } 
                } else if (portrait.intData[0] % 50 < 3) {
                  portrait.setCurrentFrame(0, 4);
                } else {
                  portrait.setCurrentFrame(0, 2);
                } 
              } 
              if (dialog.advanceText() && MainCanvas.isPressed(262176)) {
                inCutscene = false;
                portrait = null;
              } 
            } else {
              timer++;
            } 
          } 
          break;
        } 
        // Health 0 starts a scripted defeat driven by timer. Frames 0 to 20 jitter the boss by +2,
        // 0, -2 with sparks; 22 is a burst; 23 throws three pieces and hides the boss; 60 moves to
        // the ending stage 24.
        if (bossSprite.byteData[0] == 0) {
          // boss defeated: shake, burst and disappear
          controlPlayer(player, false, false, false, false);
          if (timer < 21) {
            bossSprite.setPos(bossSprite.posX + ((1 - timer % 3) * 2 << 5), bossSprite.posY);
            if (timer % 6 == 2) {
              spawnEffect(false, 10, -12, bossSprite.drawX - camera.scrollX + camera.viewX + 8, bossSprite.drawY - camera.scrollY + camera.viewY - 15);
              spawnEffect(false, 8, -10, bossSprite.drawX - camera.scrollX + camera.viewX + 8, bossSprite.drawY - camera.scrollY + camera.viewY + 15);
            } else if (timer % 6 == 5) {
              spawnEffect(false, -10, -12, bossSprite.drawX - camera.scrollX + camera.viewX - 8, bossSprite.drawY - camera.scrollY + camera.viewY - 15);
              spawnEffect(false, -8, -10, bossSprite.drawX - camera.scrollX + camera.viewX - 8, bossSprite.drawY - camera.scrollY + camera.viewY + 15);
            } 
            if (timer == 15 && bossSprite.scaleX == 1) {
              bossSprite.transFlip(Sprite.TRANS_MIRROR);
            }
          } else if (timer == 22) {
            for (int j = 0; j < 8; j++) {
              int s0 = ((j / 2 % 2 == 0) ? 1 : -1) * ((j < 4) ? 1 : 2);
              int s1 = ((j % 2 == 0) ? 1 : -1) * ((j < 4) ? 2 : 1);
              spawnEffect(false, s0 * 8, s1 * 8, bossSprite.drawX - camera.scrollX + camera.viewX + s0 * 3, bossSprite.drawY - camera.scrollY + camera.viewY + s1 * 6);
            } 
          } else if (timer == 23) {
            for (int i = 0; i < 3; i++) {
              Effect effect;
              (effect = new Effect()).images = bossEffect;
              // Pieces 0, 1 and 2 fly with x speed -3, 3 and 0 and y speed -6, -5 and -4, and
              // start 30 pixels apart vertically around the boss.
              effect.addFrame(new short[] { 24, (short)(((i == 0) ? -3 : ((i == 1) ? 3 : 0)) << 5), (short)(-4 - (2 - i) << 5) });
              effect.addFrame(new short[] { 1024, (short)i });
              effect.addFrames(bossEffectData);
              effect.restartAt(bossSprite.drawX - camera.scrollX + camera.viewX << 5, bossSprite.drawY - camera.scrollY + camera.viewY - (i - 1) * 30 << 5);
              effectList.add(effect);
            } 
            bossSprite.visible = false;
          } else if (timer == 60) {
            stageIndex = 24;
            MainCanvas.requestTransition(0);
            nextState = 0;
          } 
          timer++;
          break;
        } 
        controlPlayer(player, this.leftPressed, this.rightPressed, this.leftHeld, this.rightHeld);
        if (MainCanvas.isPressed(1) && coins >= 10 && lives < 5) {
          coins = (short)(coins - 10);
          lives++;
          for (int k = 0; k < 13; k++) {
            Effect effect;
            (effect = new Effect()).images = hitEffect;
            effect.addFrames(hitSparkData);
            effect.restartAt(player.drawX - camera.scrollX + camera.viewX + Platform.random(-12, 12) << 5, player.drawY - camera.scrollY + camera.viewY + Platform.random(-18, 18) << 5);
            effectList.add(effect);
          } 
        } 
        // The boss turns 30 pixels from the world edges. With byteData[1] at 0, byteData[2] counts
        // 31 idle frames before each single jump.
        if (bossSprite.scaleX == -1 && bossSprite.drawX < 30 || bossSprite.scaleX == 1 && bossSprite.drawX > world.pixelWidth - 30) {
          bossSprite.transFlip(Sprite.TRANS_MIRROR);
        } else if (bossSprite.byteData[2] <= 30 && bossSprite.byteData[1] == 0) {
          bossSprite.byteData[2] = (byte)(bossSprite.byteData[2] + 1);
        } else if (Math.abs(bossSprite.byteData[1]) == 4) {
          // When |byteData[1]| is 4, that animation plays out, then the value becomes ±3 and idle
          // restarts; a negative value also mirrors the boss.
          if (bossSprite.nextFrame()) {
            bossSprite.setCurrentFrame(0, 0);
            if (bossSprite.byteData[1] < 0) {
              bossSprite.transFlip(Sprite.TRANS_MIRROR);
            }
            bossSprite.byteData[1] = (byte)((bossSprite.byteData[1] > 0) ? 3 : -3);
            bossSprite.byteData[2] = 0;
          } 
        } else if (!bossSprite.nextFrame()) {
          // During the jump animation, frame 2 kicks up dust, and frames after 3 except the last
          // slide the boss 3 pixels (96) per frame against layer 6.
          if (bossSprite.frameIndex == 2) {
            for (int j = 0; j < 2; j++) {
              spawnEffect(true, ((j == 0) ? -1 : 1) * 12, -2, bossSprite.drawX - camera.scrollX + camera.viewX + ((j == 0) ? -1 : 1) * 10, bossSprite.drawY - camera.scrollY + camera.viewY + 37);
            }
          } 
          if (bossSprite.frameIndex > 3 && bossSprite.frameIndex != bossSprite.frames[bossSprite.animIndex].length - 1) {
            bossSprite.speedX = bossSprite.scaleX * 96;
            world.moveSprite(bossSprite, 6, true);
            bossSprite.speedX = 0;
          } 
        } else {
          // Landing: vertical shake for 6 frames and a vibration of 800 when stat 2 is 1. A
          // nonzero byteData[1] steps toward 0, so ±3 gives three more jumps; at 0 the idle
          // counter restarts. Ten dust effects are spread around the feet.
          shakeFrames = 6;
          if (MainCanvas.getStat(2) == 1) {
            Platform.vibrate(800);
          }
          bossSprite.setCurrentFrame(0, 0);
          if (bossSprite.byteData[1] == 0) {
            bossSprite.byteData[2] = 0;
          } else {
            bossSprite.byteData[1] = (byte)(bossSprite.byteData[1] - ((bossSprite.byteData[1] > 0) ? 1 : -1));
          } 
          for (int j = 0; j < 10; j++) {
            boolean land;
            int s0, s1, x, y;
            if (j < 4) {
              land = false;
              s0 = ((j % 2 == 0) ? -1 : 1) * ((j < 2) ? 12 : 20);
              s1 = -2;
              x = bossSprite.drawX - camera.scrollX + camera.viewX + ((j % 2 == 0) ? -1 : 1) * ((j < 2) ? 3 : 8);
              y = bossSprite.drawY - camera.scrollY + camera.viewY + 37;
            } else {
              land = true;
              s0 = ((j % 2 == 0) ? -1 : 1) * ((j < 6) ? 5 : ((j < 8) ? 14 : 8));
              s1 = (j < 6) ? -12 : ((j < 8) ? -6 : -8);
              x = bossSprite.drawX - camera.scrollX + camera.viewX + ((j % 2 == 0) ? -1 : 1) * 12;
              y = bossSprite.drawY - camera.scrollY + camera.viewY + ((j < 6) ? 33 : ((j < 8) ? 18 : -10));
            } 
            spawnEffect(land, s0, s1, x, y);
          } 
        } 
        // Contact counts only when touchBoss returns true; the last life goes to state 2.
        if (CSACTWorld.checkSpriteContact(player, 0, bossSprite, 0, true) && player.touchBoss(world, bossSprite)) {
          lives = (byte)(lives - 1);
          if (lives == 0) {
            nextState = 2;
            break;
          } 
          shakeFrames = -2;
          if (MainCanvas.getStat(2) == 1) {
            Platform.vibrate(200);
          }
        } 
        break;
      case 5:
      {
        if (inCutscene) {
          if (!MainCanvas.transitioning) {
            controlPlayer(player, false, false, false, false);
            if (timer > 10) {
              // Messages 0 to 4 pick the control scheme. At message 2, holding key 16 and pressing
              // 64 within 300 frames picks classic (stat 3 = 1). Releasing 16 after 40 frames, or
              // holding it past 300, picks fast (stat 3 = 0). From 3 or 4, key 1 goes back to
              // message 1, and confirming goes to message 5 with a clearing transition.
              if (messageIndex < 5) {
                int previousIndex = messageIndex;
                if (messageIndex == 0) {
                  if (dialog.advanceText() && MainCanvas.isPressed(262176)) {
                    messageIndex++;
                    dialog.setText(messages[messageIndex]);
                  } 
                } else if (messageIndex > 2) {
                  if (MainCanvas.isPressed(1)) {
                    timer = 16;
                    messageIndex = 1;
                    dialog.setText(messages[messageIndex]);
                  } else if (dialog.advanceText() && MainCanvas.isPressed(262176)) {
                    messageIndex = 5;
                    inCutscene = false;
                    stageClearing = true;
                    timer = 0;
                    MainCanvas.requestTransition(0);
                  } 
                } else {
                  // keeps the text running; the result is not needed here
                  dialog.advanceText();
                  if (messageIndex == 1 && MainCanvas.isPressed(16)) {
                    messageIndex++;
                    dialog.setText(messages[messageIndex]);
                  } else if (messageIndex == 2) {
                    timer++;
                    if (MainCanvas.wasHeld(16) && timer < 300) {
                      if (MainCanvas.isPressed(64)) {
                        messageIndex = 4;
                        dialog.setText(messages[messageIndex]);
                        fastMode = false;
                        MainCanvas.setStat(3, 1);
                        MainCanvas.saveStats();
                      } 
                    } else if (timer > 40) {
                      messageIndex = 3;
                      dialog.setText(messages[messageIndex]);
                      fastMode = true;
                      MainCanvas.setStat(3, 0);
                      MainCanvas.saveStats();
                    } 
                  } 
                } 
                // A changed line restarts the talk count at 20, so it animates for 42 frames
                // instead of 62.
                if (previousIndex != messageIndex) {
                  portrait.intData[0] = 20;
                } 
              } else if (dialog.advanceText() && MainCanvas.isPressed(262176)) {
                // Message 17 does not advance here; it waits for the coin check below. At 6, 11,
                // 20 and 22 the dialog goes on, and fast mode skips 11. Reaching 9, 10 or 16
                // switches to stage 22 or 23. Any other index returns control to the player, and
                // 14 becomes 15.
                if (messageIndex != 17) {
                  messageIndex++;
                }
                if (messageIndex == 6 || messageIndex == 11 || messageIndex == 20 || messageIndex == 22) {
                  if (fastMode && messageIndex == 11) {
                    messageIndex++;
                  }
                  dialog.setText(messages[messageIndex]);
                  portrait.visible = false;
                } else if (messageIndex == 9 || messageIndex == 10 || messageIndex == 16) {
                  stageIndex = (messageIndex == 9 || messageIndex == 10) ? 22 : 23;
                  MainCanvas.requestTransition(0);
                  nextState = 0;
                } else {
                  inCutscene = false;
                  if (messageIndex == 14) {
                    messageIndex++;
                  }
                } 
              } 
              // Messages 5, 18 and 22 are spoken from the left with frames 2 to 4; the rest from
              // the right with frames 0 and 1. A portrait shown outside a cutscene is hidden
              // again.
              if (!portrait.visible) {
                portrait.visible = true;
                if (messageIndex == 5 || messageIndex == 18 || messageIndex == 22) {
                  portrait.setCurrentFrame(0, 2);
                  portrait.setPos(0, viewHeight - 13 << 5);
                } else {
                  portrait.setCurrentFrame(0, 0);
                  portrait.setPos(5632, viewHeight - 14 << 5);
                } 
                portrait.intData[0] = 0;
              } else if (inCutscene) {
                if (messageIndex == 5 || messageIndex == 18 || messageIndex == 22) {
                  portrait.intData[0] = portrait.intData[0] + 1;
                  if (portrait.intData[0] < 62) {
                    if (portrait.intData[0] % 4 > 1) {
                      portrait.setCurrentFrame(0, 3);
                      if (portrait.intData[0] % 15 == 0) {
                        portrait.intData[0] = portrait.intData[0] + 2;
                      }
                    } else {
                      portrait.setCurrentFrame(0, 2);
                    } 
                  } else if (portrait.intData[0] % 50 < 3) {
                    portrait.setCurrentFrame(0, 4);
                  } else {
                    portrait.setCurrentFrame(0, 2);
                  } 
                } else {
                  portrait.intData[0] = portrait.intData[0] + 1;
                  if (portrait.intData[0] < 62) {
                    if (portrait.intData[0] % 4 > 1) {
                      portrait.setCurrentFrame(0, 1);
                      if (portrait.intData[0] % 15 == 0) {
                        portrait.intData[0] = portrait.intData[0] + 2;
                      }
                    } else {
                      portrait.setCurrentFrame(0, 0);
                    } 
                  } else {
                    portrait.setCurrentFrame(0, 0);
                  } 
                } 
              } else {
                portrait.visible = false;
              } 
            } else {
              timer++;
            } 
          } 
          break;
        } 
        // Free play in the tutorial. The list-0 scan is backward, so with several flags-6 sprites
        // the one at the lowest index becomes king.
        CSSprite king = null;
        controlPlayer(player, this.leftPressed, this.rightPressed, this.leftHeld, this.rightHeld);
        if (MainCanvas.isPressed(1) && coins >= 10 && lives < 5) {
          coins = (short)(coins - 10);
          lives++;
          for (int k = 0; k < 13; k++) {
            Effect effect;
            (effect = new Effect()).images = hitEffect;
            effect.addFrames(hitSparkData);
            effect.restartAt(player.drawX - camera.scrollX + camera.viewX + Platform.random(-12, 12) << 5, player.drawY - camera.scrollY + camera.viewY + Platform.random(-18, 18) << 5);
            effectList.add(effect);
          } 
        } 
        for (int j = world.getSpriteList(0).length - 1; j >= 0; j--) {
          CSSprite sp;
          switch ((sp = world.getSpriteList(0)[j]).flags) {
            case 0:
              if (sp.flagsHigh == 8) {
                if (!hasKey && CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
                  hasKey = true;
                  sp.setCurrentAnimate(1);
                  sp.speedX = (camera.scrollX + camera.viewX - sp.drawX >> 3 << 5);
                  sp.speedY = (camera.scrollY + camera.viewY - sp.drawY >> 3 << 5);
                } 
                if (hasKey) {
                  sp.movs();
                  if (sp.nextFrame()) {
                    world.removeSprite(8, sp);
                  } 
                  break;
                } 
                sp.nextCycFrame();
              } 
              break;
            case 1:
              if (hasKey) {
                sp.nextCycFrame();
                if (player.animIndex == 1 && CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
                  // With cheatMode set, the exit goes to stage 1, saves, and records stage 1 as
                  // the best only when none is recorded. Otherwise the exit opens screen 2.
                  if (cheatMode) {
                    portrait = null;
                    stageIndex = 1;
                    savedStage = (byte)stageIndex;
                    MainCanvas.setStat(7, lives);
                    MainCanvas.setStat(6, coins);
                    MainCanvas.setStat(5, stageIndex);
                    if (MainCanvas.getStat(4) == 0) {
                      MainCanvas.setStat(4, stageIndex);
                    }
                    MainCanvas.saveStats();
                    MainCanvas.requestTransition(0);
                    nextState = 0;
                    break;
                  } 
                  MainCanvas.requestScreen(2);
                } 
              } 
              break;
            case 2:
              if (sp.byteData[0] == 1) {
                int degree = TileMath.angleOf(player.posY - sp.posY, sp.posX - player.posX) >> 5;
                int i;
                for (i = shotEffect.getCount() - 1; i >= 0; i--) {
                  int shotDegree = Platform.random(degree - ((i < 4) ? 60 : 100), degree + ((i < 4) ? 60 : 100));
                  int speed = Platform.random((i < 4) ? 8 : 14, (i < 4) ? 12 : 20);
                  int speedX = TileMath.cos(shotDegree << 5) * speed >> 5;
                  int speedY = -(TileMath.sin(shotDegree << 5) * speed >> 5);
                  Effect effect;
                  (effect = new Effect()).images = shotEffect;
                  effect.addFrame(new short[] { 24, (short)(speedX << 5), (short)(speedY << 5) });
                  effect.addFrame(new short[] { 1024, (short)i });
                  effect.addFrames(shotData);
                  effect.restartAt(sp.drawX - camera.scrollX + camera.viewX << 5, sp.drawY - camera.scrollY + camera.viewY - 14 << 5);
                  effectList.add(effect);
                } 
                world.removeSprite(6, sp);
                shakeFrames = -2;
                if (MainCanvas.getStat(2) == 1) {
                  Platform.vibrate(200);
                }
              } 
              break;
            case 3:
              if (sp.flagsHigh == 6 && sp.frameIndex != 0 && sp.nextFrame()) {
                sp.setCurrentFrame(sp.animIndex, 0);
              }
              break;
            case 6:
              king = sp;
              break;
          } 
        } 
        int col = (player.drawX + player.currentGroup.getLeft(0)) / world.tileWidth;
        int maxCol = (player.drawX + player.currentGroup.getLeft(0) + player.currentGroup.getWidth(0) - 1) / world.tileWidth;
        int row = (player.drawY + player.currentGroup.getTop(0)) / world.tileHeight;
        int maxRow = (player.drawY + player.currentGroup.getTop(0) + player.currentGroup.getHeight(0) - 1) / world.tileHeight;
        if (row < 0) {
          row = 0;
        } else if (maxRow >= world.mapHeight) {
          maxRow = world.mapHeight - 1;
        } 
        for (int c = col; c <= maxCol; c++) {
          for (int r = row; r <= maxRow; r++) {
            if (world.getTileType(c, r) == 3) {
              for (int i = 0; i < 10; i++) {
                Effect effect;
                (effect = new Effect()).images = coinEffect;
                effect.addFrames(coinEffectData);
                effect.restartAt(c * world.tileWidth + (world.tileWidth >> 1) + camera.viewX - camera.scrollX << 5, r * world.tileHeight + (world.tileWidth >> 1) + camera.viewY - camera.scrollY << 5);
                effectList.add(effect);
              } 
              player.outOfPrize(c, r, world, this.leftHeld, this.rightHeld);
              world.placeBlock(-1, c, r);
              coins = (short)(coins + 1);
            } 
          } 
        } 
        // The king answers only at matching coin counts: 4 at 7, 7 at 8, 11 at 12 or 13, 13 at 15,
        // and 16 or 6 at 17. It also answers at 19, or at 21 with hasKey. In every case the
        // player must have animIndex 1.
        if ((coins == 4 && messageIndex == 7 || coins == 7 && messageIndex == 8 || coins == 11 && (messageIndex == 12 || messageIndex == 13) || coins == 13 && messageIndex == 15 || coins == 16 && messageIndex == 17 || (coins == 6 && messageIndex == 17) || messageIndex == 19 || (hasKey && messageIndex == 21)) && player.animIndex == 1 && CSACTWorld.checkSpriteContact(player, 0, king, 0, true)) {
          switch (messageIndex) {
            case 7:
              stageClearing = true;
              timer = 0;
              MainCanvas.requestTransition(0);
              break;
            case 8:
              inCutscene = true;
              if (fastMode) {
                messageIndex++;
              }
              break;
            case 12:
            case 13:
              stageClearing = true;
              timer = 0;
              MainCanvas.requestTransition(0);
              messageIndex++;
              break;
            case 15:
              inCutscene = true;
              break;
            case 17:
              if (coins == 16) {
                stageClearing = true;
                timer = 0;
                MainCanvas.requestTransition(0);
                break;
              } 
              messageIndex++;
              inCutscene = true;
              break;
            case 19:
            case 21:
              stageClearing = true;
              timer = 0;
              MainCanvas.requestTransition(0);
              break;
          } 
          dialog.setText(messages[messageIndex]);
        } 
        break;
      }
      case 6:
      {
        if (inCutscene) {
          if (!MainCanvas.transitioning) {
            controlPlayer(player, false, false, false, false);
            if (timer > 10) {
              // Ending dialog. Reaching message 2 hands control back for the push; reaching 9
              // saves stage 1 with the current coins and lives and opens screen 2.
              if (dialog.advanceText() && MainCanvas.isPressed(262176)) {
                messageIndex++;
                if (messageIndex == 2) {
                  inCutscene = false;
                  dialog.setText(messages[messageIndex]);
                  timer = 0;
                } else if (messageIndex == 9) {
                  stageIndex = 1;
                  MainCanvas.setStat(5, stageIndex);
                  MainCanvas.setStat(7, lives);
                  MainCanvas.setStat(6, coins);
                  MainCanvas.saveStats();
                  MainCanvas.requestScreen(2);
                } else {
                  dialog.setText(messages[messageIndex]);
                  portrait.visible = false;
                } 
              } 
              // Messages 0, 3, 5 and 7 show a second speaker on the right with frames 5 and 6; the
              // rest use the left-side frames 2 to 4, with the blink.
              if (!portrait.visible) {
                portrait.visible = true;
                switch (messageIndex) {
                  case 0:
                  case 3:
                  case 5:
                  case 7:
                    portrait.setCurrentFrame(0, 5);
                    portrait.setPos(5632, viewHeight - 14 << 5);
                    break;
                  case 1:
                  case 2:
                  case 4:
                  case 6:
                  case 8:
                    portrait.setCurrentFrame(0, 2);
                    portrait.setPos(0, viewHeight - 13 << 5);
                    break;
                } 
                portrait.intData[0] = 0;
              } else if (inCutscene) {
                switch (messageIndex) {
                  case 0:
                  case 3:
                  case 5:
                  case 7:
                    portrait.intData[0] = portrait.intData[0] + 1;
                    if (portrait.intData[0] < 62) {
                      if (portrait.intData[0] % 4 > 1) {
                        portrait.setCurrentFrame(0, 6);
                        if (portrait.intData[0] % 15 == 0) {
                          portrait.intData[0] = portrait.intData[0] + 2;
                        }
                        break;
                      } 
                      portrait.setCurrentFrame(0, 5);
                      break;
                    } 
                    portrait.setCurrentFrame(0, 5);
                    break;
                  case 1:
                  case 2:
                  case 4:
                  case 6:
                  case 8:
                    portrait.intData[0] = portrait.intData[0] + 1;
                    if (portrait.intData[0] < 62) {
                      if (portrait.intData[0] % 4 > 1) {
                        portrait.setCurrentFrame(0, 3);
                        if (portrait.intData[0] % 15 == 0) {
                          portrait.intData[0] = portrait.intData[0] + 2;
                        }
                        break;
                      } 
                      portrait.setCurrentFrame(0, 2);
                      break;
                    } 
                    if (portrait.intData[0] % 50 < 3) {
                      portrait.setCurrentFrame(0, 4);
                      break;
                    } 
                    portrait.setCurrentFrame(0, 2);
                    break;
                } 
              } else {
                portrait.visible = false;
              } 
            } else {
              timer++;
            } 
          } 
          break;
        } 
        // The push target is the list-4 sprite with flags 7; the backward scan keeps the one at
        // the lowest index. Until it is touched, the player walks by a held right grip alone.
        CSSprite pushShape = null;
        for (int j = world.getSpriteList(0).length - 1; j >= 0; j--) {
          CSSprite sp;
          if ((sp = world.getSpriteList(0)[j]).flags == 4) {
            if (sp.intData[0] == 0) {
              if (sp.nextFrame()) {
                sp.intData[0] = Platform.random(50, 150);
                sp.setCurrentFrame(sp.animIndex, 0);
              } 
            } else {
              sp.intData[0] = sp.intData[0] - 1;
              if (CSACTWorld.checkSpriteContact(player, 0, sp, 0, true)) {
                sp.intData[0] = 0;
              } else if (CSACTWorld.checkSpriteContact(player, 0, sp, 1, true)) {
                sp.transFlip(Sprite.TRANS_MIRROR);
              } 
            } 
          } 
        } 
        for (int j = world.spriteLists[4].length - 1; j >= 0; j--) {
          CSSprite sp;
          if ((sp = world.spriteLists[4][j]).flags == 7) {
            pushShape = sp;
          }
        } 
        // After contact, timer runs the push. Frame 1 makes a burst and starts the target's
        // animation 1. Frames 2 to 10 slide the player 6 pixels (192) left each frame. Past 10 the
        // dialog resumes with timer -8, about 18 frames before the next line.
        if (timer > 0 || CSACTWorld.checkSpriteContact(player, 0, pushShape, 0, true)) {
          if (timer == 1) {
            controlPlayer(player, false, false, false, false);
            for (int i = 0; i < 8; i++) {
              spawnEffect(false, ((i / 2 % 2 == 0) ? 1 : -1) * ((i < 4) ? 1 : 2) * 8, ((i % 2 == 0) ? 1 : -1) * ((i < 4) ? 2 : 1) * 8, pushShape.drawX - camera.scrollX + camera.viewX - 2, pushShape.drawY - camera.scrollY + camera.viewY - 15);
            } 
            pushShape.setCurrentAnimate(1);
          } else if (timer > 10) {
            inCutscene = true;
            timer = -8;
          } else if (timer > 1) {
            controlPlayer(player, false, false, false, true);
            player.setPos(player.posX - 192, player.posY);
          } 
          timer++;
          break;
        } 
        controlPlayer(player, false, false, false, true);
        pushShape.nextCycFrame();
        break;
      }
    } 
    // camera follows the holding hand or the body
    if (player.rightGrabbing && !player.leftGrabbing) {
      // Moves 3 pixels per frame toward the grabbing hand and snaps when within 2.
      targetX = (Math.abs(player.rightHand.drawX - targetX) > 2) ? (targetX + ((player.rightHand.drawX - targetX > 0) ? 3 : -3)) : player.rightHand.drawX;
      targetY = (Math.abs(player.rightHand.drawY - targetY) > 2) ? (targetY + ((player.rightHand.drawY - targetY > 0) ? 3 : -3)) : player.rightHand.drawY;
    } else if (!player.rightGrabbing && player.leftGrabbing) {
      targetX = (Math.abs(player.leftHand.drawX - targetX) > 2) ? (targetX + ((player.leftHand.drawX - targetX > 0) ? 3 : -3)) : player.leftHand.drawX;
      targetY = (Math.abs(player.leftHand.drawY - targetY) > 2) ? (targetY + ((player.leftHand.drawY - targetY > 0) ? 3 : -3)) : player.leftHand.drawY;
    } else {
      // Moves toward the body by 1 pixel when closer than 4, else by a third of the gap plus 1.
      // Example: a gap of 30 moves 11.
      int differenceX = player.drawX - targetX;
      int differenceY = player.drawY - targetY;
      // When holdFlags matches either of these masks, the target waits until leftHold reaches its
      // last frame before following.
      if ((player.holdFlags & 0x180000) == 1572864 || (player.holdFlags & 0x240000) == 2359296) {
        if (player.leftHold.frameIndex == player.leftHold.frames[player.leftHold.animIndex].length - 1) {
          if (differenceX != 0) {
            targetX += (Math.abs(differenceX) < 4) ? (differenceX / Math.abs(differenceX)) : (differenceX / 3 + 1);
          }
          if (differenceY != 0) {
            targetY += (Math.abs(differenceY) < 4) ? (differenceY / Math.abs(differenceY)) : (differenceY / 3 + 1);
          }
        } 
      } else {
        if (differenceX != 0) {
          targetX += (Math.abs(differenceX) < 4) ? (differenceX / Math.abs(differenceX)) : (differenceX / 3 + 1);
        }
        if (differenceY != 0) {
          targetY += (Math.abs(differenceY) < 4) ? (differenceY / Math.abs(differenceY)) : (differenceY / 3 + 1);
        }
      } 
    } 
    // In the air, the lead grows by the player's speed, up to ±35 in x, and in y by half of it, up
    // to 24 down and 44 up. On the ground the lead grows 6 per frame in the facing direction while
    // that side is pressed, and both sides together shrink it.
    if (!player.leftGrabbing && !player.rightGrabbing) {
      if (player.pending) {
        if (player.speedX > 0 && velocityX < 35 || player.speedX < 0 && velocityX > -35) {
          velocityX += player.speedX >> 5;
        }
        if (player.speedY > 0 && velocityY < 24 || player.speedY < 0 && velocityY > -44) {
          velocityY += player.speedY >> 5 >> 1;
        }
      } else if ((rightPressed || rightHeld) && (leftPressed || leftHeld)) {
        velocityX = (Math.abs(velocityX) > 2) ? (velocityX + ((velocityX > 0) ? -3 : 3)) : 0;
      } else if (player.scaleX == 1) {
        if ((rightPressed || rightHeld) && velocityX < 35) {
          velocityX += 6;
        }
      } else if ((leftPressed || leftHeld) && velocityX > -35) {
        velocityX -= 6;
      } 
    } else {
      // While gripping, the lead shrinks by 3 per frame on each axis and becomes 0 once within 2.
      velocityX = (Math.abs(velocityX) > 2) ? (velocityX + ((velocityX > 0) ? -3 : 3)) : 0;
      velocityY = (Math.abs(velocityY) > 2) ? (velocityY + ((velocityY > 0) ? -3 : 3)) : 0;
    } 
    int cx = targetX + velocityX;
    int cy = targetY + velocityY;
    int oldScrollX = camera.scrollX;
    int oldScrollY = camera.scrollY;
    // Halves the distance each frame and snaps within 2. Example: from 100 toward 140 it goes 120,
    // 130, 135.
    cameraX = (Math.abs(cx - cameraX) < 2) ? cx : (cameraX + (cx - cameraX >> 1));
    cameraY = (Math.abs(cy - cameraY) < 2) ? cy : (cameraY + (cy - cameraY >> 1));
    // Only x is clamped, so the view never shows past the world's side edges.
    if (cameraX < camera.viewWidth >> 1) {
      cameraX = camera.viewWidth >> 1;
    } else if (cameraX > world.pixelWidth - (camera.viewWidth >> 1)) {
      cameraX = world.pixelWidth - (camera.viewWidth >> 1);
    } 
    // The view does not follow on the boss stage before the boss is found, or once the boss is
    // beaten, so the defeat plays out in a still frame.
    if (stageIndex != 21 && bossSprite == null || (bossSprite != null && bossSprite.byteData[0] != 0)) {
      world.layers[0].centerOn(cameraX, cameraY);
    }
    // A vertical shake of 6 moves +2, -2, +1, -1, +1, -1, which adds up to 0. A horizontal shake
    // alternates -2 and +2 for its count.
    if (shakeFrames > 0) {
      if (shakeFrames % 2 == 0) {
        world.layers[0].moveBy(0, ((shakeFrames + 1) / 2 > 2) ? 2 : 1);
      } else {
        world.layers[0].moveBy(0, ((shakeFrames + 1) / 2 > 2) ? -2 : -1);
      } 
      shakeFrames--;
    } else if (shakeFrames < 0) {
      if (shakeFrames % 2 == 0) {
        world.layers[0].moveBy(-2, 0);
      } else {
        world.layers[0].moveBy(2, 0);
      } 
      shakeFrames++;
    } 
    // Effects are kept in screen coordinates, so they are moved opposite to this frame's scroll
    // change.
    effectList.setOffset(oldScrollX - camera.scrollX << 5, oldScrollY - camera.scrollY << 5);
    effectList.update();
    // lives display blinks between the old and the new value
    if (statusBar.byteData[1] != lives + (hasKey ? 6 : 0)) {
      // The status bar frame is lives plus 6 with the key. byteData[1] is the frame shown,
      // byteData[2] the target and byteData[0] a 7-frame blink counter. A rise blinks between old
      // and new; a drop sets the new frame at once. Example: 3 to 4 shows 4 on odd counts and 3 on
      // even ones, then settles on 4.
      if (statusBar.byteData[0] != 0) {
        if (statusBar.byteData[2] != lives + (hasKey ? 6 : 0)) {
          statusBar.byteData[0] = 7;
          statusBar.byteData[1] = statusBar.byteData[2];
          statusBar.byteData[2] = (byte)(lives + (hasKey ? 6 : 0));
        } else {
          statusBar.setCurrentFrame(statusBar.animIndex, statusBar.byteData[(statusBar.byteData[0] % 2 == 0) ? 1 : 2]);
          statusBar.byteData[0] = (byte)(statusBar.byteData[0] - 1);
          if (statusBar.byteData[0] != 0) {
            return;
          }
          statusBar.byteData[1] = statusBar.byteData[2];
        } 
      } else if (statusBar.byteData[1] < lives + (hasKey ? 6 : 0)) {
        statusBar.byteData[0] = 7;
        statusBar.byteData[2] = (byte)(lives + (hasKey ? 6 : 0));
      } else {
        statusBar.setCurrentFrame(statusBar.animIndex, lives + (hasKey ? 6 : 0));
        statusBar.byteData[1] = statusBar.frameIndex;
        statusBar.byteData[2] = statusBar.frameIndex;
      } 
    } 
  }

  /**
   * Modes 1 and 2 skip the stage drawing. The menu, or else the pause overlay, is drawn last.
   */
  public final void paint(Graphics g) {
    if (1 != MainCanvas.mode && 2 != MainCanvas.mode) {
      MainCanvas.fillBackground(g, -16777216);
      world.render(g);
      // In the boss state this draws the portrait image and a health bar cut to byteData[0]/10 of
      // its width: 5 gives half.
      if (state == 4) {
        bossSprite.tiles.drawImageAt(g, bossSprite.tiles.getCount() - 2, originX + 5, originY + 5);
        bossSprite.tiles.drawImageTiled(g, bossSprite.tiles.getCount() - 1, originX + 42, originY + 26, bossSprite.tiles.getWidth(bossSprite.tiles.getCount() - 1) * bossSprite.byteData[0] / 10, bossSprite.tiles.getHeight(bossSprite.tiles.getCount() - 1), 0);
      } else if (timer > 0 && (stageIndex == 5 || stageIndex == 10 || stageIndex == 15 || stageIndex == 20)) {
        // The bonus countdown box is centred. Its digits are timer/15, so 900 frames show 60 down
        // to 1.
        statusBar.tiles.drawImageAnchored(g, statusBar.tiles.getCount() - 4, originX + (176 - statusBar.tiles.getWidth(statusBar.tiles.getCount() - 4) - (fontSprites.getWidth(10) << 1) - 4 >> 1), originY + 10, statusBar.tiles.getWidth(statusBar.tiles.getCount() - 4) + (fontSprites.getWidth(10) << 1) + 4, statusBar.tiles.getHeight(statusBar.tiles.getCount() - 4), 0, Graphics.VCENTER | Graphics.LEFT);
        Platform.drawText(g, fontSprites, '&', 1, (timer / 15) + "", originX + (176 - statusBar.tiles.getWidth(statusBar.tiles.getCount() - 4) - (fontSprites.getWidth(10) << 1) - 4 >> 1), originY + 10, statusBar.tiles.getWidth(statusBar.tiles.getCount() - 4) + (fontSprites.getWidth(10) << 1) + 4, statusBar.tiles.getHeight(statusBar.tiles.getCount() - 4), Graphics.VCENTER | Graphics.RIGHT);
      } else if (timer < 0 && (state == 2 || state == 3)) {
        statusBar.tiles.drawImageAnchored(g, statusBar.tiles.getCount() - 1, originX, originY, 176, viewHeight - 20, 0, Graphics.HCENTER | Graphics.VCENTER);
      } 
      effectList.render(g);
      // These timer thresholds match the delays the dialog states wait before starting text, so
      // the box appears together with the first line.
      if (inCutscene && ((stageIndex == 0 || stageIndex > 21) && timer > 10 || (stageIndex > 5 && stageIndex % 5 == 1 && timer > 0))) {
        Platform.fillRect(g, originX + 3 + 6, originY + 5 + 5, 158, (Platform.fontHeight + 2) * 3 + 6, -12186845);
        for (int s = 0; s < 4; s++) {
          if (s < 2) {
            for (int i = 0; i < 3; i++) {
              g.setColor((i == 0) ? -13280707 : ((i == 1) ? -12160688 : -3801116));
              g.drawLine(originX + 3 + dialogFrame.getWidth(0), originY + ((s == 0) ? 7 : (16 + (Platform.fontHeight + 2) * 3)) + ((s == 0) ? 1 : -1) * i, originX + 176 - 3 - dialogFrame.getWidth(0), originY + ((s == 0) ? 7 : (16 + (Platform.fontHeight + 2) * 3)) + ((s == 0) ? 1 : -1) * i);
            } 
          } else {
            for (int i = 0; i < 2; i++) {
              g.setColor((i == 0) ? -12160688 : -3801116);
              g.drawLine(((s == 2) ? (originX + 3 + 4) : (originX + 176 - 3 - 5)) + ((s == 2) ? 1 : -1) * i, originY + 5 + dialogFrame.getHeight(0), ((s == 2) ? (originX + 3 + 4) : (originX + 176 - 3 - 5)) + ((s == 2) ? 1 : -1) * i, originY + 5 + 14 + (Platform.fontHeight + 2) * 3 - dialogFrame.getHeight(0));
            } 
          } 
          // One corner image, drawn with transforms 0 to 3 at the four corners, with lines drawn
          // between the corners.
          dialogFrame.drawImageTransformed(g, 0, originX + ((s < 2) ? 3 : (176 - dialogFrame.getWidth(0) - 3)), originY + ((s % 2 == 0) ? 5 : (19 + (Platform.fontHeight + 2) * 3 - dialogFrame.getHeight(0))), s);
        } 
        dialog.paint(g, originX + 13, originY + 13);
        portrait.render(g, originX, originY);
      } 
      // Coins are drawn as tens and units at fixed positions beside the status bar.
      statusBar.render(g, originX + 88, originY + viewHeight - 1);
      Platform.drawText(g, fontSprites, '0', 1, (coins / 10) + "", originX + 107, originY + viewHeight - 10, 1, 1, Graphics.TOP | Graphics.LEFT);
      Platform.drawText(g, fontSprites, '0', 1, (coins % 10) + "", originX + 138, originY + viewHeight - 10, 1, 1, Graphics.TOP | Graphics.LEFT);
    } 
    if (MainCanvas.menuPages != null) {
      MainCanvas.renderScreen(g);
    } else if (Platform.paused) {
      statusBar.tiles.drawImageAnchored(g, statusBar.tiles.getCount() - 3, originX, originY, 176, viewHeight - 20, 0, Graphics.HCENTER | Graphics.VCENTER);
      statusBar.tiles.drawImageAnchored(g, statusBar.tiles.getCount() - 2, originX + 5, originY, 166, viewHeight - 3, 0, Graphics.BOTTOM | Graphics.LEFT);
    } 
  }

  /**
   * True when the sprite's box lies wholly beyond the 176-pixel-wide view by more than margin
   * pixels on any side. A negative margin would make the test stricter.
   */
  private boolean isOutsideView(CSSprite sprite, int margin) {
    return (sprite.drawX + sprite.minX + sprite.getWidth() < camera.scrollX - margin || sprite.drawX + sprite.minX > camera.scrollX + 176 + margin || sprite.drawY + sprite.minY + sprite.getHeight() < camera.scrollY - margin || sprite.drawY + sprite.minY > camera.scrollY + viewHeight + margin);
  }

  /**
   * The same test against the whole world rectangle instead of the view.
   */
  private boolean isOutsideWorld(CSSprite sprite, int margin) {
    return (sprite.drawX + sprite.minX + sprite.getWidth() < 0 - margin || sprite.drawX + sprite.minX > world.pixelWidth + margin || sprite.drawY + sprite.minY + sprite.getHeight() < 0 - margin || sprite.drawY + sprite.minY > world.pixelHeight + margin);
  }

  /**
   * Drives any Climber from four input flags. The first frame after a change between ground (state
   * 0) and air (state 1) only switches mode, with pending marking air. Landing and the last frame
   * of animation 7 make two dust puffs.
   */
  private void controlPlayer(Climber climber, boolean left, boolean right, boolean buttonLeft, boolean buttonRight) {
    int trigger;
    switch (climber.state) {
      case 0:
        if (climber.pending) {
          climber.changeToGround(world);
          climber.pending = false;
          for (int i = 0; i < 2; i++) {
            spawnEffect(true, ((i == 0) ? -1 : 1) * 12, -2, climber.drawX - camera.scrollX + camera.viewX + ((i == 0) ? -1 : 1) * 3, climber.drawY - camera.scrollY + camera.viewY + 8);
          }
          break;
        } 
        climber.groundControl(world, left, right, buttonLeft, buttonRight);
        if (climber.animIndex == 7 && climber.frameIndex == climber.frames[climber.animIndex].length - 1) {
          for (int i = 0; i < 2; i++) {
            spawnEffect(true, ((i == 0) ? -1 : 1) * 12, -2, climber.drawX - camera.scrollX + camera.viewX + ((i == 0) ? -1 : 1) * 3, climber.drawY - camera.scrollY + camera.viewY + 8);
          }
        }
        break;
      case 1:
        if (!climber.pending) {
          climber.changeToFly(world);
          climber.pending = true;
          break;
        } 
        // Enemies call this too, so a trigger reached by an enemy also sets activeTrigger.
        if ((trigger = climber.flyControl(world, left, right, buttonLeft, buttonRight)) != -1) {
          this.activeTrigger = trigger;
        }
        break;
    } 
  }

  /**
   * true uses landEffect with landEffectData; false uses jumpEffect with jumpEffectData. x and y are
   * view pixels and speeds are whole pixels.
   */
  private void spawnEffect(boolean land, int speedX, int speedY, int x, int y) {
    // The first frame sets the effect's velocity in fixed point; the shared frames for the chosen
    // effect follow.
    Effect effect;
    (effect = new Effect()).images = land ? landEffect : jumpEffect;
    effect.addFrame(new short[] { 24, (short)(speedX << 5), (short)(speedY << 5) });
    effect.addFrames(land ? landEffectData : jumpEffectData);
    effect.restartAt(x << 5, y << 5);
    effectList.add(effect);
  }

  /**
   * Runs each enemy's script for one frame while its byteData[0] is 0, and then drives it through
   * controlPlayer like the player.
   */
  private void updateEnemies() {
    for (int i = 0; i < enemySetup[stageIndex][0]; i++) {
      if (enemies[i].byteData[0] == 0) {
        // enemyState columns are [0] the current input bits, [1] the next entry to read in the
        // row, [2] the frames left on the current entry, and [3] which enemyScripts row this
        // enemy plays.
        int entryIndex = enemyState[i][1];
        int enemyTimer = enemyState[i][2];
        short scriptRow = enemyState[i][3];
        // A command read with count n holds its inputs for n frames: it is loaded and decremented
        // in the same frame and read again once the count reaches 0. The start delay from
        // enemySetup counts down the same way before entry 1 is read.
        if (enemyTimer <= 0) {
          // Each enemyScripts entry packs one command. Bits 0x800, 0x1000, 0x2000 and 0x4000 are
          // four inputs, and the low 9 bits give the number of frames to hold them. Example:
          // 0x2805 holds the 0x2000 and 0x800 inputs for 5 frames.
          boolean buttonRight = ((enemyScripts[scriptRow][entryIndex] & 0x800) == 2048);
          boolean right = ((enemyScripts[scriptRow][entryIndex] & 0x1000) == 4096);
          boolean buttonLeft = ((enemyScripts[scriptRow][entryIndex] & 0x2000) == 8192);
          boolean left = ((enemyScripts[scriptRow][entryIndex] & 0x4000) == 16384);
          enemyTimer = enemyScripts[scriptRow][entryIndex] & 0x1FF;
          entryIndex++;
          enemyState[i][0] = (short)((left ? 8 : 0) | (buttonLeft ? 4 : 0) | (right ? 2 : 0) | (buttonRight ? 1 : 0));
        } 
        // Wraps right after the last entry is read, so the next command comes from the row's
        // slot-0 index. Example: row 0 has 14 entries, so after entry 13 it goes back to entry 5.
        if (entryIndex == enemyScripts[scriptRow].length) {
          entryIndex = enemyScripts[scriptRow][0];
        }
        enemyTimer--;
        enemyState[i][1] = (short)entryIndex;
        enemyState[i][2] = (short)enemyTimer;
        // The repacked bits reach controlPlayer as follows: 8 (from 0x4000) is left, 2 (from
        // 0x1000) is right, 4 (from 0x2000) is buttonLeft, and 1 (from 0x800) is buttonRight.
        controlPlayer(enemies[i], Platform.hasFlag(enemyState[i][0], 8), Platform.hasFlag(enemyState[i][0], 2), Platform.hasFlag(enemyState[i][0], 4), Platform.hasFlag(enemyState[i][0], 1));
      } 
    } 
  }

  /**
   * Visibility changes need no handling here; pausing goes through Platform.paused in update.
   */
  public final void hideNotify() {}

  public final void showNotify() {}
}
