/*
 * Runs the online mission screen: one tab lists missions and the other lists recently met players,
 * and from there the player picks boosts, joins a match and sees the results when the game ends.
 * After the client connects, MissionUpdateRunner waits off the UI thread for the mission and
 * inventory requests, fills missionList and boostQuantities, and posts UpdateTabRunner, which
 * loads saved met players and rebuilds the list. Starting a mission goes through the boost dialog
 * or straight to startMission, and then to LobbyRunner, which pings and polls until the game is
 * ready and launches MainGame for a result. When MainGame returns, displayResults fetches met
 * players and the game result, and ShowResultsRunner opens the level-up and summary dialogs.
 * missionList, metPlayers, pickedBoosts, boostQuantities and currentResult are written on worker
 * threads and read on the UI thread.
 */
package com.alralor.frg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.MatchMakerAnnouncer;
import com.alralor.frg.network.api.ClientUpdateResponse;
import com.alralor.frg.network.api.GameResponse;
import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.Mission;
import com.alralor.frg.network.api.OwnedItem;
import com.alralor.frg.network.api.Player;
import com.alralor.frg.network.api.PlayerGameResult;
import com.alralor.frg.network.api.SemiPlayer;
import com.alralor.frg.network.api.StartMissionResponse;
import com.swarmconnect.SwarmActiveUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.map.ObjectMapper;

public class OnlineGame extends BaseShopActivity {
	private static final String LOG_TAG = OnlineGame.class.getSimpleName();
	/**
	 * Inventory item ids whose quantities MissionUpdateRunner copies into boostQuantities slots 0,
	 * 1 and 2.
	 */
	private static final int ARMOR_BOOST_ID=29;
	private static final int SPEED_BOOST_ID=44;
	private static final int WEAPON_BOOST_ID=45;
	/**
	 * Set once, when the client first connects; because it is then non-null, onGameClientConnected
	 * never sends the mission and inventory requests a second time.
	 */
	private Future<List<Mission>> missionListRequest;
	/**
	 * Created while the activity is built, so it posts to the UI thread; it is used for
	 * UpdateTabRunner and handed to every image download.
	 */
	private Handler handler = new Handler();
	/**
	 * Result of the last finished game, written by the displayResults worker and read by
	 * ShowResultsRunner and onPrepareDialog; when it is null the results dialogs close themselves.
	 */
	private PlayerGameResult currentResult=null;
	/**
	 * Read by LobbyRunner after its polling loop to decide whether to tell the server to leave the
	 * game.
	 */
	private boolean userLeaving=false;
	/**
	 * Monitor that LobbyRunner holds while it queries game status, and on which it waits up to 3
	 * seconds between pings.
	 */
	private final Object syncObj = new Object();
	/**
	 * In the four arrays below, slots 0, 1 and 2 are the armor, speed and weapon boosts:
	 * pickedBoosts marks the player's choice for the next mission, boostQuantities holds the owned
	 * counts, and the two string tables give the equipped and plain label for each slot.
	 */
	private boolean[] pickedBoosts = new boolean[3];
	private int[] boostQuantities = new int[3];
	private int[] boostSelected = new int[] {R.string.ArmorBoostEquipped,R.string.SpeedBoostEquipped,R.string.WeaponBoostEquipped};
	private int[] boostUnselected = new int[] {R.string.ArmorBoost,R.string.SpeedBoost,R.string.WeaponBoost};
	/**
	 * Set in itemBought; used only to build tracking labels such as "Mission7".
	 */
	private Mission selectedMission = null;
	/**
	 * The same future is read twice, by MissionUpdateRunner for boost counts and again by
	 * LobbyRunner for the inventory passed to MainGame.
	 */
	private Future<List<OwnedItem>> inventoryRequest;

	/* Common Game Lobby Values */
	static final String CLIENT_LIST = "com.alralor.frg.Lobby.ClientList";
	/**
	 * Intent extra keys that LobbyRunner uses to hand the ready game's hosts, ports, client list,
	 * items, inventory and picked boosts to MainGame.
	 */
	static final String CLIENT_KEY = "com.alralor.frg.Lobby.ClientKey";
	static final String HOST_KEY = "com.alralor.frg.Lobby.HostKey";
	static final String HOST_EXTERNAL_PORT = "com.alralor.frg.Lobby.HostExternalPort";
	static final String HOST_EXTERNAL_IP_ADDRESS = "com.alralor.frg.Lobby.HostExternalIPAddress";
	static final String HOST_PRIVATE_PORT = "com.alralor.frg.Lobby.HostInternalPort";
	static final String HOST_PRIVATE_IP_ADDRESS = "com.alralor.frg.Lobby.HostInternalIPAddress";
	static final String GAME_TYPE = "com.alralor.frg.Lobby.GameType";
	static final String ITEMS_LIST = "com.alralor.erncon.ItemsList";
	static final String INVENTORY_LIST = "com.alralor.erncon.InventoryList";
	static final String PICKED_BOOSTS="com.alralor.erncon.PickedBoosts";	
	/**
	 * Holds only active missions; it stays null until MissionUpdateRunner finishes, and every
	 * tab-0 row index refers to it.
	 */
	private List<Mission> missionList;
	/**
	 * Recently met players, sorted and kept to at most 20 by addMetPlayers, and saved as JSON to
	 * the met players file; it stays null until UpdateTabRunner or displayResults first creates
	 * it.
	 */
	private ArrayList<SemiPlayer> metPlayers;

	/**
	 * Dialog ids handled in onCreateDialog and onPrepareDialog next to the inherited
	 * LOADING_DIALOG.
	 */
	private static final int JOINING_DIALOG=102;
	private static final int SUMMARY_DIALOG=103;
	private static final int LEVEL_UP_DIALOG=104;
	private static final int CONFIRM_ADD_ALLY=105;
	private static final int CHOOSE_BOOST=106;
	private MissionUpdateRunner missionUpdateRunner;
	/**
	 * Request code that onActivityResult checks before it shows game results.
	 */
	static final int START_GAME_REQUEST = 0;



	/**
	 * Reuses the shop layout: the buy button becomes the start button, the equip button is hidden,
	 * and the cost field carries the ally prompt, which stays hidden until tab 1 is shown. The
	 * loading dialog stays up until UpdateTabRunner closes it, or until the user cancels it, which
	 * finishes the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button buyButton = (Button) findViewById(R.id.buy_button);
		buyButton.setText(R.string.StartSurvivalButton);
		Button equipButton = (Button) findViewById(R.id.equip_button);
		equipButton.setVisibility(View.INVISIBLE);
		TextView itemCost = (TextView) findViewById(R.id.item_cost);
		itemCost.setVisibility(View.INVISIBLE);
		itemCost.setText(R.string.AllyCallToAction);
		showDialog(LOADING_DIALOG);

		// The mission and inventory requests wait for onGameClientConnected and are not sent here.
		startGameClient();
	}

	/**
	 * Sends the mission and inventory requests only on the first connection, because a later call
	 * finds missionListRequest already set. MissionUpdateRunner blocks on both futures on the
	 * executor, so the UI thread never waits on the network.
	 */
	@Override
	protected void onGameClientConnected() {
		super.onGameClientConnected();

		if (missionListRequest == null) {
			missionListRequest = gc.getAvailableMissions();
			inventoryRequest = gc.getInventory();
			missionUpdateRunner = new MissionUpdateRunner();
			executor.execute(missionUpdateRunner);
		}
	}


	/**
	 * On tab 0 the bounds check ignores taps made before missions are loaded. The boost dialog
	 * opens only when at least one boost is owned: quantities {0,2,0} open it, while {0,0,0} start
	 * the mission at once. On tab 1 the tap asks the player to confirm an ally request for the
	 * selected met player.
	 */
	@Override
	protected void itemBought(int itemIndex, int tabId, View view) {
		if (tabId == 0) {
			if (missionList != null && itemIndex>=0 && itemIndex<missionList.size()) {
				// Picks are cleared before each new mission so that a boost toggled in a cancelled
				// dialog is not sent with this one.
				Arrays.fill(pickedBoosts, false);
				selectedMission = missionList.get(itemIndex);
				if (boostQuantities[0]>0 || boostQuantities[1]>0 || boostQuantities[2]>0) {
					showDialog(CHOOSE_BOOST);
					trackEvent("OnlineGame","Boost","Mission"+selectedMission.getId(),1);
				} else {
					startMission();
				}
			}
		} else if (tabId == 1) {
			trackEvent("Social","ConfirmAlly","Friend",1);
			showDialog(CONFIRM_ADD_ALLY);
		}
	}

	@Override
	protected void itemEquipped(int itemIndex, int tabId, View view) {
		// Nothing to equip on this screen, the request is ignored
	}


	/**
	 * Returns null for any tab other than 0 and 1.
	 */
	@Override
	protected String getNoItemsString(int tabId) {
		String noItemsString=null;
		switch (tabId) {
		case 0:
			noItemsString = "No missions! Please come back later!";
			break;
		case 1:
			noItemsString = getString(R.string.NoRecentlyMetPlayers);
			break;
		}
		return noItemsString;
	}

	/**
	 * Builds one row map per entry with only a "name" key, for ItemListAdapter, and switches the
	 * buy button text and the cost field to suit the tab. If the tab's list is still null, the
	 * adapter is empty and the button is left as it was.
	 */
	@Override
	protected BaseAdapter getItemList(int tabId) {
		List<Map<String, Object>> itemMapList = new ArrayList<Map<String, Object>>();
		Button buyButton = (Button) findViewById(R.id.buy_button);
		TextView itemCost = (TextView) findViewById(R.id.item_cost);
		if (tabId == 0 && missionList!=null) {
			for (Mission mission : missionList) {
				// missionList already holds only active missions, so this filter keeps row
				// positions equal to missionList indexes, which itemSelected and startMission rely
				// on.
				if (mission.isActive()) {
					HashMap<String, Object> curMap = new HashMap<String, Object>();
					curMap.put("name", getItemString(mission.getNameKey()));
					itemMapList.add(curMap);
				}
			}
			buyButton.setText(R.string.StartSurvivalButton);
			itemCost.setVisibility(View.INVISIBLE);
		} else if (tabId == 1 &&  metPlayers!=null) {
			for (SemiPlayer metPlayer : metPlayers) {
				HashMap<String, Object> curMap = new HashMap<String, Object>();
				curMap.put("name", metPlayer.getName());
				itemMapList.add(curMap);
			}
			buyButton.setText(R.string.AllyButton);
			itemCost.setVisibility(View.VISIBLE);
		}

		return new ItemListAdapter(itemMapList);
	}
	/**
	 * Fills the detail pane for the row the user picked. For a mission it tracks the choice,
	 * starts the image download with a spinning loader, and either locks the mission or shows its
	 * duration. For a met player it shows the time since they met. Any index out of range, or a
	 * list not yet loaded, hides the button, the amount and the description.
	 */
	@Override
	protected void itemSelected(int selectedId, int tabId) {
		TextView itemDescription = (TextView) findViewById(R.id.item_stats);
		Button buyButton = (Button) findViewById(R.id.buy_button);
		TextView itemAmount = (TextView) findViewById(R.id.item_amount);
		TextView noPhotoLabel = (TextView) findViewById(R.id.no_photo_label);

		if (tabId == 0 && missionList != null && selectedId>=0 && selectedId<missionList.size()) {
			Mission mission = missionList.get(selectedId);
			if (mission != null) {
				trackEvent("OnlineGame","Selected","Mission"+mission.getId(),1);
				itemDescription.setText(getItemString(mission.getDescriptionKey()));
	
				// The previous download is cancelled so that a slow image for an earlier row
				// cannot appear over this one.
				if (currentImageDownload != null) {
					currentImageDownload.cancel();
				}
	
				ImageView loadingImageView = (ImageView) findViewById(R.id.item_loading_image);
				ImageView imageView = (ImageView) findViewById(R.id.item_image);
				loadingImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_loader));
				loadingImageView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.INVISIBLE);
	
				currentImageDownload = new ImageDownloadTask(mission.getImageName(),
						loadingImageView, imageView, this, handler);
				executor.execute(currentImageDownload);
	
				itemAmount.setVisibility(View.VISIBLE);
				// A mission whose minimum level is above the player's level hides the start button
				// (GONE) and shows the locked label and the required level instead.
				if (mission.getMinLevel() > GameClient.getCurrentPlayer().getLevel()) {
					buyButton.setVisibility(View.GONE);
					noPhotoLabel.setVisibility(View.VISIBLE);
					noPhotoLabel.setText(R.string.LockedItemLabel);
					itemAmount.setText(getString(R.string.MinimumLevelLabel,mission.getMinLevel()));
				} else {
					buyButton.setVisibility(View.VISIBLE);
					noPhotoLabel.setVisibility(View.INVISIBLE);
					// Integer division by 60 drops the remainder, so 630 becomes 10.
					itemAmount.setText(getString(R.string.DurationLabel,mission.getMaxGameTime()/60));
				}
			}
			itemDescription.setVisibility(View.VISIBLE);
		} else if (tabId == 1 && metPlayers!=null && selectedId>=0 && selectedId<metPlayers.size()) {
			noPhotoLabel.setVisibility(View.VISIBLE);
			noPhotoLabel.setText(R.string.NoPhotoLabel);
			setMetPlayerDescription(metPlayers.get(selectedId), itemDescription, getResources());
			buyButton.setVisibility(View.VISIBLE);
			itemDescription.setVisibility(View.VISIBLE);
			itemAmount.setVisibility(View.INVISIBLE);
		} else {
			buyButton.setVisibility(View.INVISIBLE);
			itemAmount.setVisibility(View.INVISIBLE);
			itemDescription.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Writes the player's name, level and how long ago they were met. It needs timeMet strictly
	 * between 0 and now; a time that is unset, zero or in the future shows the unknown text
	 * instead. A null player leaves the view untouched.
	 */
	public static void setMetPlayerDescription(SemiPlayer player, TextView descTextView, Resources res) {
		if (player!=null) {
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis>player.getTimeMet() && player.getTimeMet()>0) {
				long timeMetMillis = currentTimeMillis-player.getTimeMet();
				String timeMetMessage;
				// Buckets, with counts truncated: under 60 s shows seconds, under 2 min "a
				// minute", under 1 h minutes, under 2 h "an hour", under 24 h hours, under 48 h "a
				// day", and above that days. For example, 150,000 ms gives 2 minutes, and
				// 10,800,000 ms gives 3 hours.
				if (timeMetMillis<60000) {
					timeMetMessage = res.getString(R.string.LastMetSeconds,(int)(timeMetMillis/1000f));
				} else if (timeMetMillis<120000) {
					timeMetMessage = res.getString(R.string.LastMetMinute);
				} else if (timeMetMillis<3600000) {
					timeMetMessage = res.getString(R.string.LastMetMinutes,(int)(timeMetMillis/1000f/60));
				} else if (timeMetMillis<7200000) {
					timeMetMessage = res.getString(R.string.LastMetHour);
				} else if (timeMetMillis<86400000) {
					timeMetMessage = res.getString(R.string.LastMetHours,(int)(timeMetMillis/1000f/60/60));
				} else if (timeMetMillis<172800000) {
					timeMetMessage = res.getString(R.string.LastMetDay);
				} else {
					timeMetMessage = res.getString(R.string.LastMetDays,(int)(timeMetMillis/1000f/60/60/24));
				}

				String playerDesc = res.getString(R.string.PlayerDescription,player.getName(),player.getLevel(),timeMetMessage);
				descTextView.setText(playerDesc);
			} else {
				descTextView.setText(R.string.LastMetUnknown);
			}
		}
	}


	@Override
	protected int getTitleString() {
		return R.string.MissionsScreenTitle;
	}


	@Override
	protected int[] getTabNames() {
		// Tab index 0 is the missions and index 1 the recent players, which is the order every
		// tabId check in this class assumes.
		return new int[] {R.string.OnlineGameButton, R.string.RecentTab};
	}

	@Override
	protected int getTabSize() {
		return getResources().getDimensionPixelSize(R.dimen.MissionTabToggle);
	}

	/**
	 * Builds each dialog once; the contents that change from one showing to the next are filled in
	 * onPrepareDialog. Cancelling the loading dialog leaves the screen with the music kept
	 * playing. The joining dialog's cancel listener adds nothing, so a LobbyRunner already started
	 * keeps running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG:
			dialog = createLoadingDialog(R.string.LoadingLabel,true,0,new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					OnlineGame.this.setContinueMusic(true);
					OnlineGame.this.finish();
				}
			});
			break;
		case JOINING_DIALOG:
			dialog = createLoadingDialog(R.string.LoadingLabel,true,0,new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			break;
		// Closing the summary, by back or by the continue button, calls initialize to rebuild the
		// list after a game.
		case SUMMARY_DIALOG:
			dialog = new Dialog(this,R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.level_summary);
			TextView winnerMessage = (TextView) dialog.findViewById(R.id.WinnerMessage);
			winnerMessage.setTypeface(BaseGameApplication.azerTypeRegular);
			TextView levelSummaryTitle = (TextView) dialog.findViewById(R.id.LevelSummaryTitle);
			levelSummaryTitle.setTypeface(BaseGameApplication.goodTimesRegular);
			TextView randomRewardItemName = (TextView) dialog.findViewById(R.id.RandomRewardItemName);
			randomRewardItemName.setTypeface(BaseGameApplication.azerTypeRegular);
			TextView randomRewardItemLabel = (TextView) dialog.findViewById(R.id.RandomRewardItemLabel);
			randomRewardItemLabel.setTypeface(BaseGameApplication.azerTypeRegular);
			TextView cashWonField = (TextView) dialog.findViewById(R.id.CashWonField);
			cashWonField.setTypeface(BaseGameApplication.azerTypeRegular);
			TextView bonusCashWonField = (TextView) dialog.findViewById(R.id.BonusCashWonField);
			bonusCashWonField.setTypeface(BaseGameApplication.azerTypeRegular);
			
			LinearLayout summaryTable = (LinearLayout) dialog.findViewById(R.id.SummaryTable);
			// Each child of the summary table is cast to LinearLayout, and only the TextView cells
			// inside those rows get the font.
			for (int i=0; i<summaryTable.getChildCount(); i++) {
				LinearLayout summaryRow = (LinearLayout) summaryTable.getChildAt(i);
				for (int j=0; j<summaryRow.getChildCount(); j++) {
					View curView = summaryRow.getChildAt(j);
					if (curView instanceof TextView) {
						((TextView) curView).setTypeface(BaseGameApplication.azerTypeRegular);
					}
				}
			}

			
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissDialog(SUMMARY_DIALOG);
					initialize();
				}
			});
			Button summaryContinueButton = (Button) dialog.findViewById(R.id.ContinueButton);
			summaryContinueButton.setTypeface(BaseGameApplication.azerTypeRegular);
			summaryContinueButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(SUMMARY_DIALOG);
					initialize();
				}
			});
			break;
		// Closing the level-up dialog, by back or by continue, opens the summary, so a level-up
		// shows two dialogs in turn.
		case LEVEL_UP_DIALOG:
			dialog = new Dialog(this,R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.level_up);
			TextView levelUpLabel = (TextView) dialog.findViewById(R.id.LevelUpLabel);
			levelUpLabel.setTypeface(BaseGameApplication.goodTimesRegular);
			TextView levelUpMessage = (TextView) dialog.findViewById(R.id.LevelUpMessage);
			levelUpMessage.setTypeface(BaseGameApplication.azerTypeRegular);
			TextView unlockedLabel = (TextView) dialog.findViewById(R.id.UnlockedLabel);
			unlockedLabel.setTypeface(BaseGameApplication.azerTypeRegular);
			ViewGroup rewardItem1 = (ViewGroup) dialog.findViewById(R.id.RewardItem1);
			TextView unlockedItemName1 = (TextView) rewardItem1.findViewById(R.id.UnlockedItemName);
			unlockedItemName1.setTypeface(BaseGameApplication.azerTypeRegular);
			ViewGroup rewardItem2 = (ViewGroup) dialog.findViewById(R.id.RewardItem2);
			TextView unlockedItemName2 = (TextView) rewardItem2.findViewById(R.id.UnlockedItemName);
			unlockedItemName2.setTypeface(BaseGameApplication.azerTypeRegular);
			ViewGroup rewardItem3 = (ViewGroup) dialog.findViewById(R.id.RewardItem3);
			TextView unlockedItemName3 = (TextView) rewardItem3.findViewById(R.id.UnlockedItemName);
			unlockedItemName3.setTypeface(BaseGameApplication.azerTypeRegular);
			
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissDialog(LEVEL_UP_DIALOG);
					showDialog(SUMMARY_DIALOG);
				}
			});
			Button levelUpContinueButton = (Button) dialog.findViewById(R.id.ContinueButton);
			levelUpContinueButton.setTypeface(BaseGameApplication.azerTypeRegular);
			levelUpContinueButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(LEVEL_UP_DIALOG);
					showDialog(SUMMARY_DIALOG);
				}
			});
			break;
		case CONFIRM_ADD_ALLY:
			// Swaps the confirmation for the loading dialog, then sends a friend request for the
			// selected met player. The loading dialog closes in the callback, or in the catch when
			// the request cannot be sent.
			OnClickListener okAction = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(CONFIRM_ADD_ALLY);
					showDialog(LOADING_DIALOG);
					SwarmActiveUser currentUser = BaseGameApplication.getCurrentUser();
					if (currentUser != null) {
						if (metPlayers!=null && currentItemIndex>=0 && currentItemIndex<metPlayers.size()) {
							SemiPlayer metPlayer = metPlayers.get(currentItemIndex);
							try {
								// The social id is a string, so it is trimmed and parsed: " 42"
								// becomes 42. A null or non-numeric id throws into the catch
								// below.
								int friendID = Integer.parseInt(metPlayer.getSocialId().trim());
								currentUser.addFriend(friendID, new SwarmActiveUser.FriendRequestCB() {
									@Override
									public void requestSuccess(boolean friendAdded) {
										// A failed request only closes the loading dialog.
										if (!friendAdded) {
											dismissDialog(LOADING_DIALOG);
											return;
										}
										trackEvent("OnlineGame","SentAllyRequest","Friend",1);
										dismissDialog(LOADING_DIALOG);
										showFakeToast(getString(R.string.AddRequestSent));
									}
								});
							} catch (Exception e) {
								Log.w(LOG_TAG,"Unexpected error sending friend request",e);
								dismissDialog(LOADING_DIALOG);
							}
						}
					}
				}
			};
			
			OnClickListener cancelAction = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(CONFIRM_ADD_ALLY);
				}
			};
			
			// The question text starts empty; onPrepareDialog fills in the player's name each time
			// the dialog is shown.
			dialog = createGeneralDialog(id,"",R.string.OkButton,okAction,0,null,R.string.CancelButton,cancelAction);
			break;
		case CHOOSE_BOOST:
			dialog = new Dialog(this,R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.pregame_boost);
			TextView dialogTitle = (TextView) dialog.findViewById(R.id.DialogTitle);
			dialogTitle.setTypeface(BaseGameApplication.goodTimesRegular);
			TextView dialogMessage = (TextView) dialog.findViewById(R.id.DialogMessage);
			dialogMessage.setTypeface(BaseGameApplication.azerTypeRegular);
			
			// Toggles the boost whose slot index is in the tapped icon's tag; a boost with none
			// owned cannot be picked. The count shown subtracts the one about to be used, so 3
			// owned shows 2 when picked and 3 again when unpicked. The count views are found by
			// going three parents up from the icon, so this depends on how the pregame_boost
			// layout is nested.
			OnClickListener switchBoost = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() instanceof Integer) {
						int boostId = ((Integer)v.getTag());
						if (boostId>=0 && boostId<pickedBoosts.length) {
							if (boostQuantities[boostId]>0) {
								pickedBoosts[boostId]=!pickedBoosts[boostId];
								int stringLabel;
								int countOffset;
								if (pickedBoosts[boostId]) {
									startViewAnimation(v,0,R.anim.boost_selected);
									stringLabel = boostSelected[boostId];
									countOffset=-1;
								} else {
									startViewAnimation(v,0,R.anim.boost_deselected);
									stringLabel = boostUnselected[boostId];
									countOffset=0;
								}
								
								TextView nameTextView = (TextView) ((ViewGroup)v.getParent()).findViewById(R.id.UnlockedItemName);
								nameTextView.setText(stringLabel);
								switch(boostId) {
								case 0:
									TextView armorQuantityTV = (TextView) ((ViewGroup)v.getParent().getParent().getParent()).findViewById(R.id.ArmorQuantity);
									armorQuantityTV.setText(getString(R.string.ItemAmountLabel, (boostQuantities[0]+countOffset)));
									break;
								case 1:
									TextView speedQuantityTV = (TextView) ((ViewGroup)v.getParent().getParent().getParent()).findViewById(R.id.SpeedQuantity);
									speedQuantityTV.setText(getString(R.string.ItemAmountLabel, (boostQuantities[1]+countOffset)));
									break;
								case 2:
									TextView weaponQuantityTV = (TextView) ((ViewGroup)v.getParent().getParent().getParent()).findViewById(R.id.WeaponQuantity);
									weaponQuantityTV.setText(getString(R.string.ItemAmountLabel, (boostQuantities[2]+countOffset)));
									break;
								}
							}
						}
					}
				}
			};
			
			// The tags 0, 1 and 2 on the icons tie each icon to its slot in pickedBoosts and
			// boostQuantities.
			ViewGroup swapViewGroup1 = (ViewGroup) dialog.findViewById(R.id.RewardItem1);
			TextView swapNameTextView1 = (TextView) swapViewGroup1.findViewById(R.id.UnlockedItemName);
			ImageView swapImageView1 = (ImageView) swapViewGroup1.findViewById(R.id.ItemIcon);
			swapImageView1.setImageResource(R.drawable.item_armor_boost);
			swapNameTextView1.setTypeface(BaseGameApplication.azerTypeRegular);
			swapNameTextView1.setText(R.string.ArmorBoost);
			ImageView coinsIcon = (ImageView) swapViewGroup1.findViewById(R.id.coins_icon);
			coinsIcon.setVisibility(View.GONE);
			swapImageView1.setTag(0);
			swapImageView1.setOnClickListener(switchBoost);
			TextView swapQuantity1 = (TextView) dialog.findViewById(R.id.ArmorQuantity);
			swapQuantity1.setTypeface(BaseGameApplication.azerTypeRegular);

			ViewGroup swapViewGroup2 = (ViewGroup) dialog.findViewById(R.id.RewardItem2);
			TextView swapNameTextView2 = (TextView) swapViewGroup2.findViewById(R.id.UnlockedItemName);
			ImageView swapImageView2 = (ImageView) swapViewGroup2.findViewById(R.id.ItemIcon);
			swapImageView2.setImageResource(R.drawable.item_speed_boost);
			swapNameTextView2.setTypeface(BaseGameApplication.azerTypeRegular);
			swapNameTextView2.setText(R.string.SpeedBoost);
			coinsIcon = (ImageView) swapViewGroup2.findViewById(R.id.coins_icon);
			coinsIcon.setVisibility(View.GONE);
			swapImageView2.setTag(1);
			swapImageView2.setOnClickListener(switchBoost);
			TextView swapQuantity2 = (TextView) dialog.findViewById(R.id.SpeedQuantity);
			swapQuantity2.setTypeface(BaseGameApplication.azerTypeRegular);

			ViewGroup swapViewGroup3 = (ViewGroup) dialog.findViewById(R.id.RewardItem3);
			TextView swapNameTextView3 = (TextView) swapViewGroup3.findViewById(R.id.UnlockedItemName);
			ImageView swapImageView3 = (ImageView) swapViewGroup3.findViewById(R.id.ItemIcon);
			swapImageView3.setImageResource(R.drawable.item_weapon_boost);
			swapNameTextView3.setTypeface(BaseGameApplication.azerTypeRegular);
			swapNameTextView3.setText(R.string.WeaponBoost);
			coinsIcon = (ImageView) swapViewGroup3.findViewById(R.id.coins_icon);
			coinsIcon.setVisibility(View.GONE);
			swapImageView3.setTag(2);
			swapImageView3.setOnClickListener(switchBoost);
			TextView swapQuantity3 = (TextView) dialog.findViewById(R.id.WeaponQuantity);
			swapQuantity3.setTypeface(BaseGameApplication.azerTypeRegular);

			// Starts the mission with pickedBoosts as the player left it.
			OnClickListener okListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(CHOOSE_BOOST);
					startMission();
				}
			};
			
			Button continueButton = (Button) dialog.findViewById(R.id.ContinueButton);
			continueButton.setTypeface(BaseGameApplication.azerTypeRegular);
			continueButton.setOnClickListener(okListener);
			
			// Only closes the dialog; itemBought clears the picks before the next mission.
			OnClickListener cancelListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(CHOOSE_BOOST);
				}
			};
			Button cancelButton = (Button) dialog.findViewById(R.id.CancelButton);
			cancelButton.setTypeface(BaseGameApplication.azerTypeRegular);
			cancelButton.setOnClickListener(cancelListener);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Cancels any animation still on the view, so the new one plays from its start after
	 * startOffset milliseconds instead of carrying on from the old one.
	 */
	private void startViewAnimation(View v, long startOffset, int animResourceID) {
		Animation currentAnim = v.getAnimation();
		if (currentAnim != null) {
			currentAnim.cancel();
			v.setAnimation(null);
		}
		
		currentAnim = AnimationUtils.loadAnimation(this, animResourceID);
		currentAnim.setStartOffset(startOffset);
		v.startAnimation(currentAnim);
	}
	
	/**
	 * Runs before each showing, so it fills in results, unlocks, the ally name and boost counts
	 * freshly every time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case SUMMARY_DIALOG:
			// The summary needs a result; without one it closes at once.
			if (currentResult!=null) {
				Player currentPlayer = GameClient.getCurrentPlayer();
				// The six summary fields appear one after another at offsets 0, 100, 200, 300, 400
				// and 500 ms.
				long animStartOffset=0;
				final long animationInterval=100;
				
				TextView moneyWonField = (TextView) dialog.findViewById(R.id.CashWonField);
				moneyWonField.setText(getString(R.string.MoneyFormat,currentResult.getCashWon()));
				startViewAnimation(moneyWonField,animStartOffset,R.anim.summary_item_appear);
				animStartOffset+=animationInterval;
				TextView moneyWonFromBonusField = (TextView) dialog.findViewById(R.id.BonusCashWonField);
				moneyWonFromBonusField.setText(getString(R.string.MoneyFormat,currentResult.getBonusCashWon()));
				startViewAnimation(moneyWonFromBonusField,animStartOffset,R.anim.summary_item_appear);
				animStartOffset+=animationInterval;
				TextView xpWonField = (TextView) dialog.findViewById(R.id.XPWonField);
				xpWonField.setText(getString(R.string.MoneyFormat,currentResult.getXpWon()));
				startViewAnimation(xpWonField,animStartOffset,R.anim.summary_item_appear);
				animStartOffset+=animationInterval;
				TextView xpWonFromBonusField = (TextView) dialog.findViewById(R.id.BonusXPWonField);
				xpWonFromBonusField.setText(getString(R.string.MoneyFormat,currentResult.getBonusXpWon()));
				startViewAnimation(xpWonFromBonusField,animStartOffset,R.anim.summary_item_appear);
				animStartOffset+=animationInterval;
				TextView nextLevelForField = (TextView) dialog.findViewById(R.id.NextLevelField);
				nextLevelForField.setText(getString(R.string.MoneyFormat,currentResult.getNewLevelXp()));
				startViewAnimation(nextLevelForField,animStartOffset,R.anim.summary_item_appear);
				animStartOffset+=animationInterval;
				TextView curLevelField = (TextView) dialog.findViewById(R.id.CurrentLevelField);
				// The current level comes from GameClient's player, not from the game result.
				curLevelField.setText(getString(R.string.MoneyFormat,currentPlayer.getLevel()));
				startViewAnimation(curLevelField,animStartOffset,R.anim.summary_item_appear);
				
				ImageView imageView = (ImageView) dialog.findViewById(R.id.RandomRewardItem);
				TextView nameView = (TextView) dialog.findViewById(R.id.RandomRewardItemName);
				Item curLottery = currentResult.getLotteryItem();
				// The lottery icon spins as a loader until its download finishes; null is passed
				// as the loading view, so this one ImageView serves as both.
				imageView.setImageResource(R.drawable.loading_icon);
				if (curLottery!=null) {
					imageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_loader));
					imageView.setVisibility(View.VISIBLE);
					nameView.setVisibility(View.VISIBLE);
					dialog.findViewById(R.id.RandomRewardItemLabel).setVisibility(View.VISIBLE);
					nameView.setText(getItemString(curLottery.getNameKey()));
					ImageDownloadTask itemLotteryDownloadTask = new ImageDownloadTask(
							curLottery.getStoreImageName(), null, imageView, this, handler);
					executor.execute(itemLotteryDownloadTask);
				} else {
					// Clears any spin left over from an earlier showing before the icon is hidden.
					imageView.setAnimation(null);
					imageView.setVisibility(View.GONE);
					nameView.setVisibility(View.GONE);
					dialog.findViewById(R.id.RandomRewardItemLabel).setVisibility(View.GONE);
				}
			} else {
				dismissDialog(id);
			}
			break;
		case LEVEL_UP_DIALOG:
			if (currentResult != null) {
				TextView levelUpField = (TextView) dialog.findViewById(R.id.LevelUpMessage);
				levelUpField.setText(getString(R.string.LevelUpMessage, currentResult.getNewLevel()));
				// Up to three unlocked items fill the three slots in order; any slot with no item
				// is hidden (GONE), and items past the third are not shown.
				ViewGroup[] rewardItemGroups = new ViewGroup[3];
				rewardItemGroups[0] = (ViewGroup) dialog.findViewById(R.id.RewardItem1);
				rewardItemGroups[1] = (ViewGroup) dialog.findViewById(R.id.RewardItem2);
				rewardItemGroups[2] = (ViewGroup) dialog.findViewById(R.id.RewardItem3);
				for (int i=0; i<rewardItemGroups.length; i++) {
					ViewGroup curRewardItemGroup = rewardItemGroups[i];
					Item currentUnlockShopItem = null;
					List<Item> curUnlocked = currentResult.getUnlockedItems();
					if (curUnlocked!=null && i>=0 && i<curUnlocked.size()) {
						currentUnlockShopItem = curUnlocked.get(i);
					}
					if (currentUnlockShopItem!=null) {
						curRewardItemGroup.setVisibility(View.VISIBLE);
						ImageView unlockedIcon = (ImageView) curRewardItemGroup.findViewById(R.id.ItemIcon);
						unlockedIcon.setImageResource(R.drawable.loading_icon);
						unlockedIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_loader));
						ImageDownloadTask unlockedIconDownloadTask = new ImageDownloadTask(
								currentUnlockShopItem.getStoreImageName(), null, unlockedIcon, this, handler);
						executor.execute(unlockedIconDownloadTask);
						TextView unlockedLabel = (TextView) curRewardItemGroup.findViewById(R.id.UnlockedItemName);
						ImageView coinsIcon = (ImageView) curRewardItemGroup.findViewById(R.id.coins_icon);
						// item type 1000 is a cash reward
						if (currentUnlockShopItem.getItemType()==1000) {
							coinsIcon.setVisibility(View.VISIBLE);
							unlockedLabel.setText(String.valueOf(currentResult.getNewLevelCash()));
						} else {
							unlockedLabel.setText(getItemString(currentUnlockShopItem.getNameKey()));
							coinsIcon.setVisibility(View.INVISIBLE);
						}
					} else {
						curRewardItemGroup.setVisibility(View.GONE);
					}
				}
			} else {
				dismissDialog(id);
			}
			break;
		case CONFIRM_ADD_ALLY:
			if (metPlayers!=null && currentItemIndex>=0 && currentItemIndex<metPlayers.size()) {
				SemiPlayer metPlayer = metPlayers.get(currentItemIndex);
				if (metPlayer != null) {
					TextView dialogText = (TextView) dialog.findViewById(R.id.dialog_text);
					dialogText.setText(getString(R.string.AddRequestQuestion,metPlayer.getName()));
				}
			}
			break;
		// Resets the labels to their plain form, clears the animation left by a selection, and
		// dims the icon of any boost with none owned; a transparent filter shows an owned boost
		// unchanged. The counts show the full owned amounts because itemBought cleared the picks.
		case CHOOSE_BOOST:
			ViewGroup chooseViewGroup1 = (ViewGroup) dialog.findViewById(R.id.RewardItem1);
			TextView chooseNameTextView1 = (TextView) chooseViewGroup1.findViewById(R.id.UnlockedItemName);
			chooseNameTextView1.setText(R.string.ArmorBoost);
			ImageView chooseImageView1 = (ImageView) chooseViewGroup1.findViewById(R.id.ItemIcon);
			chooseImageView1.setAnimation(null);
			if (boostQuantities[0]>0) {
				chooseImageView1.setColorFilter(Color.TRANSPARENT);
			} else {
				chooseImageView1.setColorFilter(getResources().getColor(R.color.BoostDisabled));
			}
			TextView chooseQuantity1 = (TextView) dialog.findViewById(R.id.ArmorQuantity);
			chooseQuantity1.setText(getString(R.string.ItemAmountLabel,boostQuantities[0]));
			
			ViewGroup chooseViewGroup2 = (ViewGroup) dialog.findViewById(R.id.RewardItem2);
			TextView chooseNameTextView2 = (TextView) chooseViewGroup2.findViewById(R.id.UnlockedItemName);
			chooseNameTextView2.setText(R.string.SpeedBoost);
			ImageView chooseImageView2 = (ImageView) chooseViewGroup2.findViewById(R.id.ItemIcon);
			chooseImageView2.setAnimation(null);
			if (boostQuantities[1]>0) {
				chooseImageView2.setColorFilter(Color.TRANSPARENT);
			} else {
				chooseImageView2.setColorFilter(getResources().getColor(R.color.BoostDisabled));
			}
			TextView chooseQuantity2 = (TextView) dialog.findViewById(R.id.SpeedQuantity);
			chooseQuantity2.setText(getString(R.string.ItemAmountLabel,boostQuantities[1]));

			

			ViewGroup chooseViewGroup3 = (ViewGroup) dialog.findViewById(R.id.RewardItem3);
			TextView chooseNameTextView3 = (TextView) chooseViewGroup3.findViewById(R.id.UnlockedItemName);
			chooseNameTextView3.setText(R.string.WeaponBoost);
			ImageView chooseImageView3 = (ImageView) chooseViewGroup3.findViewById(R.id.ItemIcon);
			chooseImageView3.setAnimation(null);
			if (boostQuantities[2]>0) {
				chooseImageView3.setColorFilter(Color.TRANSPARENT);
			} else {
				chooseImageView3.setColorFilter(getResources().getColor(R.color.BoostDisabled));
			}
			TextView chooseQuantity3 = (TextView) dialog.findViewById(R.id.WeaponQuantity);
			chooseQuantity3.setText(getString(R.string.ItemAmountLabel,boostQuantities[2]));
			break;
		// Both loading-style dialogs are prepared the same way by the inherited helper.
		case LOADING_DIALOG:
		case JOINING_DIALOG:
			prepareLoadingDialog(dialog);
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * The search key calls displayResults with no intent, which waits the full 3 seconds and
	 * fetches the latest result without any met players.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			displayResults(null);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
	/**
	 * Hides the UI, shows the loading dialog, and does the rest on the executor: it waits out the
	 * 3 seconds after the game ended, merges and saves the met players named in the intent, then
	 * fetches the game result and shows it on the UI thread. Any failure is logged and falls back
	 * to UpdateTabRunner, which closes the loading dialog and rebuilds the list.
	 */
	protected void displayResults(final Intent intent) {
		hideUI();
		showDialog(LOADING_DIALOG);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					long timeToWait = 3000L;
					Future<List<SemiPlayer>> metPlayersRequest = null;
					if (intent!=null) {
						long currentTimeMillis = System.currentTimeMillis();
						long endGameTime = intent.getLongExtra(MainGame.END_GAME_TIME, currentTimeMillis);
						// A game that ended 1000 ms ago waits 2000 ms, and one that ended 5000 ms
						// ago gets -2000, so there is no sleep. A missing END_GAME_TIME defaults
						// to now, giving 3000, and min keeps the wait at 3000 or less.
						timeToWait = Math.min(3000L, 3000L-(currentTimeMillis-endGameTime));
						boolean hasMetPlayers = intent.hasExtra(MainGame.MET_PLAYERS);
						if (hasMetPlayers) {
							@SuppressWarnings("unchecked")
							List<Integer> metPlayerIds = (List<Integer>)intent.getSerializableExtra(MainGame.MET_PLAYERS);
							if (metPlayerIds!=null && !metPlayerIds.isEmpty()) {
								metPlayersRequest = gc.getMetPlayers(metPlayerIds);
							}
						}
					}
					if (timeToWait>0) {
						try {
							Thread.sleep(timeToWait);
						} catch(InterruptedException ie) {
						}
					}
					
					// Each fetched player is stamped with the current time, merged into the list,
					// and the whole list is written back to the met players file as JSON through
					// Jackson.
					if (metPlayersRequest!=null) { 
						List<SemiPlayer> currentMetPlayers = metPlayersRequest.get(25L, TimeUnit.SECONDS);
						long currentTimeMillis = System.currentTimeMillis();
						for (SemiPlayer curMetPlayer : currentMetPlayers) {
							curMetPlayer.setTimeMet(currentTimeMillis);
						}
						// addMetPlayers calls addAll on metPlayers, which would throw on null, so
						// the list must exist first.
						if (metPlayers == null) {
							metPlayers = new ArrayList<SemiPlayer>();
						}
						addMetPlayers(currentMetPlayers);
						ObjectMapper om = new ObjectMapper();
						om.writeValue(getMetPlayersFile(), metPlayers);
					}
					
					// The result is fetched even when there were no met players to look up; a wait
					// longer than 25 seconds throws into the catch.
					currentResult = gc.getPlayerGameResult().get(25L, TimeUnit.SECONDS);
					runOnUiThread(new ShowResultsRunner());
					String label = getSelectedMissionLabel();
					trackEvent("OnlineGame","Finish",label,1);
				} catch(Exception e) {
					Log.e(LOG_TAG, "Unexpected error retrieving player game result", e);
					runOnUiThread(new UpdateTabRunner());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a game that returns RESULT_OK to the START_GAME_REQUEST request unlocks the achievement
		// and shows results.
		if (requestCode == START_GAME_REQUEST && resultCode == Activity.RESULT_OK) {
			BaseGameApplication.unlockAchievement(983);
			displayResults(intent);
		}
	}

	/**
	 * Merges new players in by SemiPlayer equality. The set is seeded with the new entries, and
	 * HashSet.add never replaces an equal element, so a newly met copy with its fresh timeMet wins
	 * over the stored one. The list is then sorted and cut to the first 20; for example, 15 stored
	 * plus 10 new with 3 duplicates gives 22, trimmed to 20. Null or empty input leaves the list
	 * as it was.
	 */
	private void addMetPlayers(List<SemiPlayer> newMetPlayers) {
		if (newMetPlayers!=null && !newMetPlayers.isEmpty()) {
			HashSet<SemiPlayer> playerList = new HashSet<SemiPlayer>(newMetPlayers);
			playerList.addAll(metPlayers);
			metPlayers = new ArrayList<SemiPlayer>(playerList);
			Collections.sort(metPlayers);
			int MAX_PLAYERS=20; 
			if (metPlayers.size()>=MAX_PLAYERS) {
				metPlayers = new ArrayList<SemiPlayer>(metPlayers.subList(0, MAX_PLAYERS));
			}
		}
	}

	/**
	 * Binds each row's "name" to R.id.Name. The font is set only on newly inflated rows, since
	 * recycled rows already have it, and the empty setViewImage means no image is bound.
	 */
	class ItemListAdapter extends SimpleAdapter {

		ItemListAdapter(List<Map<String, Object>> itemMapList) {
			super(OnlineGame.this, itemMapList, R.layout.item_row, new String[]{"name"}, new int[]{R.id.Name});
		}
		@Override
		public View getView(int position, View convertView,
				android.view.ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (convertView==null) {
				TextView nameView = (TextView) view.findViewById(R.id.Name);
				nameView.setTypeface(BaseGameApplication.azerTypeRegular);
			}
			return view;
		}
		@Override
		public void setViewImage(ImageView v, int value) {
		}
	}

	/**
	 * Waits up to 25 seconds each for the mission list and then the inventory. A boost absent from
	 * the inventory keeps its previous count, which starts at 0. On interruption, failure or
	 * timeout it returns without posting UpdateTabRunner, so the loading dialog stays open.
	 */
	class MissionUpdateRunner implements Runnable {
		@Override
		public void run() {
			try {
				// Only active missions are kept, so the list's rows and its indexes name the same
				// missions.
				List<Mission> activeMissions = new ArrayList<Mission>();
				for (Mission mission : missionListRequest.get(25L, TimeUnit.SECONDS)) {
					if (mission.isActive()) {
						activeMissions.add(mission);
					}
				}
				missionList = activeMissions;
				List<OwnedItem> inventory = inventoryRequest.get(25L, TimeUnit.SECONDS);
				for (OwnedItem oi : inventory) {
					if (oi.getItemId()==ARMOR_BOOST_ID) {
						boostQuantities[0]=oi.getQuantity();
					} else if(oi.getItemId()==SPEED_BOOST_ID) {
						boostQuantities[1]=oi.getQuantity();
					} else if(oi.getItemId()==WEAPON_BOOST_ID) {
						boostQuantities[2]=oi.getQuantity();
					}
				}
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "Unexpected interruption", e);
				return;
			} catch (ExecutionException e) {
				Log.e(LOG_TAG, "Unexpected error", e);
				return;
			} catch (TimeoutException e) {
				Log.e(LOG_TAG, "Unexpected error", e);
				return;
			}
			// Posted through the handler so that the list is rebuilt on the UI thread.
			handler.post(new UpdateTabRunner());
		}
	}

	public String getSelectedMissionLabel() {
		String label = "unknown";
		if (selectedMission!=null) {
			label = "Mission"+selectedMission.getId();
		}
		return label;
	}

	/**
	 * A new level of 0 means no level-up, so only the summary is shown; otherwise the level-up
	 * dialog comes first and the summary follows when it closes.
	 */
	class ShowResultsRunner implements Runnable {
		@Override
		public void run() {
			dismissDialog(LOADING_DIALOG);
			if (currentResult == null) {
				initialize();
			} else if (currentResult.getNewLevel()==0) {
				showDialog(SUMMARY_DIALOG);
			} else {
				showDialog(LEVEL_UP_DIALOG);
			}
		}
	}

	/**
	 * Loads saved met players only the first time metPlayers is null; a read failure is logged and
	 * leaves an empty list. It then closes the loading dialog and rebuilds the tabs.
	 */
	class UpdateTabRunner implements Runnable {
		@Override
		public void run() {
			if (metPlayers == null) {
				metPlayers = new ArrayList<SemiPlayer>();
				try {
					addMetPlayers(getMetPlayersFromFile());
				} catch(Exception e) {
					Log.w(LOG_TAG,"Unable to read met players from file",e);
				}
			}
			dismissDialog(LOADING_DIALOG);
			initialize();
		}
	}

	/**
	 * Uses currentItemIndex as the mission index and must run only once missionList
	 * is loaded. Both requests are sent before the joining dialog opens, and LobbyRunner waits on
	 * them off the UI thread.
	 */
	private void startMission() {
		// Throws if currentItemIndex is outside missionList.
		Mission curMission = missionList.get(currentItemIndex);
		if (curMission != null) {
			Future<StartMissionResponse> startMissionResponse = gc.startMission(curMission.getId(),pickedBoosts);
			Future<List<Item>> itemResponse = gc.getAvailableItems();
			// The joining dialog stays open until LobbyRunner posts a DismissJoiningDialog.
			showDialog(JOINING_DIALOG);
			executor.execute(new LobbyRunner(curMission,startMissionResponse,itemResponse));
		}
	}

	/**
	 * Waits up to 25 seconds each for the start response, the item list and the inventory; a
	 * failure is logged and leaves that value null. A game can be joined only with a start
	 * response that carries game info; otherwise the joining dialog closes and the activity
	 * finishes.
	 */
	class LobbyRunner implements Runnable {

		final Mission mission;
		final Future<StartMissionResponse> startMissionResponse;
		final Future<List<Item>> itemResponse;
		LobbyRunner(Mission mission,Future<StartMissionResponse> startMissionResponse,Future<List<Item>> itemResponse) {
			this.mission=mission;
			this.startMissionResponse=startMissionResponse;
			this.itemResponse=itemResponse;
		}
		@Override
		public void run() {
			int pickedBoostCount = 0;
			if (pickedBoosts!=null) {
				for (boolean curBoost: pickedBoosts) {
					if (curBoost) {
						pickedBoostCount++;
					}
				}
			}
			// The count of picked boosts is sent as the event value, so {true,false,true} sends 2.
			trackEvent("OnlineGame","BoostChosen","Mission"+mission.getId(),pickedBoostCount);
			StartMissionResponse smr = null;
			ArrayList<Item> items = null;
			ArrayList<OwnedItem> inventory = null;
			try {
				smr = startMissionResponse.get(25L, TimeUnit.SECONDS);
			} catch(Exception ex) {
				Log.w(LOG_TAG,"Could not get start mission response",ex);
			} 

			try {
				List<Item> itemList = itemResponse.get(25L, TimeUnit.SECONDS);
				if (itemList != null) {
					items = new ArrayList<Item>(itemList);
				}
			} catch(Exception e) {
				Log.w(LOG_TAG,"Could not get items update response",e);
			}

			try {
				List<OwnedItem> inventoryList = inventoryRequest.get(25L, TimeUnit.SECONDS);
				if (inventoryList != null) {
					inventory = new ArrayList<OwnedItem>(inventoryList);
				}
			} catch(Exception ex) {
				Log.w(LOG_TAG,"Could not get inventory update response",ex);
			}

			MatchMakerAnnouncer announcer = null;
			SwarmActiveUser currentUser = BaseGameApplication.getCurrentUser();
			String playerName;
			if (currentUser!=null && currentUser.username!=null) {
				playerName = currentUser.username;
			} else {
				// A fallback name is used when there is no signed-in user or username; the empty
				// check below then fails only for an empty username.
				playerName="Dude";
			}
			if (!"".equals(playerName) && smr!=null && smr.getGameInfo() != null) {
				final GameResponse game = smr.getGameInfo();
												
				try {
					// If the announcer cannot be created it stays null, so the loop is skipped and
					// the dialog closes without finishing the activity.
					announcer = gc.createMatchMakerAnnouncer(smr.getPublicAddress(),game.getId(),GameClient.getCurrentPlayer().getId());
				} catch (Exception ioe) {
					Log.e(LOG_TAG, "Unexpected error joining game "+game.getId(), ioe);
				}

				try {
					// The loop runs only with an announcer, and ends only when the activity is
					// finishing or the server reports the game ready. Each pass sends one UDP ping
					// and then one status query.
					while (announcer != null && !isFinishing()) {
						try {
							announcer.sendPing(true, (byte) 0x00, (byte) 0x00,true);
						} catch (IOException ioe) {
							Log.e(LOG_TAG, "Unable to send UDP ping to MatchMaker", ioe);
						}
						
						// The status query and the wait both run while holding syncObj; wait
						// releases the lock while it sleeps.
						synchronized (syncObj) {
							ClientUpdateResponse gsr = null;
							try {
								gsr = gc.getClientGameStatus(game.getId());
							} catch(Exception e) {
								Log.w(LOG_TAG,"Unexpected error querying status for game "+game.getId(),e);
							}
							if (gsr!=null && gsr.isGameReady()) {
								trackEvent("OnlineGame","Start","Mission"+mission.getId(),1);
								dispatch();
								Intent i = new Intent(getApplicationContext(),MainGame.class);
								// The clients are copied into an ArrayList, which is Serializable,
								// so they can go in the intent.
								i.putExtra(CLIENT_LIST, new ArrayList<>(gsr.getClients()));
								i.putExtra(CLIENT_KEY,announcer.getClientKey());
								i.putExtra(HOST_KEY,announcer.getGameId());
								i.putExtra(HOST_EXTERNAL_IP_ADDRESS, game.getExternalAddress());
								i.putExtra(HOST_EXTERNAL_PORT, game.getExternalPort());
								i.putExtra(HOST_PRIVATE_IP_ADDRESS, game.getInternalAddress());
								i.putExtra(HOST_PRIVATE_PORT, game.getInternalPort());
								i.putExtra(GAME_TYPE, game.getGameType());
								i.putExtra(ITEMS_LIST, items);
								i.putExtra(INVENTORY_LIST, inventory);
								i.putExtra(MainGame.SELECTED_MISSION, mission);
								i.putExtra(PICKED_BOOSTS, pickedBoosts);
								startActivityForResult(i,START_GAME_REQUEST);
								// Each used boost is taken off the local count, never below 0, so
								// the next boost dialog shows what is left without fetching the
								// inventory again.
								for (int j=0; j<pickedBoosts.length; j++) {
									if (pickedBoosts[j]) {
										boostQuantities[j]=Math.max(0, boostQuantities[j]-1);
									}
								}
								OnlineGame.this.setContinueMusic(true);
								// Leaves the loop once MainGame is launched; the joining dialog is
								// then closed without finishing the activity.
								break;
							}
							// Sets the pace of the loop: about one ping and one status query every
							// 3 seconds, plus the time each request takes.
							syncObj.wait(3000L);
						}
					}
				} catch (InterruptedException e) {
				}

				// The server is told to leave the game only when userLeaving is set and a game was
				// actually joined through an announcer.
				if (userLeaving && game!=null && announcer!=null) {
					try {
						gc.leaveGame(game.getId());
					} catch (Exception e) {
						Log.e(LOG_TAG,"Unexpected error trying to leave game "+game.getId(),e);
					}
				}
				runOnUiThread(new DismissJoiningDialog(false));	
			} else {
				runOnUiThread(new DismissJoiningDialog(true));
			}
		}
	}
	
	/**
	 * Closes the joining dialog from the UI thread. The IllegalArgumentException that
	 * dismissDialog throws for a dialog never shown is ignored. With finishActivity set, it also
	 * leaves the screen with the music kept playing.
	 */
	class DismissJoiningDialog implements Runnable {
		boolean finishActivity=false;
		DismissJoiningDialog(boolean finishActivity) {
			this.finishActivity = finishActivity;
		}
		@Override
		public void run() {
			try {
				dismissDialog(JOINING_DIALOG);				
			} catch(IllegalArgumentException iae) {
			}
			if (finishActivity) {
				OnlineGame.this.setContinueMusic(true);
				OnlineGame.this.finish();
			}
		}
	}

}
