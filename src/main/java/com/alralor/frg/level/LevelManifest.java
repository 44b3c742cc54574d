/*
 * Builds a registry from level id to level class when the class loads. Each listed class is
 * created through its no-argument constructor only to read getId, so that method must work on an
 * instance that was never init'ed.
 */
package com.alralor.frg.level;

import android.util.Log;
import android.util.SparseArray;

import java.util.HashSet;

public class LevelManifest {

    public static final SparseArray<Class<? extends Level>> LEVEL_LIST = new SparseArray<Class<? extends Level>>();

    static {
        Class<?> cls[] = new Class<?>[]{
                Survival.class
        };

        // guard against duplicate level ids
        final HashSet<Integer> ids = new HashSet<>();
        for (Class<?> cl : cls) {
            try {
                final Level lvl = (Level) cl.newInstance();
                // The first class with a given id wins; later duplicates, and classes that throw
                // while being created, are logged and left out.
                if (!ids.contains(lvl.getId())) {
                    ids.add(lvl.getId());
                    LEVEL_LIST.append(lvl.getId(), lvl.getClass());
                } else {
                    Log.e(LevelManifest.class.getSimpleName(), "Found duplicate level id - removing from level list - " + lvl.getId());
                }
            } catch (Exception ex) {
                Log.e(LevelManifest.class.getSimpleName(), "Could not instantiate level - removing from level list", ex);
            }
        }
    }
}
