package com.alralor.frg.network;

import android.util.Log;

import com.alralor.frg.def.RobotDef;
import com.alralor.frg.def.WeaponDef;
import com.alralor.frg.network.api.Item;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Collection of convenience methods for accessing RobotDef and WeaponDef objects from local data
 *
 */
public class ItemHelper {
	
	private static final String LOG_TAG = ItemHelper.class.getSimpleName();
	
	private final HashMap<Integer, Item> allItems;
	private final HashMap<Integer, RobotDef> extRobotDefs;
	private final HashMap<Integer, WeaponDef> extWeaponDefs;
	
	/**
	 * Every item lands in allItems. Only vehicles and weapons with ext JSON also get a def. A
	 * parse failure is logged and skips only that def. With duplicate ids, the later item wins.
	 */
	public ItemHelper(List<Item> items) {
		allItems = new HashMap<Integer, Item>(items.size());
		extRobotDefs = new HashMap<Integer, RobotDef>();
		extWeaponDefs = new HashMap<Integer, WeaponDef>();
		
		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON properties are ignored rather than failing the whole item.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		for (Item item : items) {
			allItems.put(item.getId(), item);
			String itemJson = item.getExtJson();
			if (itemJson == null || "".equals(itemJson)) {
				continue;
			}
			try {
				switch (item.getItemType()) {
					case Item.TYPE_VEHICLE:
						RobotDef rDef = mapper.readValue(itemJson, RobotDef.class);
						rDef.setId(item.getId());
						extRobotDefs.put(item.getId(), rDef);
						break;
					case Item.TYPE_WEAPON:
						WeaponDef wDef = mapper.readValue(itemJson, WeaponDef.class);
						wDef.init();
						wDef.setId(item.getId());
						extWeaponDefs.put(item.getId(), wDef);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "Unexpected error parsing item ID" + item.getId(), e);
			}
		}
	}
	
	/**
	 * Gets the RobotDef with the given ID
	 */
	public RobotDef getRobotDef(int id) {
		return extRobotDefs.get(id);
	}
	
	/**
	 * Gets a cloned copy of the robot def with the given item ID and boosters applied
	 */
	public RobotDef getRobotDef(int id, float armorBoost, float speedBoost) {
		// Rounds to nearest, e.g. maxSpeed 100 at 1.157 gives 115.7 + 0.5, cast to 116. Results
		// above 32767 wrap when cast to short.
		RobotDef rDef = RobotDef.createClone(getRobotDef(id));
		rDef.maxSpeed = (short)(rDef.maxSpeed * speedBoost + 0.5f);
		rDef.maxLife = (short)(rDef.maxLife * armorBoost + 0.5f);
		rDef.baseBoosterPower = (short)(rDef.baseBoosterPower * speedBoost + 0.5f);
		return rDef;
	}
	
	/**
	 * Gets the WeaponDef with the given ID
	 */
	public WeaponDef getWeaponDef(int id) {
		return extWeaponDefs.get(id);
	}
	
	/**
	 * Creates a clone of the WeaponDef with the given ID after the damage nerf has been applied
	 */
	public WeaponDef getWeaponDef(int id, float weaponNerf) {
		WeaponDef wDef = WeaponDef.createClone(getWeaponDef(id));
		// Truncates rather than rounds, e.g. damage 25 at 0.9 gives 22.5, cast to 22.
		wDef.damage = (int)(wDef.damage * weaponNerf);
		return wDef;
	}
	
	public Item getItem(int id) {
		return allItems.get(id);
	}
	
	/**
	 * A live view of the map's values, not a copy.
	 */
	public Collection<WeaponDef> getAllWeapons() {
		return extWeaponDefs.values();
	}
}
