package com.alralor.frg.network;

import android.util.Log;

import com.alralor.frg.GameObject;
import com.alralor.frg.def.RobotDef;
import com.alralor.frg.def.WeaponDef;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Creates data packets for binary transmission over the network. All
 * annotated fields are written in full packets; fields marked DELTA are
 * additionally written in delta packets whenever they changed.
 */
public class NetDataGraph {
  private static final String LOG_TAG = NetDataGraph.class.getSimpleName();
  /**
   * Also serves as the null id for reference fields, so an id of 0 always reads back as null.
   */
  private static final int NULL_ARRAY_ELEMENT = 0;

  /**
   * Must be set before any read resolves a RobotDef or WeaponDef id.
   */
  static ItemHelper itemHelper;

  public static void setItemHelper(ItemHelper ih) {
    itemHelper = ih;
  }

  /**
   * Name order lets both ends list a class's fields identically without sending field names.
   */
  static class FieldComparator implements Comparator<Field> {
    @Override
    public int compare(Field object1, Field object2) {
      return object1.getName().compareTo(object2.getName());
    }
  }

  ArrayList<Field> deltaFields = new ArrayList<Field>();
  ArrayList<Field> fullFields = new ArrayList<Field>();
  HashMap<String, FieldContainer> subFields = new HashMap<String, FieldContainer>();

  int deltaManifestSize;
  final ByteBuffer manifestFill;
  final byte[] tmpManifest;

  /**
   * Fields are gathered from clazz up to, but not including, Object, so subclass fields come
   * before superclass fields. The manifest holds one bit per delta field: 10 delta fields give
   * ceil(10/8) = 2 bytes.
   */
  public NetDataGraph(Class<? extends GameObject> clazz) {
    Class<? extends GameObject> curClazz = clazz;
    do {
      buildGraphs(curClazz);
      Class<?> cls = curClazz.getSuperclass();
      if (cls.equals(Object.class)) {
        break;
      }
      curClazz = (Class<? extends GameObject>) cls;
    } while (true);

    deltaManifestSize = (int) Math.ceil(deltaFields.size() / 8.0f);
    // Zero template copied into each delta header so every flag starts cleared.
    manifestFill = ByteBuffer.allocateDirect(deltaManifestSize).order(ByteOrder.BIG_ENDIAN);
    for (int i = 0; i < deltaManifestSize; i++) {
      manifestFill.put((byte) 0);
    }
    ((Buffer) manifestFill).rewind();
    tmpManifest = new byte[deltaManifestSize];
  }


  /**
   * Writes objType (1 byte), id (4 bytes), the zeroed manifest, then values only for flagged
   * fields. Bits are set afterwards by absolute puts into the reserved manifest, lowest bit first:
   * delta field 10 sets byte 1, mask 0x04. Returns true only if field data followed the manifest;
   * header and manifest stay in the buffer either way.
   */
  public boolean writeDelta(GameObject fromObj, GameObject gameObj, ByteBuffer buffer)
          throws IllegalArgumentException, IllegalAccessException {

    buffer.put(gameObj.objType);
    buffer.putInt(gameObj.id);

    int bitIndex = 0;
    int position = buffer.position();
    ((Buffer) manifestFill).rewind();
    buffer.put(manifestFill);
    int dataIndex = buffer.position();
    for (int fi = 0, size = deltaFields.size(); fi < size; fi++) {

      Field f = deltaFields.get(fi);
      Class<?> fClass = f.getType();

      Object fieldVal = f.get(gameObj);
      Object fromFieldVal = f.get(fromObj);

      if (fClass.isPrimitive()) {
        // field type is basic primitive
        if(writePrimitiveDiff(fromFieldVal, fieldVal, buffer)) {
          // Active bit
          buffer.put((bitIndex / 8) + position, (byte)(buffer.get((bitIndex / 8) + position) | (1 << bitIndex % 8)));
        }
      } else if (fClass.isArray()) {
        // Field type is an array
        fClass = fClass.getComponentType();

        // Active bit
        buffer.put((bitIndex / 8) + position, (byte) (buffer.get((bitIndex / 8) + position) | (1 << bitIndex % 8)));

        // The length byte goes first, as in writeFull, since readData reads it for both.
        if (fClass.isPrimitive()) {
          // field type is array of basic primitives
          int length = Array.getLength(fieldVal);
          // Every element goes out on each delta, and the field's bit is already set even if
          // nothing changed.
          buffer.put((byte) length);
          for (int i = 0; i < length; i++) {
            writePrimitive(Array.get(fieldVal, i), buffer);
          }
        } else {
          // field type is array of non-basic primitive
          FieldContainer fc = subFields.get(f.getName());
          if (fc != null) {
            int length = Array.getLength(fieldVal);
            buffer.put((byte) length);
            for (int i = 0; i < length; i++) {
              Object arrayVal = Array.get(fieldVal, i);
              // Every element's id goes out, as readData reads them all; null elements write
              // NULL_ARRAY_ELEMENT. Only the length is written when no subfield is configured.
              if (arrayVal != null) {
                // Get the object contained in the array element and extract its
                // id-tag
                if (fc.subfield != null) {
                  writePrimitive(fc.subfield.get(arrayVal), buffer);
                }
              } else {
                // The array element was null
                if (fc.subfield != null)
                  writePrimitive(NULL_ARRAY_ELEMENT, buffer); // signal a null
                                                              // array element
              }
            }
          }
        }
      } else {
        // field is not a primitive or primitive array, so we'll need to send
        // the id-tag of the field being sent instead of the object itself
        FieldContainer fc = subFields.get(f.getName());
        if (fc != null) {
          // Reference fields travel as their subfield id. Both set: sent only if the id changed.
          // Newly set: always sent. Null: an int 0 is sent and flagged on every delta, even if
          // fromObj was null too.
          if (fieldVal != null && fromFieldVal != null) {
            if (fc.subfield != null && writePrimitiveDiff(fc.subfield.get(fromFieldVal), fc.subfield.get(fieldVal), buffer)) {
              buffer.put((bitIndex / 8) + position, (byte) (buffer.get((bitIndex / 8) + position) | (1 << bitIndex % 8)));
            }
          } else if (fieldVal != null) {
            // field is non-null
            if (fc.subfield != null) {
              writePrimitive(fc.subfield.get(fieldVal), buffer);
              buffer.put((bitIndex / 8) + position, (byte) (buffer.get((bitIndex / 8) + position) | (1 << bitIndex % 8)));
            }
          } else {
            // field is null and needs to be set null
            if (fc.subfield != null) {
              writePrimitive(0, buffer);
              buffer.put((bitIndex / 8) + position, (byte) (buffer.get((bitIndex / 8) + position) | (1 << bitIndex % 8)));
            }
          }
        } else {
          Log.w(LOG_TAG, f.getName() + " could not be found in subFields lookup!");
        }
      }
      // Advances for every delta field, written or not, so bit i always refers to deltaFields[i].
      bitIndex++;
    }
    return dataIndex != buffer.position();
  }

  /**
   * Writes id (4 bytes) then objType (1 byte), the reverse of writeDelta's header, then every
   * annotated field in fullFields order.
   */
  public void writeFull(GameObject gameObj, ByteBuffer buffer) throws IllegalArgumentException,
          IllegalAccessException {
    buffer.putInt(gameObj.id);
    buffer.put(gameObj.objType);
    for (int fi = 0, size = fullFields.size(); fi < size; fi++) {

      Field f = fullFields.get(fi);
      Class<?> fClass = f.getType();

      Object fieldVal = f.get(gameObj);

      if (fClass.isPrimitive()) {
        // field type is basic primitive
        writePrimitive(fieldVal, buffer);

      } else if (fClass.isArray()) {
        // Field type is an array
        fClass = fClass.getComponentType();

        if (fClass.isPrimitive()) {
          // field type is array of basic primitives
          int length = Array.getLength(fieldVal);
          if (length > 255) {
            Log.w(LOG_TAG, "Array length overflowed byte boundary! " + f);
            continue;
          }
          buffer.put((byte) length);
          for (int i = 0; i < length; i++) {
            writePrimitive(Array.get(fieldVal, i), buffer);
          }
        } else {
          // field type is array of non-basic primitive
          FieldContainer fc = subFields.get(f.getName());
          if (fc != null) {
            int length = Array.getLength(fieldVal);
            if (length > 255) {
              Log.w(LOG_TAG, "Array length overflowed byte boundary! " + f);
              continue;
            }
            buffer.put((byte) length);
            for (int i = 0; i < length; i++) {
              Object arrayVal = Array.get(fieldVal, i);
              if (arrayVal != null) {
                // Get the object contained in the array element and extract its
                // id-tag
                if (fc.subfield != null) {
                  writePrimitive(fc.subfield.get(arrayVal), buffer);
                }
              } else {
                // The array element was null
                if (fc.subfield != null) {
                  writePrimitive(NULL_ARRAY_ELEMENT, buffer);
                }
              }
            }
          }
        }
      } else {
        // field is not a primitive or primitive array, so we'll need to send
        // the id-tag of the field being sent instead of the object itself
        FieldContainer fc = subFields.get(f.getName());
        if (fc != null && fc.subfield != null) {
          // A null reference goes out as int 0 (4 bytes); one with no subfield is not sent.
          if (fieldVal != null) {
            // field is non-null
            writePrimitive(fc.subfield.get(fieldVal), buffer);
          } else {
            // field is null and needs to be set null
            writePrimitive(0, buffer);
          }
        } else {
          Log.w(LOG_TAG, f.getName() + " could not be found in subFields lookup!");
        }
      }
    }
  }

  /**
   * The buffer must already be past the id and objType header; fields are read in the order
   * writeFull wrote them.
   */
  public void readFull(GameObject gameObj, ByteBuffer buffer) throws IllegalArgumentException,
          IllegalAccessException {
    for (int fi = 0, size = fullFields.size(); fi < size; fi++) {
      Field f = fullFields.get(fi);
      Class<?> fClass = f.getType();
      Object fieldVal = f.get(gameObj);
      readData(gameObj, buffer, fClass, fieldVal, f);
    }
  }

  /**
   * The buffer must be positioned at the manifest, past objType and id. Only flagged fields are
   * read, in deltaFields order. tmpManifest is reused by every call.
   */
  public void readDelta(GameObject gameObj, ByteBuffer buffer) throws IllegalArgumentException,
          IllegalAccessException {
    buffer.get(tmpManifest);
    for (int fi = 0, size = deltaFields.size(); fi < size; fi++) {
      // For fi % 8 == 7 the mask is (byte) 0x80 = -128; both sides sign-extend, so the test still
      // matches.
      byte mask = (byte) (1 << (fi % 8));
      if ((tmpManifest[fi / 8] & mask) == mask) {
        Field f = deltaFields.get(fi);
        Class<?> fClass = f.getType();
        Object fieldVal = f.get(gameObj);
        readData(gameObj, buffer, fClass, fieldVal, f);
      }
    }
  }

  /**
   * Arrays are filled in place: the receiver's array must already exist with the sent length,
   * otherwise a warning is logged and no element is assigned.
   */
  private void readData(GameObject gameObj, ByteBuffer buffer, Class<?> fClass,
                        Object fieldVal, Field f) throws IllegalAccessException {
    if (fClass.isPrimitive()) {
      // field type is basic primitive
      readPrimitive(gameObj, f, buffer);
    } else if (fClass.isArray()) {
      // Field type is an array
      Class<?> componentType = fClass.getComponentType();

      if (componentType.isPrimitive()) {
        // field type is array of basic primitives
        int bLength = buffer.get() & 0xFF;
        int length = Array.getLength(fieldVal);
        if (bLength != length) {
          Log.w(LOG_TAG, "Array length mismatch! " + f + " - bLength: " + bLength + " - length: "
                  + length);
        } else {
          for (int i = 0; i < length; i++) {
            Array.set(fieldVal, i, getPrimitive(componentType, buffer));
          }
        }
      } else {
        // field type is array of non-basic primitive
        FieldContainer fc = subFields.get(f.getName());
        if (fc != null) {
          Object arrayObj = f.get(gameObj);
          int bLength = buffer.get() & 0xFF;
          int length = Array.getLength(arrayObj);

          if (bLength != length) {
            Log.w(LOG_TAG, "Array length mismatch! " + f + " - bLength: " + bLength + " - length: "
                    + length);
          } else {
            for (int i = 0; i < length; i++) {
              Object arrayVal = Array.get(arrayObj, i);
              if (fc.subfield != null) {
                Object incomingValue = getPrimitive(fc.subfield.getType(), buffer);
                // Only WeaponDef ids are resolved here; for other subfield types an existing
                // element changes only when id 0 clears it.
                if (arrayVal != null) {
                  // Get the object contained in the array element and extract
                  // its id-tag
                  if (incomingValue instanceof Integer
                          && (Integer)incomingValue == NULL_ARRAY_ELEMENT) {
                    // array element was null
                    Array.set(arrayObj, i, null);
                  } else if (fc.type == WeaponDef.class) {
                    Array.set(arrayObj, i, itemHelper
                            .getWeaponDef(((Integer) incomingValue).intValue()));
                  }
                } else {
                  // The array element was null. Warning: writePrimitive() must
                  // have written a null signal
                  if (arrayVal == null && incomingValue instanceof Integer
                          && (Integer)incomingValue != NULL_ARRAY_ELEMENT) {
                    // array element is actually not null
                    if (fc.type == WeaponDef.class) {
                      Array.set(arrayObj, i, itemHelper
                              .getWeaponDef(((Integer) incomingValue).intValue()));
                    }
                  }
                }
              }
            }
          }
        }
      }

    } else {
      // field is not a primitive or primitive array, so what was sent is the
      // id-tag of the field instead of the object itself
      FieldContainer fc = subFields.get(f.getName());
      if (fc != null && fc.subfield != null) {
        Object incomingValue = getPrimitive(fc.subfield.getType(), buffer);
        // An id of 0, or an id whose subfield type is not int, clears the field. Nonzero ids
        // resolve only for RobotDef and WeaponDef; any other type keeps the current value.
        if (incomingValue instanceof Integer
                && (Integer) incomingValue != NULL_ARRAY_ELEMENT) {
          if (fc.type == RobotDef.class) {
            f.set(gameObj, itemHelper.getRobotDef(((Integer) incomingValue).intValue()));
          } else if (fc.type == WeaponDef.class) {
            f.set(gameObj, itemHelper.getWeaponDef(((Integer) incomingValue).intValue()));
          }
        } else {
          f.set(gameObj, null);
        }
      } else {
        Log.w(LOG_TAG, f.getName() + " could not be found in subFields lookup!");
      }
    }
  }

  /**
   * Writes the new value itself, not the difference, and only when it differs from fromVal;
   * returns whether bytes were written. fromVal must box the same type. A float NaN counts as
   * changed every time, since NaN - NaN is NaN, while 0.0f and -0.0f count as equal. A null val
   * throws NullPointerException in the last branch.
   */
  public boolean writePrimitiveDiff(Object fromVal, Object val, ByteBuffer buffer) throws IllegalArgumentException, IllegalAccessException {
    if (val instanceof Float) {
      if(((Float)val).floatValue() - ((Float) fromVal).floatValue() != 0) {
        buffer.putFloat(((Float)val).floatValue());
        return true;
      }
    } else if (val instanceof Integer) {
      int iVal = ((Integer)val).intValue() - ((Integer)fromVal).intValue();
      if(iVal != 0) {
        buffer.putInt(((Integer)val).intValue());
        return true;
      }
    } else if (val instanceof Short) {
      short sVal = (short) (((Short)val).shortValue() - ((Short)fromVal).shortValue());
      if(sVal != 0) {
        buffer.putShort(((Short)val).shortValue());
        return true;
      }
    } else if (val instanceof Byte) {
      byte bVal = (byte) (((Byte)val).byteValue() - ((Byte)fromVal).byteValue());
      if(bVal != 0) {
        buffer.put(((Byte)val).byteValue());
        return true;
      }
    } else if (val instanceof Boolean) {
        boolean boolVal = ((Boolean)val).booleanValue();
        if(boolVal != ((Boolean)fromVal).booleanValue()) {
          if(boolVal)
            buffer.put((byte) 1);
          else
            buffer.put((byte) 0);
          return true;
        }
    } else if (val instanceof Long) {
      if(((Long)val).longValue() - ((Long)fromVal).longValue() != 0l) {
        buffer.putLong(((Long)val).longValue());
        return true;
      }
    } else {
      Log.w(LOG_TAG, "Encountered unknown data-type: " + val.getClass().getName());
    }
    return false;
  }

  /**
   * Sizes: float and int 4 bytes, short 2, byte and boolean 1, long 8, in the buffer's byte order.
   * Other types such as char and double are only logged, and nothing is written for them.
   */
  public void writePrimitive(Object val, ByteBuffer buffer) throws IllegalArgumentException,
          IllegalAccessException {

    if (val instanceof Float) {
      buffer.putFloat(((Float) val).floatValue());
    } else if (val instanceof Integer) {
      buffer.putInt(((Integer) val).intValue());
    } else if (val instanceof Short) {
      buffer.putShort(((Short) val).shortValue());
    } else if (val instanceof Byte) {
      buffer.put(((Byte) val).byteValue());
    } else if (val instanceof Boolean) {
      if ((Boolean) val) {
        buffer.put((byte) 1);
      } else {
        buffer.put((byte) 0);
      }
    } else if (val instanceof Long) {
      buffer.putLong(((Long) val).longValue());
    } else {
      Log.w(LOG_TAG, "writePrimitive encountered unknown data-type: " + val.getClass().getName());
    }
  }

  /**
   * Reads a boxed value of the given primitive type from the buffer.
   *
   * @param type
   * @param byteBuffer
   * @return the value read, or null for an unknown type
   */
  public Object getPrimitive(Class<?> type, ByteBuffer byteBuffer) {
    Object o = null;
    // Must mirror writePrimitive: an unknown type consumes no bytes, and a boolean is true only
    // for exactly 1.
    if (type == Float.TYPE) {
      o = Float.valueOf(byteBuffer.getFloat());
    } else if (type == Integer.TYPE) {
      o = Integer.valueOf(byteBuffer.getInt());
    } else if (type == Short.TYPE) {
      o = Short.valueOf(byteBuffer.getShort());
    } else if (type == Byte.TYPE) {
      o = Byte.valueOf(byteBuffer.get());
    } else if (type == Boolean.TYPE) {
      o = Boolean.valueOf(byteBuffer.get() == 1);
    } else if (type == Long.TYPE) {
      o = Long.valueOf(byteBuffer.getLong());
    } else {
      Log.w(LOG_TAG, "getPrimitive encountered unknown data-type: " + type.getName());
    }
    return o;
  }

  public void readPrimitive(Object obj, Field field, ByteBuffer byteBuffer)
          throws IllegalArgumentException, IllegalAccessException {

    Class<?> type = field.getType();
    // Same sizes as writePrimitive; an unknown type consumes nothing and leaves the field
    // unchanged.
    if (type == Float.TYPE) {
      field.setFloat(obj, byteBuffer.getFloat());
    } else if (type == Integer.TYPE) {
      field.setInt(obj, byteBuffer.getInt());
    } else if (type == Short.TYPE) {
      field.setShort(obj, byteBuffer.getShort());
    } else if (type == Byte.TYPE) {
      field.setByte(obj, byteBuffer.get());
    } else if (type == Boolean.TYPE) {
      field.setBoolean(obj, byteBuffer.get() == 1);
    } else if (type == Long.TYPE) {
      field.setLong(obj, byteBuffer.getLong());
    } else {
      Log.w(LOG_TAG, "readPrimitive encountered unknown data-type: " + type.getName());
    }
  }

  /**
   * Scans only this class's own declared fields; the constructor calls it once per class in the
   * hierarchy. Every annotated field goes into fullFields, DELTA ones also into deltaFields, in
   * the same name order.
   */
  private void buildGraphs(Class<? extends GameObject> cls) {
    Field fs[] = cls.getDeclaredFields();

    // Fields are sorted by name so both ends agree on the order
    ArrayList<Field> sortedFields = new ArrayList<Field>(fs.length);
    for (Field f : fs) {
      sortedFields.add(f);
    }
    Collections.sort(sortedFields, new FieldComparator());

    for (Field f : sortedFields) {
      if (f.isAnnotationPresent(NetData.class)) {
        NetData nd = f.getAnnotation(NetData.class);
        String subfieldName = nd.subfield();
        try {
          FieldContainer fc = new FieldContainer();
          Class<?> fClass = f.getType();
          if (fClass.isArray())
            fClass = f.getType().getComponentType();
          if (subfieldName.length() > 0) {
            // getField finds only public fields, inherited ones included, of the field's type or
            // its array component type. If it is missing, the field enters no list and is never
            // sent or read.
            Field subfield = fClass.getField(subfieldName);
            fc.subfield = subfield;
            fc.type = nd.subfieldType();

            subfield.setAccessible(true);
          }
          subFields.put(f.getName(), fc);
          switch (nd.type()) {
          case DELTA:
            deltaFields.add(f);
            break;
          default:
            break;
          }
          fullFields.add(f);

          // Lets reflection read and write non-public annotated fields.
          f.setAccessible(true);
        } catch (NoSuchFieldException ex) {
          Log.w(LOG_TAG,
                  String.format("subfield %s missing from field %s", subfieldName, f.getName()), ex);
        }
      }
    }
  }

  /**
   * subfield stays null when no subfield name is given; type comes from subfieldType and decides
   * how received ids are resolved.
   */
  static class FieldContainer {
    Field subfield;
    Class<?> type;

    @Override
    public String toString() {
      return "FieldContainer [subfield=" + subfield + ", type=" + type + "]";
    }

  }
}
