/*
 * Describes one mission: name, description and image keys, a level gate and premium cost, up to
 * three reward item ids, a map name, asteroid settings, time and kill limits, a wave count, and
 * enemy mobs kept as a JSON string. A Mission is filled from a ResultSet row or through setters,
 * and generateMobs parses the stored JSON into MobDef objects on each call. Missions sort by
 * minLevel.
 */
package com.alralor.frg.network.api;

import com.alralor.frg.util.StringUtils;
import com.alralor.logging.LogUtils;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class Mission implements Serializable, Comparable<Mission> {
	
	private static final long serialVersionUID = -8085919575611223923L;

	/**
	 * The three sizes follow declaration order, so ordinal() gives 0 for Large, 1 for Medium and 2
	 * for Small.
	 */
	public enum Asteroid {
		Large,
		Medium,
		Small
	}
	
	private int id, minLevel, premiumCost, rewardItemId1, rewardItemId2, rewardItemId3, victoryConditions, asteroidCount, maxGameTime, maxKills;
	private int[][] playerSpawnPoints, enemySpawnPoints;
	private String imageName, nameKey, descriptionKey, mapName, enemyMobsJson;
	/**
	 * Not read by the ResultSet constructor, so it stays null until setTextureResources is called.
	 */
	private String[] textureResources;
	private float largeAsteroidFrequency, mediumAsteroidFrequency, smallAsteroidFrequency;
	private boolean active;
	/**
	 * Starts at 1 for objects built with the no-arg constructor; the ResultSet constructor
	 * overwrites it, and getInt yields 0 when num_waves is SQL NULL.
	 */
	private int numWaves = 1;
	
	public Mission() {
	}
	
	/**
	 * Reads the current row by column name; victoryConditions is not among the columns read and
	 * keeps its default of 0, and each getInt or getFloat turns SQL NULL into 0.
	 */
	public Mission(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		nameKey = rs.getString("name_key");
		descriptionKey = rs.getString("description_key");
		imageName = rs.getString("image_name");
		minLevel = rs.getInt("min_level");
		premiumCost = rs.getInt("premium_cost");
		rewardItemId1 = rs.getInt("reward_item_id_1");
		rewardItemId2 = rs.getInt("reward_item_id_2");
		rewardItemId3 = rs.getInt("reward_item_id_3");
		mapName = rs.getString("map_name");
		active = rs.getBoolean("active");
		largeAsteroidFrequency = rs.getFloat("large_asteroid_frequency");
		mediumAsteroidFrequency = rs.getFloat("medium_asteroid_frequency");
		smallAsteroidFrequency = rs.getFloat("small_asteroid_frequency");
		enemyMobsJson = rs.getString("enemy_mobs_json");
		asteroidCount = rs.getInt("asteroid_count");
		
		maxGameTime = rs.getInt("max_game_time");
		maxKills = rs.getInt("max_kills");
		
		numWaves = rs.getInt("num_waves");
	}
	
	/**
	 * Generates MobDef objects from JSON string loaded from database.
	 * Returns empty list if enemyMobsJson is empty or if spawn data not formatted correctly
	 * 
	 * @return List of MobDef objects
	 */
	public List<MobDef> generateMobs() {
		
		// Parsing is tried only when StringUtils.isStringEmpty reports the text as non-empty;
		// otherwise control falls through to the empty list below.
		if (!StringUtils.isStringEmpty(enemyMobsJson)) {
			// A new ObjectMapper is built on each call, so nothing is cached and every call parses
			// the JSON again.
			ObjectMapper mapper = new ObjectMapper();
			// With this turned off, extra JSON keys pass without error, so
			// [{"count":3,"robotDefId":2,"weaponDefId":1,"tag":"x"}] still yields one MobDef with
			// count 3, and a missing key leaves its field at 0.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			try {
				// The anonymous TypeReference keeps the generic type List<MobDef>, so Jackson
				// binds each element to a MobDef rather than to a map.
				return mapper.readValue(enemyMobsJson, new TypeReference<List<MobDef>>() {});
			} catch (Exception e) {
				LogUtils.getLogger(getClass()).error("Unexpected error parsing mobs: " + enemyMobsJson, e);
			}
		}
		// Collections.emptyList is immutable, so a caller that wants to add mobs must copy it
		// first.
		return Collections.emptyList();
	}
	
	/**
	 * One enemy group: a count paired with robot and weapon definition ids. Jackson fills it
	 * through the implicit no-arg constructor and the setters, matching the JSON keys count,
	 * robotDefId and weaponDefId.
	 */
	public static class MobDef implements Serializable {
		
		private static final long serialVersionUID = 2610978490280263397L;
		
		private int count, robotDefId, weaponDefId;

		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public int getRobotDefId() {
			return robotDefId;
		}
		public void setRobotDefId(int robotDefId) {
			this.robotDefId = robotDefId;
		}
		public int getWeaponDefId() {
			return weaponDefId;
		}
		public void setWeaponDefId(int weaponDefId) {
			this.weaponDefId = weaponDefId;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNameKey() {
		return nameKey;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public String getDescriptionKey() {
		return descriptionKey;
	}

	public void setDescriptionKey(String descriptionKey) {
		this.descriptionKey = descriptionKey;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	public int getPremiumCost() {
		return premiumCost;
	}

	public void setPremiumCost(int premiumCost) {
		this.premiumCost = premiumCost;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getRewardItemId1() {
		return rewardItemId1;
	}

	public void setRewardItemId1(int rewardItemId1) {
		this.rewardItemId1 = rewardItemId1;
	}

	public int getRewardItemId2() {
		return rewardItemId2;
	}

	public void setRewardItemId2(int rewardItemId2) {
		this.rewardItemId2 = rewardItemId2;
	}

	public int getRewardItemId3() {
		return rewardItemId3;
	}

	public void setRewardItemId3(int rewardItemId3) {
		this.rewardItemId3 = rewardItemId3;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}
	
	@Override
	public int compareTo(Mission mission) {
		// Orders by minLevel alone: a level-3 mission against a level-7 one gives -1, equal levels
		// give 0 whatever the id, and a null argument gives -1.
		return mission == null || getMinLevel() < mission.getMinLevel() ? -1 : getMinLevel() > mission.getMinLevel() ? 1 : 0;
	}

	public String[] getTextureResources() {
		return textureResources;
	}

	public void setTextureResources(String[] textureResources) {
		this.textureResources = textureResources;
	}

	public float getLargeAsteroidFrequency() {
		return largeAsteroidFrequency;
	}

	public void setLargeAsteroidFrequency(float largeAsteroidFrequency) {
		this.largeAsteroidFrequency = largeAsteroidFrequency;
	}

	public float getMediumAsteroidFrequency() {
		return mediumAsteroidFrequency;
	}

	public void setMediumAsteroidFrequency(float mediumAsteroidFrequency) {
		this.mediumAsteroidFrequency = mediumAsteroidFrequency;
	}

	public float getSmallAsteroidFrequency() {
		return smallAsteroidFrequency;
	}

	public void setSmallAsteroidFrequency(float smallAsteroidFrequency) {
		this.smallAsteroidFrequency = smallAsteroidFrequency;
	}

	public int getVictoryConditions() {
		return victoryConditions;
	}

	public void setVictoryConditions(int victoryConditions) {
		this.victoryConditions = victoryConditions;
	}

	public String getEnemyMobsJson() {
		return enemyMobsJson;
	}

	public void setEnemyMobsJson(String enemyMobsJson) {
		this.enemyMobsJson = enemyMobsJson;
	}

	public int getAsteroidCount() {
		return asteroidCount;
	}

	public void setAsteroidCount(int asteroidCount) {
		this.asteroidCount = asteroidCount;
	}

	@Override
	public String toString() {
		return "Mission [id=" + id + ", nameKey=" + nameKey + ", descriptionKey=" + descriptionKey + ", imageName="
				+ imageName + ", minLevel=" + minLevel + ", premiumCost=" + premiumCost + ", rewardItemId1="
				+ rewardItemId1 + ", rewardItemId2=" + rewardItemId2 + ", rewardItemId3=" + rewardItemId3 + ", mapName="
				+ mapName + ", textureResources=" + Arrays.toString(textureResources) + ", playerSpawnPoints="
				+ Arrays.toString(playerSpawnPoints) + ", enemySpawnPoints=" + Arrays.toString(enemySpawnPoints)
				+ ", largeAsteroidFrequency=" + largeAsteroidFrequency + ", mediumAsteroidFrequency="
				+ mediumAsteroidFrequency + ", smallAsteroidFrequency=" + smallAsteroidFrequency + ", asteroidCount="
				+ asteroidCount + ", victoryConditions=" + victoryConditions + ", enemyMobsJson=" + enemyMobsJson
				+ ", active=" + active + "]";
	}

	public int getMaxGameTime() {
		return maxGameTime;
	}

	public void setMaxGameTime(int maxGameTime) {
		this.maxGameTime = maxGameTime;
	}

	public int getMaxKills() {
		return maxKills;
	}

	public void setMaxKills(int maxKills) {
		this.maxKills = maxKills;
	}

	public int getNumWaves() {
		return numWaves;
	}

	public void setNumWaves(int numWaves) {
		this.numWaves = numWaves;
	}
}
