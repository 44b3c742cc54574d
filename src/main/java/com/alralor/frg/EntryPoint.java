/*
 * Launcher activity that starts Splash only when neither the game nor the main menu is flagged
 * active, otherwise clears both flags, and finishes itself either way.
 */
package com.alralor.frg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EntryPoint extends Activity
{
	public static boolean gameActive = false;
	public static boolean mainMenuActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if ( !gameActive && !mainMenuActive ) 
		{
			Intent i = new Intent(this, Splash.class);
			this.startActivity(i);
		} 
		else 
		{
			gameActive = false;
			mainMenuActive = false;
		}
		
		finish(); 
	}
	
}
