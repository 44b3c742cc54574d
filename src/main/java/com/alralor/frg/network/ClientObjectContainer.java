/*
 * Holds one client's status entry from a game status response together with its Robot and a target
 * GameObject, all as public mutable fields.
 */
package com.alralor.frg.network;

import com.alralor.frg.GameObject;
import com.alralor.frg.Robot;

public class ClientObjectContainer {
    public GameStatusResponse.Client clientInfo;
    public Robot robot;
    public GameObject targetObj;
    
    public ClientObjectContainer(GameStatusResponse.Client clientInfo, Robot robot, GameObject targetObj) {
        this.clientInfo = clientInfo; 
        this.robot = robot;
        this.targetObj = targetObj;
    }
}
