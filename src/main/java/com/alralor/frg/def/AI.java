/*
 * Holds steering weights and distances, with five shared presets built once in the static block.
 * Each preset starts from the field defaults, which Java applies in the constructor before the
 * block's assignments, then overrides some of them; STANDARD keeps every default and LONG_RANGE
 * changes only playerSeparationDistance.
 */
package com.alralor.frg.def;

public class AI {
    
    public static final AI SUICIDAL;
    public static final AI AGGRESSIVE;
    public static final AI LONG_RANGE;
    public static final AI BACKGROUND_ATTACKER;
    public static final AI STANDARD;
    static {
        SUICIDAL = new AI();
        SUICIDAL.cohesionWeight = 0.8f;
        SUICIDAL.separationWeight = 1.0f;
        SUICIDAL.separationDistance = 90;
        SUICIDAL.playerCohesionWeight = 3.5f;
        SUICIDAL.playerSeparationWeight = 0f;
        
        AGGRESSIVE = new AI();
        AGGRESSIVE.cohesionWeight = 1.0f;
        AGGRESSIVE.separationWeight = 1.0f;
        AGGRESSIVE.separationDistance = 60;
        AGGRESSIVE.playerCohesionWeight = 1.5f;
        AGGRESSIVE.playerSeparationWeight = 1.3f;
        AGGRESSIVE.playerSeparationDistance = 50;
        
        LONG_RANGE = new AI();
        LONG_RANGE.playerSeparationDistance = 240;
        
        BACKGROUND_ATTACKER = new AI();
        BACKGROUND_ATTACKER.cohesionWeight = 1.0f;
        BACKGROUND_ATTACKER.separationWeight = 1.5f;
        BACKGROUND_ATTACKER.separationDistance = 20;
        BACKGROUND_ATTACKER.playerCohesionWeight = 2.2f;
        BACKGROUND_ATTACKER.playerSeparationWeight = 2.3f;
        BACKGROUND_ATTACKER.minimumFireDistance = 300;
        BACKGROUND_ATTACKER.playerSeparationDistance = 50;
        
        STANDARD = new AI();
    }
    
    public float cohesionWeight = 0.5f;
    public float separationWeight = 1.0f;
    /**
     * BACKGROUND_ATTACKER is the only preset that changes this, raising it from 240 to 300.
     */
    public float minimumFireDistance = 240f;
    
    public float playerCohesionWeight = 2.0f;
    public float playerSeparationWeight = 2.1f;
    
    public float playerSeparationDistance = 120f;
    public float separationDistance = 90;
    
    /**
     * Two-float scratch array; since each preset is a single shared instance, every user of one
     * preset shares this array.
     */
    public final float[] tmpFP = new float[2];
}
