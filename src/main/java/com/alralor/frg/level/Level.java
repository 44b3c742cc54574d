package com.alralor.frg.level;

import com.alralor.frg.AnimationDef;
import com.alralor.frg.BackgroundCapitalShip;
import com.alralor.frg.GameController;
import com.alralor.frg.GameMap;
import com.alralor.frg.GameObject;
import com.alralor.frg.MainGame;
import com.alralor.frg.MathUtil;
import com.alralor.frg.Obstacle;
import com.alralor.frg.ObstacleDef;
import com.alralor.frg.RechargeBase;
import com.alralor.frg.Robot;
import com.alralor.frg.Wall;
import com.alralor.frg.def.AI;
import com.alralor.frg.def.RobotDef;
import com.alralor.frg.def.WeaponDef;
import com.alralor.frg.network.ItemHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This is the abstract class that all levels must extend from, there are a
 * number of methods that must be overridden in order to define a level.
 */
public abstract class Level {

    protected static int MAX_SIMULTANEOUS_WAVES = 5;
    protected static int MAX_SPAWN_POINTS = 10;
    // the number of small asteroids to destroy before we respawn them
    protected static int DESTROY_ASTEROIDS_TO_SPAWN = 4;
    // the time in milliseconds in which we want to reset the targeting
    // of a mob
    protected static int RETARGET_TIME = 5000;

    /**
     * Animation Definitions for This Level
     */
    public HashMap<String, AnimationDef> animDefMap;
    /**
     * <p>
     * The base GameController for this level.
     * </p>
     */
    public GameController controller;
    /**
     * <p>
     * The list of known player objects in this level, used for targeting.
     * </p>
     */
    public ArrayList<Robot> allPlayers = new ArrayList<Robot>();
    /**
     * <p>
     * The queued list of enemies, listed wave by wave. Waves are removed from
     * this list as they are spawned.
     * </p>
     */
    public final ArrayList<ArrayList<Robot>> enemies = new ArrayList<ArrayList<Robot>>(20);
    /**
     * The amount of time (in millis) that has elapsed on the current level
     */
    public long timeElapsed = 0;
    /**
     * The waves that are currently spawned in the level
     */
    protected ArrayList<ArrayList<Robot>> activeWaves = new ArrayList<ArrayList<Robot>>(MAX_SIMULTANEOUS_WAVES);
    /**
     * As we spawn each wave, we choose a location to spawn the wave in.
     * These are chosen from a pre-defined list.
     */
    protected final ArrayList<MainGame.FPoint> spawnPoints = new ArrayList<MainGame.FPoint>(MAX_SPAWN_POINTS);
    protected int currentSpawnPoint = -1;

    /**
     * player spawn points are marked on the Game Map
     */
    protected final ArrayList<MainGame.FPoint> playerSpawnPoints = new ArrayList<MainGame.FPoint>(MAX_SPAWN_POINTS);
    protected int currentPlayerSpawnPoint = -1;
    /**
     * difficulty level of this level
     */
    protected int difficulty = 0;
    protected long timePassedSinceAIUpdate;
    /**
     * how long until we next re-target the mobs
     */
    protected int timeSinceRetarget = RETARGET_TIME;
    protected ItemHelper itemHelper;
    /**
     * As we create asteroids, we will choose a location to spawn the asteroid field in.
     * These are chosen from the asteroid fields marked in the map file.
     */
    protected ArrayList<GameMap.ObstacleLoc> asteroidSpawnPoints = new ArrayList<GameMap.ObstacleLoc>();

    /**
     * number of small asteroids destroyed so far
     */
    protected int numSmallAsteroidsDestroyed = 0;

    /**
     * indicates that this level was spawned from a game server, we are the client
     */
    protected boolean gameClient = false;

    /**
     * indicates if this level has CTF in it
     */
    protected boolean captureTheFlag = false;

    /**
     * Initializes the level with its controller, animations, difficulty and item helper.
     *
     * @param controller
     * @param animMap
     * @param difficulty
     */
    public void init(GameController controller, HashMap<String, AnimationDef> animMap, int difficulty, ItemHelper itemHelper) {
        this.controller = controller;
        this.animDefMap = animMap;
        this.difficulty = difficulty;
        this.itemHelper = itemHelper;
    }

    /**
     * Create a wall with the given width, height, and texture.
     * <p>
     * This method is merely for convenience, to make level definition quick and easy.
     * </p>
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param wallName
     */
    protected Wall createWall(int x, int y, int width, int height, String wallName) {
        Wall w = new Wall(x, y, width, height, wallName, animDefMap, controller.map);
        controller.addGameObject(w);
        return w;
    }

    /**
     * Creates a wave of robots of the indicated class and weapon, assigned to the given AI
     *
     * @param rDef
     * @param wDef
     * @param ai
     * @param numEnemies
     */
    public void createWave(RobotDef rDef, WeaponDef wDef, AI ai, int numEnemies) {
        // A negative numEnemies throws here. Zero queues an empty wave, which update counts as all
        // dead at its first check.
        ArrayList<Robot> wave = new ArrayList<Robot>(numEnemies);
        Robot[] friends = new Robot[numEnemies];
        for (int i = 0; i < numEnemies; i++) {
            Robot robot = new Robot(0, 0, 360.0f * MathUtil.rand.nextFloat(), Robot.ENEMY_AI_MASK, rDef, animDefMap);
            if (robot.objType == GameObject.ROBOT) {
                robot.weapons[0] = wDef;
                robot.setWeapon();
            }
            robot.remoteAi = true;
            robot.ai = ai;
            robot.friends = friends;
            wave.add(robot);
        }
        // Every robot's friends field points at this one array, which is all nulls during the loop.
        // toArray fills friends in place only because its length equals the list size; with a
        // shorter array toArray would return a new one and friends would stay empty.
        wave.toArray(friends);
        enemies.add(wave);
    }

    /**
     * Spawn enemies if we need to.
     */
    protected void spawnEnemies() {
        boolean spawned = false;
        // The bound is read on each pass, but j starts at the active count on entry. With 2 active
        // and a limit of 5, at most 3 waves are spawned, even though spawnWave grows activeWaves.
        for (int j = activeWaves.size(); j < getNumActiveWaves(); j++) {
            if (spawnWave())
                spawned = true;
        }
        // Listeners are notified once per call, not once per wave.
        if (spawned && controller.callback != null) {
            controller.callback.notifyNewEnemies();
        }
    }

    /**
     * Spawn a single wave
     */
    protected boolean spawnWave() {
        boolean result = true;
        if (!this.enemies.isEmpty()) {
            // Waves are spawned in the order they were queued. The wave becomes active before its
            // robots are placed.
            ArrayList<Robot> currentWave = this.enemies.remove(0);
            activeWaves.add(currentWave);
            // Throws if spawnPoints is empty and getNextSpawnPoint is not overridden.
            MainGame.FPoint spawnPoint = getNextSpawnPoint();
            // scatter the wave around the spawn point
            for (int i = 0; i < currentWave.size(); i++) {
                Robot obj = currentWave.get(i);
                // Offsets fall in [-125, 125) on each axis. For example, nextFloat 0.9 gives (0.4
                // * 250) = +100.
                obj.x = (MathUtil.rand.nextFloat() - 0.5f) * 250 + spawnPoint.x;
                obj.y = (MathUtil.rand.nextFloat() - 0.5f) * 250 + spawnPoint.y;
                // Turrets must exist before findTarget so they get a target too.
                obj.initTurrets(controller);
                if (obj.turrets != null) {
                    for (Robot turret : obj.turrets) {
                        if (turret != null) {
                            turret.remoteAi = true;
                            turret.ai = AI.STANDARD;
                        }
                    }
                }
                // The target is set before the robot is added to the controller.
                findTarget(obj);
                controller.addGameObject(obj);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Find our next target for this object
     *
     * @param obj
     */
    public void findTarget(Robot obj) {
        Robot nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        int size = allPlayers.size();
        for (int j = 0; j < size; j++) {
            Robot player = allPlayers.get(j);
            // Players with a positive cloakTimer cannot be chosen. When every player is cloaked,
            // or there are none, the target becomes null and targetId 0.
            if (player.cloakTimer <= 0) {
                float tmpDistance = MathUtil.calcDistance(obj.x, obj.y, player.x, player.y);
                // Strict less-than, so on equal distances the earlier player in allPlayers wins.
                if (tmpDistance < nearestDistance) {
                    nearestDistance = tmpDistance;
                    nearest = player;
                }
            }
        }
        obj.defaultTarget = nearest;
        if (nearest == null) {
            obj.targetId = 0;
        } else {
            obj.targetId = nearest.id;
        }
        if (obj.turrets != null) {
            // Turrets are targeted by the same nearest-visible-player rule as their parent. This
            // runs after initTurrets, so spawnWave's turrets exist here.
            for (Robot turret : obj.turrets) {
                if (turret != null) {
                    findTarget(turret);
                }
            }
        }
    }

    /**
     * Increments the count of small asteroids we've destroyed
     */
    public void incrementSmallAsteroidsDestroyed() {
        numSmallAsteroidsDestroyed++;
        // Fires on every 4th kill (4, 8, 12, ...). DESTROY_ASTEROIDS_TO_SPAWN must stay nonzero or
        // the modulo throws. With no asteroid fields the count still grows but nothing spawns.
        if (numSmallAsteroidsDestroyed % DESTROY_ASTEROIDS_TO_SPAWN == 0 && !asteroidSpawnPoints.isEmpty()) {
            GameMap.ObstacleLoc spawn = asteroidSpawnPoints.get(MathUtil.rand.nextInt(asteroidSpawnPoints.size()));
            if (spawn != null) {
                // Uses the same two definitions as the large-asteroid loop in startLevel.
                spawnAsteroid(spawn.x, spawn.y, ObstacleDef.LOOKUP.get(MathUtil.rand.nextBoolean() ? ObstacleDef.EC_LARGE_ASTEROID_01 : ObstacleDef.EC_LARGE_ASTEROID_02));
            }
        }
    }

    /**
     * Get the next spawn point for a wave. The spawn points are shuffled
     * and then handed out in order, reshuffling once all have been used.
     *
     * @return the next enemy spawn point
     */
    public MainGame.FPoint getNextSpawnPoint() {
        // The initial -1 forces a shuffle on the first call. Each point is then handed out once
        // per cycle before the list, which is reordered in place, is shuffled again. An empty list
        // throws on get(0).
        if (currentSpawnPoint >= spawnPoints.size() || currentSpawnPoint < 0) {
            Collections.shuffle(spawnPoints, MathUtil.rand);
            currentSpawnPoint = 0;
        }
        return spawnPoints.get(currentSpawnPoint++);
    }

    public MainGame.FPoint getNextPlayerSpawnPoint() {
        // Same cycling rule as getNextSpawnPoint. The list is filled only when this level is not a
        // game client.
        if (currentPlayerSpawnPoint >= playerSpawnPoints.size() || currentPlayerSpawnPoint < 0) {
            Collections.shuffle(playerSpawnPoints, MathUtil.rand);
            currentPlayerSpawnPoint = 0;
        }
        return playerSpawnPoints.get(currentPlayerSpawnPoint++);
    }

    public void addPlayerObject(Robot playerObj) {
        allPlayers.add(playerObj);
    }

    /**
     * Removes by equality; an object not in the list is ignored.
     */
    public void removePlayerObject(GameObject playerObj) {
        allPlayers.remove(playerObj);
    }

    /**
     * <p>
     * Update this level with a new frame of time.
     * 
     * <p>
     * This default implementation checks the active waves once every 1000ms,
     * re-targets their members, and spawns new waves when there are no active
     * waves or a wave has been entirely killed.
     * </p>
     *
     * @param timeDelta The amount of time that has changed since the last update call, in millis.
     */
    public void update(long timeDelta) {
        // Once finished, nothing advances, including timeElapsed. In this base class, isFinished
        // is true when nothing is queued or active. So the "no active waves" respawn below only
        // runs while waves are still queued.
        if (!this.isFinished()) {
            // increment time elapsed
            timeElapsed += timeDelta;
            timePassedSinceAIUpdate += timeDelta;

            // if 1 second has passed, do spawn check
            if (timePassedSinceAIUpdate >= 1000) {
                // The whole accumulated time is subtracted, not 1000. With exactly 1000ms between
                // checks the value goes 4000, 3000, 2000, 1000, 0, -1000, so every robot is forced
                // to retarget on every 6th check.
                timeSinceRetarget -= (int) (timePassedSinceAIUpdate);

                boolean doRespawn = false;
                if (activeWaves.size() <= 0) {
                    doRespawn = true;
                }
                for (int j = 0; j < activeWaves.size(); j++) {
                    ArrayList<Robot> currentWave = activeWaves.get(j);
                    boolean allDead = true;
                    for (int i = 0; i < currentWave.size(); i++) {
                        Robot enemy = currentWave.get(i);
                        // let's make sure our current target is still alive
                        if (enemy.defaultTarget != null && enemy.defaultTarget.killMe) {
                            // nope, clear our target so we can re-target
                            enemy.defaultTarget = null;
                        }
                        // let's sniff out a target
                        if (!allPlayers.isEmpty() && (enemy.defaultTarget == null || timeSinceRetarget < 0)) {
                            findTarget(enemy);
                        }
                        if (!enemy.killMe) {
                            allDead = false;
                        }
                    }
                    if (allDead) {
                        // the whole wave is dead, remove it and spawn more
                        doRespawn = true;
                        // Step j back so the wave that shifted into slot j is not skipped.
                        activeWaves.remove(j);
                        j--;
                    }
                }
                if (doRespawn) {
                    spawnEnemies();
                }
                // Reset only after a check, so time below 1000ms carries over to the next frame.
                timePassedSinceAIUpdate = 0;
            }
            // Reset after all waves have been scanned, so every wave in this check saw the forced
            // retarget.
            if (timeSinceRetarget < 0) {
                timeSinceRetarget = RETARGET_TIME;
            }
        }
    }

    /**
     * Is this level finished
     *
     * @return whether the level is finished
     */
    public boolean isFinished() {
        // MissionLevel and Survival override this to return false, so their update never stops.
        return activeWaves.isEmpty() && enemies.isEmpty();
    }

    public void setIgnoreLegacyMapObjects(boolean ignore) {
        gameClient = ignore;
    }

    /**
     * sets if the current client has CTF enabled
     *
     * @param val
     */
    public void setCaptureTheFlag(boolean val) {
        captureTheFlag = val;
    }

    /**
     * Determines if this level has Capture the Flag in it
     *
     * @return captureTheFlag
     */
    public boolean isCaptureTheFlag() {
        return captureTheFlag;
    }

    /**
     * Sets up the level from the objects placed in the given map: spawn points,
     * charging stations, asteroid fields, background capital ships and other obstacles.
     */
    public void startLevel(GameMap map) {
        for (GameMap.ObstacleLoc ob : map.obstacles) {
            switch (ob.oDef.id) {
                // Player spawn points, enemy spawn points, charging stations and asteroid fields
                // are created only when not a game client. Capital ships are created only on a
                // client.
                case 0:
                    // player spawn point
                    if (!gameClient) {
                        playerSpawnPoints.add(new MainGame.FPoint(ob.x, ob.y));
                    }
                    break;
                case 1:
                    // enemy spawn point
                    if (!gameClient) {
                        spawnPoints.add(new MainGame.FPoint(ob.x, ob.y));
                    }
                    break;
                case ObstacleDef.RECHARGE_BASE:
                    // charging station
                    if (!gameClient) {
                        controller.addGameObject(new RechargeBase(ob.x, ob.y, animDefMap, controller.map));
                    }
                    break;
                case ObstacleDef.ASTEROID_SPAWN_POINT:
                    // asteroid field
                    if (!gameClient) {
                        asteroidSpawnPoints.add(ob);
                        // spawn the initial amount of asteroids for each category
                        int numLarge = (int) (getAsteroidCount() * getLargeAsteroidFrequency());
                        int numMedium = (int) (getAsteroidCount() * getMediumAsteroidFrequency());
                        int numSmall = (int) (getAsteroidCount() * getSmallAsteroidFrequency());
                        for (int i = 0; i < numLarge; i++) {
                            ObstacleDef oDef;
                            if (MathUtil.rand.nextBoolean()) {
                                oDef = ObstacleDef.LOOKUP.get(ObstacleDef.EC_LARGE_ASTEROID_01);
                            } else {
                                oDef = ObstacleDef.LOOKUP.get(ObstacleDef.EC_LARGE_ASTEROID_02);
                            }
                            spawnAsteroid(ob.x, ob.y, oDef);
                        }
                        for (int i = 0; i < numMedium; i++) {
                            spawnAsteroid(ob.x, ob.y, ObstacleDef.LOOKUP.get(ObstacleDef.EC_MEDIUM_ASTEROID_01));
                        }
                        for (int i = 0; i < numSmall; i++) {
                            spawnAsteroid(ob.x, ob.y, ObstacleDef.LOOKUP.get(ObstacleDef.EC_SMALL_ASTEROID_01));
                        }
                    }
                    break;
                case ObstacleDef.BACKGROUND_FREIGHTER_BATTLE:
                    // background capital ship 1
                    if (gameClient) {
                        // this is a client side model
                        spawnBackgroundCapitalShip(ob, itemHelper.getRobotDef(76), map);
                    }
                    break;
                case ObstacleDef.BACKGROUND_DESTROYER_BATTLE:
                    // background capital ship 2
                    if (gameClient) {
                        spawnBackgroundCapitalShip(ob, itemHelper.getRobotDef(90), map);
                    }
                    break;
                case ObstacleDef.BACKGROUND_FRIGATE_BATTLE:
                    // background capital ship 3
                    if (gameClient) {
                        spawnBackgroundCapitalShip(ob, itemHelper.getRobotDef(93), map);
                    }
                    break;
                // Skipped entirely, so it is not drawn as a generic background obstacle.
                case ObstacleDef.WEAPON_DROP_SUPER_GUN:
                    break;
                default:
                    handleGenericObstacle(ob);
                    break;
            }
        }
    }

    /**
     * Spawn an asteroid at the given location
     *
     * @param x
     * @param y
     * @param oDef
     */
    public void spawnAsteroid(int x, int y, ObstacleDef oDef) {
        // Offsets fall in [-250, 249] on each axis. oDef must be non-null, since its width and
        // height are read here.
        GameMap.ObstacleLoc ob = new GameMap.ObstacleLoc(oDef, MathUtil.rand.nextInt(500) + x - 250, MathUtil.rand.nextInt(500) + y - 250, oDef.width, oDef.height);
        controller.addGameObject(Obstacle.createObstacle(ob.x, ob.y, ob.oDef, controller.map, this.animDefMap));
    }

    /**
     * Spawn a background capital ship with 1-5 background fighters attacking it
     *
     * @param ob
     */
    public void spawnBackgroundCapitalShip(GameMap.ObstacleLoc ob, RobotDef capShipDef, GameMap map) {
        // this is a client side model
        BackgroundCapitalShip bg = new BackgroundCapitalShip(ob.x, ob.y, capShipDef, animDefMap);
        // Integer division halves the sum. For ob.x = 1000 and an offset of +100 this gives 550.
        bg.init((ob.x + MathUtil.rand.nextInt(500) - 250) / 2, (ob.y + MathUtil.rand.nextInt(500) - 250) / 2, 0.0f, null, map);
        bg.background = true;
        controller.addBackgroundGameObject(bg);
        // spawn background attackers
        int numFighters = MathUtil.rand.nextInt(5) + 1;
        Robot[] friends = new Robot[numFighters];
        RobotDef robotDef;
        if (MathUtil.rand.nextBoolean()) {
            robotDef = itemHelper.getRobotDef(48);
        } else {
            robotDef = itemHelper.getRobotDef(49);
        }
        // The def is cloned so halving maxSpeed does not change the shared definition.
        RobotDef attackBitDef = RobotDef.createClone(robotDef);
        attackBitDef.maxSpeed /=2;
        int randomDistance = 800;
        for (int i = 0; i < numFighters; i++) {
            // Fighters start within [-400, 399] of the field point, with a whole-degree heading.
            Robot ab = new Robot(ob.x + MathUtil.rand.nextInt(randomDistance) - (randomDistance / 2), ob.y + MathUtil.rand.nextInt(randomDistance) - (randomDistance / 2), MathUtil.rand.nextInt(360), (byte) 0, attackBitDef, animDefMap);
            ab.appearTime = 0;
            ab.ai = AI.BACKGROUND_ATTACKER;
            ab.defaultTarget = bg;
            // Background fighters can't be hit and only target the capital ship.
            ab.hittable = false;
            ab.objType = GameObject.BACKGROUND_ATTACK_BIT;
            ab.background = true;
            friends[i] = ab;
            controller.addBackgroundGameObject(ab);
        }
    }

    /**
     * @return the most players this level takes
     */
    public int getMaxPlayersSupported() {
        // No player limit unless overridden.
        return Integer.MAX_VALUE;
    }

    /**
     * Get the minimum level a client must be in order to play here.
     * By default, there is no minimum.
     *
     * @return the minimum client level
     */
    public int getMinLevel() {
        return 0;
    }

    /**
     * A unique id for the level
     *
     * @return the level id
     */
    public abstract int getId();

    /**
     * A Human Readable Name for this level
     *
     * @return the level name
     */
    public abstract String getName();

    /**
     * Gets the name of the game map for this level
     *
     * @return the map file name
     */
    public abstract String getMapName();

    /**
     * A List of Textures we want loaded when this level is playing
     *
     * @return the texture definition files to load
     */
    public abstract List<String> getTextureResources();

    /**
     * Count of how many asteroids we should spawn per asteroid field
     *
     * @return the asteroid count per field
     */
    public int getAsteroidCount() {
        return 0;
    }

    /**
     * Fraction of the asteroids that are large in this level
     *
     * @return the fraction of large asteroids
     */
    public float getLargeAsteroidFrequency() {
        return 0;
    }

    /**
     * Fraction of the asteroids that are medium in this level
     *
     * @return the fraction of medium asteroids
     */
    public float getMediumAsteroidFrequency() {
        return 0;
    }

    /**
     * Fraction of the asteroids that are small in this level
     *
     * @return the fraction of small asteroids
     */
    public float getSmallAsteroidFrequency() {
        return 0;
    }

    /**
     * Returns how many waves should exist at any given time
     *
     * @return the number of waves to keep active
     */
    public abstract int getNumActiveWaves();

    /**
     * Handles a generic obstacle by adding it to the background of our viewport.
     *
     * @param ob
     */
    private void handleGenericObstacle(GameMap.ObstacleLoc ob) {
        // Added as a background object, not through addGameObject.
        controller.addBackgroundGameObject(Obstacle.createObstacle(ob.x, ob.y, ob.oDef, controller.map, this.animDefMap));
    }
}
