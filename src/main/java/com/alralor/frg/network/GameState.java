/*
 * Keeps a snapshot of game objects keyed by object id and turns it into bytes, either as a full
 * snapshot or as a delta against a newer GameState. Field-level encoding is done by the
 * NetDataGraph registered for each object's exact class. The sender keeps the older state and
 * calls writeDeltaState with the newer one; the receiver calls readDeltaState on its own state.
 * Objects whose class has no graph are skipped on write. Unknown ids in a delta are read into
 * shared dummy objects so that their bytes are still consumed.
 */
package com.alralor.frg.network;

import android.util.Log;
import android.util.SparseArray;

import com.alralor.frg.Asteroid;
import com.alralor.frg.Bullet;
import com.alralor.frg.Flag;
import com.alralor.frg.GameObject;
import com.alralor.frg.Hittable;
import com.alralor.frg.ObstacleDef;
import com.alralor.frg.RechargeBase;
import com.alralor.frg.Robot;
import com.alralor.frg.WeaponDrop;
import com.alralor.frg.def.RobotDef;
import com.alralor.frg.def.WeaponDef;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class GameState {
	
	private static final String LOG_TAG = GameState.class.getSimpleName();
	/**
	 * Tag byte that starts each delta record: a changed known object, a whole new object, or an
	 * object that is gone and sent as its id only.
	 */
	public static final byte DELTA_OBJECT = 1;
	public static final byte FULL_OBJECT = 2;
	public static final byte DEAD_OBJECT = 3;

	final SparseArray<GameObject> objects;
	
	/**
	 * Looked up by getClass(), so an exact runtime class match is needed; a subclass that is not
	 * registered here finds no graph and is skipped.
	 */
	static final HashMap<Class<? extends GameObject>, NetDataGraph> DATA_GRAPHS = new HashMap<Class<? extends GameObject>, NetDataGraph>();
	
	//Dummy objects available to all instances of game states, for reading deltas of unknown objects
	static final Bullet dummyBullet;
	/**
	 * Static and shared by every GameState; they only serve as targets for delta bytes of ids this
	 * state does not hold, and the values read into them are never used.
	 */
	static final Hittable dummyRobot;
	static final RechargeBase dummyRechargeBase;
	static final WeaponDrop dummyWeaponDrop;
	static final Flag dummyFlag;
	static final Hittable dummyAsteroid;
	
	static {
		DATA_GRAPHS.put(Robot.class, new NetDataGraph(Robot.class));
		DATA_GRAPHS.put(Bullet.class, new NetDataGraph(Bullet.class));
		DATA_GRAPHS.put(RechargeBase.class, new NetDataGraph(RechargeBase.class));
		DATA_GRAPHS.put(WeaponDrop.class, new NetDataGraph(WeaponDrop.class));
		DATA_GRAPHS.put(Flag.class, new NetDataGraph(Flag.class));
		DATA_GRAPHS.put(Asteroid.class, new NetDataGraph(Asteroid.class));
		
		//WeaponDefs needed for init state
		dummyBullet = Bullet.getBullet(-1, 0f, 0f, 0f, 0f, 0f, WeaponDef.DUMMY_WEAPON_DEF, null, null, null);
		// Also serves as the dummy for CAPITAL_SHIP deltas.
		dummyRobot = new Robot(0f, 0f, 0f, Robot.PLAYER_ROBOT_MASK, RobotDef.DUMMY_ROBOT_DEF, null);
		dummyRechargeBase = new RechargeBase(0f, 0f, null, null, true);
		dummyWeaponDrop = new WeaponDrop(0f, 0f, null, null, null);
		dummyFlag = new Flag(null);
		dummyAsteroid = new Asteroid(0f, 0f, 0, 0, ObstacleDef.EC_LARGE_ASTEROID_01, null);
	}
	
	public GameState(int capacity) {
		objects = new SparseArray<GameObject>(capacity);
	}
	
	/**
	 * Shares the same SparseArray instead of copying it, so a change made through either state
	 * shows in both.
	 */
	public GameState(GameState fromState) {
		objects = fromState.objects;
	}
	
	/**
	 * Each stored object is a clone, so later changes to the live objects do not alter this
	 * snapshot; append falls back to put for an id not above the largest key, so a duplicate id
	 * replaces the earlier entry. A clone failure stops all later lists, but keeps what was
	 * already stored.
	 */
	public void storeObjects(SparseArray<ArrayList<GameObject>> incoming) {
		final int incomingSize = incoming.size();
		for (int i = 0; i < incomingSize; i++) {
			try {
				ArrayList<GameObject> objList = incoming.valueAt(i);
				if (objList != null) {
					final int objListSize = objList.size();
					for (int j = 0; j < objListSize; j++) {
						GameObject obj = objList.get(j);
						if (obj != null) {
							objects.append(obj.id, (GameObject)obj.clone());
						}
					}
				}
			} catch (CloneNotSupportedException ex) {
				Log.e(LOG_TAG, "Unexpected problem while cloning", ex);
				break;
			}
		}
	}
	
	/**
	 * A clone failure ends the whole loop; objects stored before it remain.
	 */
	public void storeObjects(ArrayList<GameObject> incoming) {
		try {
			for (GameObject obj : incoming) {
				if (obj != null) {
					objects.append(obj.id, (GameObject)obj.clone());
				}
			}
		} catch (CloneNotSupportedException ex) {
			Log.e(LOG_TAG, "Unexpected problem while cloning", ex);
		}
	}

	public void writeFullState(ByteBuffer buffer) throws IllegalArgumentException, IllegalAccessException {
		short numObjectsWritten = 0;

		// The mark plus getShort skips two bytes reserved for the object count, which is filled in
		// once the count is known.
		buffer.mark();
		buffer.getShort();
		for (int i = 0; i < objects.size(); i++) {
			GameObject fromObj = objects.valueAt(i);
			if (fromObj != null) {
				NetDataGraph graph = DATA_GRAPHS.get(fromObj.getClass());
				if (graph != null) {
					graph.writeFull(fromObj, buffer);
					numObjectsWritten++;
				}
			}
		}
		
		//Store current position, reset to mark, write # objects, reset to position
		int position = buffer.position();
		// reset returns to the most recent mark, so graph.writeFull must not set its own mark or
		// the count would be written in the wrong place.
		buffer.reset();
		
		buffer.putShort(numObjectsWritten);
		
		buffer.position(position);
	}
	
	/**
	 * Expects a short count and then, per object, an int id and a type byte ahead of the graph's
	 * fields. The loop stops when the count reaches zero or the buffer runs out. Objects are
	 * stored as read, without cloning.
	 */
	public void readFullState(ByteBuffer buffer) throws IllegalArgumentException, IllegalAccessException {
		short numObjects = buffer.getShort();
		
		while (numObjects > 0 && buffer.hasRemaining()) {
			//Store objects without clone here since they will never be updated locally
			GameObject obj = createGameObject(buffer.getInt(), buffer);
			// An unknown type has no known field length, so the rest of the buffer cannot be read.
			if (obj == null) {
				Log.w(LOG_TAG, "Exiting prematurely from readFullState - numObjects: " + numObjects);
				return;
			}
			NetDataGraph graph = DATA_GRAPHS.get(obj.getClass());
			if (graph != null) {
				graph.readFull(obj, buffer);
			}
			objects.append(obj.id, obj);
			numObjects--;
		}
	}
	
	/**
	 * This state is the older one. Example: old ids {1,2}, new ids {2,3}. Id 2 gives a DELTA
	 * record only if writeDelta reports a change, id 3 gives a FULL record and id 1 gives a DEAD
	 * record, so the count is 3, or 2 when id 2 is unchanged.
	 */
	public void writeDeltaState(GameState toState, ByteBuffer buffer) throws IllegalArgumentException, IllegalAccessException {
		SparseArray<GameObject> toObjs = toState.objects;
		int position = buffer.position();
		// The count position is saved as an absolute index, because the mark is reused for each
		// object below.
		buffer.getShort();
		
		short numObjectsWritten = 0;
		HashSet<Integer> ids = new HashSet<Integer>(toObjs.size());
		for (int i = 0; i < toObjs.size(); i++) {
			GameObject toObj = toObjs.valueAt(i);
			if (toObj != null) {
				NetDataGraph graph = DATA_GRAPHS.get(toObj.getClass());
				if (graph != null) {
					GameObject fromObj = objects.get(toObj.id);
					
					ids.add(toObj.id);
					
					if (fromObj != null) {
						// The mark is set before the tag, so a false result from writeDelta
						// rewinds both the tag and any partial bytes, and the unchanged object is
						// left out.
						buffer.mark();
						buffer.put(DELTA_OBJECT);
						if (graph.writeDelta(fromObj, toObj, buffer)) {
							numObjectsWritten++;
						} else {
							//Empty delta header, back up
							buffer.reset();
						}
					} else {
						//New object, no prior state
						buffer.put(FULL_OBJECT);
						graph.writeFull(toObj, buffer);
						numObjectsWritten++;
					}
				}
			}
		}
		
		//Handle removed objects
		for (int i = 0; i < objects.size(); i++) {
			GameObject fromObj = objects.valueAt(i);
			// Any old object whose id was not seen among the new objects that have a graph is
			// reported as dead.
			if (fromObj != null && !ids.contains(fromObj.id)) {
				//A client only cares about the object type for the constructor, we
				// don't need to serialize the fields in full for performance and
				// won't reference the object more than to access its identity
				NetDataGraph graph = DATA_GRAPHS.get(fromObj.getClass());
				if (graph != null) {
					buffer.put(DEAD_OBJECT);
					buffer.putInt(fromObj.id);
					numObjectsWritten++;
				}
			}
		}
		
		// An absolute putShort does not move the position, so the buffer stays at the end of the
		// written records.
		buffer.putShort(position, numObjectsWritten);
	}
	
	public void readDeltaState(ByteBuffer buffer) throws IllegalArgumentException, IllegalAccessException {
		short numObjects = buffer.getShort();
		
		while (numObjects > 0 && buffer.hasRemaining()) {
			GameObject obj = null;
			byte packetObjType = buffer.get();
			int objId;
			switch (packetObjType) {
				case DELTA_OBJECT:
					int objType = buffer.get();
					objId = buffer.getInt();
					obj = objects.get(objId);
					// Falling back to a dummy lets readDelta consume this record's bytes even
					// though the object is unknown here.
					if (obj == null) {
						if (objType == GameObject.ROBOT || objType == GameObject.CAPITAL_SHIP) {
							obj = dummyRobot;
						} else if (objType == GameObject.BULLET_TYPE) {
							obj = dummyBullet;
						} else if (objType == GameObject.RECHARGE_BASE) {
							obj = dummyRechargeBase;
						} else if (objType == GameObject.WEAPON_DROP) {
							obj = dummyWeaponDrop;
						} else if (objType == GameObject.FLAG) {
							obj = dummyFlag;	
						} else if (objType == GameObject.ASTEROID) {
							obj = dummyAsteroid;
						} else {
							// Here obj stays null, so no body bytes are read for this record
							// before the count is decremented.
							Log.e(LOG_TAG, "object " + objId + " was not in state objects and also not in dummy objects.  Attempting to skip!");
							
							//TODO: We know remaining size of the message - maybe allow a count return, allowing readState to do the skipping?
						}
					
					}
					
					if (obj != null) {
						NetDataGraph graph = DATA_GRAPHS.get(obj.getClass());
						if (graph != null) {
							graph.readDelta(obj, buffer);
						}
					}
					break;
				case FULL_OBJECT:
					objId = buffer.getInt();
					// For a known id the existing object is updated in place; the type byte is
					// read to keep the stream aligned and only a mismatch is logged.
					obj = objects.get(objId);
					if (obj == null) {
						obj = createGameObject(objId, buffer);
						if (obj == null) {
							Log.w(LOG_TAG, "Exiting prematurely from readDeltaState - numObjects: " + numObjects);
							return;
						}
					} else {
						if (buffer.get() != obj.objType) {
							Log.e(LOG_TAG, "Object type mismatch for id: " + objId);
						}
					}
					NetDataGraph graph = DATA_GRAPHS.get(obj.getClass());
					if (graph != null) {
						graph.readFull(obj, buffer);
					}
					// put inserts at the sorted position for any id, whether or not it already
					// exists.
					objects.put(obj.id, obj);
					break;
				case DEAD_OBJECT:
					objId = buffer.getInt();
					obj = objects.get(objId);
					if (obj != null) {
						//Don't delete instantly in order to avoid graphical flicker
						obj.killMe = true;
					}
					break;
				// An unknown tag means the record's layout is unknown, so reading stops here.
				default:
					Log.w(LOG_TAG, "Exiting prematurely from readDeltaState - numObjects: " + numObjects);
					return;
			}
			numObjects--;
		}
	}
	
	/**
	 * Consumes the type byte, builds a placeholder instance with default arguments and sets its
	 * id; its real fields come from a later readFull. For an unknown type, the byte is still
	 * consumed and null is returned.
	 */
	static GameObject createGameObject(int id, ByteBuffer buffer) {
		GameObject gameObj;
		final byte objType = buffer.get();
		switch (objType) {
			case GameObject.ROBOT:
			case GameObject.CAPITAL_SHIP:
				gameObj = new Robot(0f, 0f, 0f, Robot.PLAYER_ROBOT_MASK, RobotDef.DUMMY_ROBOT_DEF, null);
				break;
			case GameObject.BULLET_TYPE:
				gameObj = Bullet.getBullet(-1, 0f, 0f, 0f, 0f, 0f, WeaponDef.DUMMY_WEAPON_DEF, null, null, null);  //Weapon doesn't matter
				break;
			case GameObject.RECHARGE_BASE:
				gameObj = new RechargeBase(0f, 0f, null, null, true);
				break;
			case GameObject.WEAPON_DROP:
				gameObj = new WeaponDrop(0f, 0f, null, null, null);
				break;
			case GameObject.FLAG:
				gameObj = new Flag(null);
				break;
			case GameObject.ASTEROID:
				gameObj = new Asteroid(0f, 0f, 0, 0, ObstacleDef.EC_LARGE_ASTEROID_01, null);
				break;
			default:
				Log.w(LOG_TAG, String.format("Unexpected objType %d encountered.  Skipping . . .", objType));
				return null;
		}
		gameObj.id = id;
		return gameObj;
	}
}
