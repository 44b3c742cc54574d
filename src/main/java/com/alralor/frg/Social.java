package com.alralor.frg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alralor.erncon.R;
import com.alralor.frg.network.api.BoostSend;
import com.alralor.frg.network.api.PlayerFriend;
import com.alralor.frg.network.api.SemiPlayer;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * @brief This activity handles allies/friends (allied players)
 * 
 */
public class Social extends BaseShopActivity {
	private final static String LOG_TAG = Social.class.getSimpleName();

	/**
	 * Ids for managed dialogs. The loading dialog uses LOADING_DIALOG (100), so these ids must stay
	 * different from it.
	 */
	private static final int CONFIRM_ADD_ALLY = 105;
	private static final int BOOST_PICKER = 102;
	private static final int BOOSTING = 103;

	/**
	 * List of friends
	 */
	private List<PlayerFriend> friends;

	/**
	 * List of met players (players not currently friends)
	 */
	private ArrayList<SemiPlayer> metPlayers;

	/**
	 * Used for thread management
	 */
	private Handler handler = new Handler();

	/**
	 * @brief Use to turn the friends refresh from Swarm into a tracked runnable
	 */
	private FriendsUpdateRunner friendsUpdateRunner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button buyButton = (Button) findViewById(R.id.buy_button);
		buyButton.setText(R.string.StartSurvivalButton);

		Button equipButton = (Button) findViewById(R.id.equip_button);
		equipButton.setVisibility(View.INVISIBLE);

		// Hide the stat label
		TextView tv = (TextView) findViewById(R.id.item_amount);
		tv.setVisibility(View.INVISIBLE);

		tv = (TextView) findViewById(R.id.item_cost);
		tv.setVisibility(View.VISIBLE);

		showDialog(LOADING_DIALOG);
		// The loading dialog stays up until UpdateTabRunner dismisses it after the friends
		// refresh.
		startGameClient();
	}

	/**
	 * When the game client connects.
	 */
	@Override
	protected void onGameClientConnected() {
		super.onGameClientConnected();

		// The friends callback arrives as FriendRetriever, which starts the background refresh.
		Swarm.user.getFriends(new FriendRetriever());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Send the tracked events
		dispatch();
	}

	/**
	 * @brief Called from the buy button, to boost a friend or ally a met player
	 * @param index
	 *            The index of the selected friend or met player
	 * @param tab
	 *            The indicated tab the user is on.
	 * @param buyButton
	 *            The view for the buy button, in case we want to control reset.
	 */
	@Override
	protected void itemBought(int index, int tab, View buyButton) {
		// The index argument is not used. The dialogs read currentItemIndex instead.
		if (tab == 0) {
			trackEvent("Social", "ChooseBoost", "Friend", 1);
			showDialog(BOOST_PICKER);
		} 
		else if (tab == 1) {
			trackEvent("Social", "ConfirmAlly", "Friend", 1);
			showDialog(CONFIRM_ADD_ALLY);
		}
	}

	/**
	 * @brief Called from the equip button, which this screen hides
	 * @param index
	 *            The index of the selected friend or met player
	 * @param tab
	 *            The indicated tab the user is on.
	 * @param equipButton
	 *            The view for the equip button.
	 */
	@Override
	protected void itemEquipped(int index, int tab, View equipButton) {
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		switch (id) {
			case BOOSTING:
				prepareLoadingDialog(d);
				break;
			// onPrepareDialog runs on every showDialog, but onCreateDialog only runs once per id.
			// The question text is therefore refreshed here for whichever met player is currently
			// selected.
			case CONFIRM_ADD_ALLY:
				if (metPlayers != null && currentItemIndex >= 0
					&& currentItemIndex < metPlayers.size()) {
					SemiPlayer player = metPlayers.get(currentItemIndex);
					if (player != null) {
						TextView text = (TextView) d
							.findViewById(R.id.dialog_text);
						text.setText(getString(R.string.AddRequestQuestion,
							player.getName()));
					}
				}
				break;
		}
	}

	/**
	 * @brief Get the current item list for the given tab
	 * @param tab
	 *            The tab whose list to return
	 * @return Base adapter listing items
	 */
	@Override
	protected BaseAdapter getItemList(int tab) {
		// First step is to put the appropriate info into a standard format that
		// can be simply handled by the adapter
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		TextView tv = (TextView) findViewById(R.id.item_cost);
		if (tab == 0 && friends != null && !friends.isEmpty()) {
			for (PlayerFriend friend : friends) {
				// Friends without player info are left out of the list.
				if (friend != null && friend.getPlayerInfo() != null) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("name", getItemString(friend.getPlayerInfo()
						.getName()));
					data.add(m);
				}
			}
		} 
		else if (tab == 1 && metPlayers != null) {
			for (SemiPlayer metPlayer : metPlayers) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("name", metPlayer.getName());
				data.add(m);
			}
			// The cost label is made visible only for the recently met tab.
			tv.setVisibility(View.VISIBLE);
		}

		return new ItemListAdapter(data);
	}

	/**
	 * @brief A list item was selected
	 * @param index
	 *            The index of the item selected
	 * @param tab
	 *            The tab used for the selection
	 */
	@Override
	protected void itemSelected(int index, int tab) {
		Button buy = (Button) findViewById(R.id.buy_button);
		TextView stats = (TextView) findViewById(R.id.item_stats);
		findViewById(R.id.no_photo_label).setVisibility(View.VISIBLE);
		TextView costText = (TextView) findViewById(R.id.item_cost);

		// Any tab or index outside the lists hides the buy button.
		if (tab == 0 && friends != null && index >= 0 && index < friends.size()) {
			PlayerFriend friend = friends.get(index);
			trackEvent("Social", "Selected", "Friend", 1);

			buy.setText(R.string.BoostFriendButton);
			// A null sentBoostInfo means no boost has been sent to this friend yet.
			if (friend != null && friend.getSentBoostInfo() == null) {
				costText.setText(getString(R.string.BoostCallToAction,
					friend.getPlayerInfo().getName()));
				buy.setVisibility(View.VISIBLE);
			} 
			else {
				costText.setText(getString(R.string.BoostWait));
				buy.setVisibility(View.INVISIBLE);
			}

			stats.setText(getString(R.string.FriendDescription, friend
				.getPlayerInfo().getName(), friend.getPlayerInfo().getLevel()));

		} 
		else if (tab == 1 && metPlayers != null && index >= 0
			&& index < metPlayers.size()) {
			// Now make the buy button available
			costText.setText(R.string.AllyCallToAction);
			buy.setText(R.string.AllyButton);
			buy.setVisibility(View.VISIBLE);
			OnlineGame.setMetPlayerDescription(metPlayers.get(index), stats,
				getResources());
		} else {
			buy.setVisibility(View.INVISIBLE);
		}
	}
	
	protected int getTitleString() {
		return R.string.SocialTitle;
	}

	protected int[] getTabNames() {
		return new int[] { R.string.AlliesTab, R.string.RecentTab };
	}

	protected int getTabSize() {
		return getResources().getDimensionPixelSize(R.dimen.MissionTabToggle);
	}

	/**
	 * @brief Get the string to use for lists with no items
	 * @param tab
	 *            The index of the provided tab (0,1,etc)
	 * @return The string to use, or null if none
	 */
	protected String getNoItemsString(int tab) {
		switch (tab) {
			case 0:
				return getString(R.string.NoAllies);
			case 1:
				return getString(R.string.NoRecentlyMetPlayers);
		}
		return null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// --------------------------------------------------------------------
		case LOADING_DIALOG: {
			// Leaving the loading dialog closes the activity
			dialog = createLoadingDialog(R.string.LoadingLabel, true, 0,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setContinueMusic(true);
						finish();
					}
				});
			break;
		}
		// --------------------------------------------------------------------
		case BOOSTING: {
			dialog = createLoadingDialog(R.string.BoostingLabel, false, 0, null);
			break;
		}
		// --------------------------------------------------------------------
		case BOOST_PICKER: {
			View.OnClickListener chosen = new View.OnClickListener() {
				public void onClick(View v) {
					if (v.getTag() instanceof Integer) {
						if (currentItemIndex >= 0
							&& currentItemIndex < friends.size()) {

							TextView costText = (TextView) findViewById(R.id.item_cost);
							// Hides the buy button at once so the same friend cannot be boosted
							// again while the request is in flight.
							costText.setText(getString(R.string.BoostWait));
							Button buy = (Button) findViewById(R.id.buy_button);
							buy.setVisibility(View.INVISIBLE);

							// SendBoostRunner dismisses this dialog on both its success and
							// failure paths.
							showDialog(BOOSTING);
							// The tag is the boost id sent to boostFriend: 0, 1 or 2, as set on
							// the three picker icons below.
							int boost = ((Integer) v.getTag()).intValue();

							PlayerFriend friend = friends
								.get(currentItemIndex);
							if (friend != null
								&& friend.getPlayerInfo() != null) {
								executor.execute(new SendBoostRunner(friend,
									boost));
								trackEvent("Social", "BoostSent", "Boost"
									+ boost, 1);
							}
						}
					}
					// Runs for every click, so the picker closes even when no boost is sent.
					dismissDialog(BOOST_PICKER);
				}
			};

			dialog = new Dialog(this, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.boost_selector);
			TextView titleLabel = (TextView) dialog
				.findViewById(R.id.DialogTitle);
			titleLabel.setTypeface(BaseGameApplication.azerTypeRegular);
			TextView dialogText = (TextView) dialog
				.findViewById(R.id.DialogMessage);
			dialogText.setTypeface(BaseGameApplication.azerTypeRegular);

			ViewGroup item1 = (ViewGroup) dialog.findViewById(R.id.RewardItem1);
			TextView unlockedItemName = (TextView) item1
				.findViewById(R.id.UnlockedItemName);
			ImageView btn1 = (ImageView) item1.findViewById(R.id.ItemIcon);
			btn1.setImageResource(R.drawable.item_armor_boost);
			unlockedItemName.setTypeface(BaseGameApplication.azerTypeRegular);
			unlockedItemName.setText(R.string.ArmorBoost);
			item1.findViewById(R.id.coins_icon).setVisibility(View.GONE);
			// The armor boost uses boost id 0. The speed boost uses 1 and the weapon boost uses 2,
			// and these must match what boostFriend expects.
			btn1.setTag(0);
			btn1.setOnClickListener(chosen);
			
			ViewGroup item2 = (ViewGroup) dialog.findViewById(R.id.RewardItem2);
			unlockedItemName = (TextView) item2
				.findViewById(R.id.UnlockedItemName);
			ImageView btn2 = (ImageView) item2.findViewById(R.id.ItemIcon);
			btn2.setImageResource(R.drawable.item_speed_boost);
			unlockedItemName.setTypeface(BaseGameApplication.azerTypeRegular);
			unlockedItemName.setText(R.string.SpeedBoost);
			item2.findViewById(R.id.coins_icon).setVisibility(View.GONE);
			btn2.setTag(1);
			btn2.setOnClickListener(chosen);
			
			ViewGroup item3 = (ViewGroup) dialog.findViewById(R.id.RewardItem3);
			unlockedItemName = (TextView) item3
				.findViewById(R.id.UnlockedItemName);
			ImageView btn3 = (ImageView) item3.findViewById(R.id.ItemIcon);
			btn3.setImageResource(R.drawable.item_weapon_boost);
			unlockedItemName.setTypeface(BaseGameApplication.azerTypeRegular);
			unlockedItemName.setText(R.string.WeaponBoost);
			item3.findViewById(R.id.coins_icon).setVisibility(View.GONE);
			btn3.setTag(2);
			btn3.setOnClickListener(chosen);

			// Prepare buttons.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling with the back key closes the picker the same way the continue
					// button does.
					dismissDialog(BOOST_PICKER);
				}
			});

			Button continueButton = (Button) dialog
				.findViewById(R.id.ContinueButton);
			continueButton.setTypeface(BaseGameApplication.azerTypeRegular);
			continueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(BOOST_PICKER);
				}
			});
			break;
		}
		// --------------------------------------------------------------------
		case CONFIRM_ADD_ALLY: {
			// OK button. Add the friend
			View.OnClickListener addAlly = new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(CONFIRM_ADD_ALLY);

					// Shows the loading dialog for the duration of the request. The success
					// callback or the catch below dismisses it.
					showDialog(LOADING_DIALOG);

					// Add friend.
					SwarmActiveUser user = BaseGameApplication
						.getCurrentUser();
					SemiPlayer player;
					if (user != null && metPlayers != null
						&& currentItemIndex >= 0
						&& currentItemIndex < metPlayers.size()) {
						player = metPlayers.get(currentItemIndex);
						try {
							// socialId must hold a decimal integer after trimming. A parse failure
							// lands in the catch, which closes the loading dialog.
							user.addFriend(
								Integer.parseInt(player.getSocialId().trim()),
								new SwarmActiveUser.FriendRequestCB() {
									@Override
									public void requestSuccess(boolean succeeded) {
										// A failed request only closes the loading dialog.
										if (!succeeded) {
											dismissDialog(LOADING_DIALOG);
											return;
										}
										trackEvent("Social",
											"SentAllyRequest", "Friend", 1);

										dismissDialog(LOADING_DIALOG);
										showFakeToast(getString(R.string.AddRequestSent));

										// achievement
										BaseGameApplication.unlockAchievement(987);
									}

								});
						} 
						catch (Exception x) {
							Log.w(LOG_TAG,
								"Unexpected error sending friend request", x);
							dismissDialog(LOADING_DIALOG);
						}
					}
				}
			};

			View.OnClickListener cancelAdd = new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(CONFIRM_ADD_ALLY);
				}
			};

			// The message starts empty because onPrepareDialog fills it in before each display.
			dialog = createGeneralDialog(id, "", R.string.OkButton, addAlly, 0,
				null, R.string.CancelButton, cancelAdd);
			break;
		}
		}

		return dialog;
	}

	/**
	 * @brief Merges newly met players into the met players list
	 * @param newMetPlayers
	 *            The players to add
	 */
	private void addMetPlayers(List<SemiPlayer> newMetPlayers) {
		if (newMetPlayers != null && !newMetPlayers.isEmpty()) {
			// Relies on SemiPlayer equality to merge duplicates. metPlayers must already be
			// non-null here, because addAll would fail on null; UpdateTabRunner sets it to an
			// empty list before the first call. A null or empty argument leaves the list
			// untouched.
			HashSet<SemiPlayer> allMet = new HashSet<SemiPlayer>(newMetPlayers);
			allMet.addAll(metPlayers);

			// Keep only 20 of them, sorted
			metPlayers = new ArrayList<SemiPlayer>(allMet);
			Collections.sort(metPlayers);

			// Remove anything over 20
			final int max = 20;
			// Sorting comes before the cut, so the first 20 by SemiPlayer's natural order are
			// kept. At exactly 20 this only copies the list.
			if (metPlayers.size() >= max) {
				metPlayers = new ArrayList<SemiPlayer>(metPlayers.subList(0,
					max));
			}
		}
	}

	/**
	 * @brief Just ask for more information about the friends.
	 * 
	 */
	class FriendRetriever extends SwarmActiveUser.GotFriendsCB {
		@Override
		public void gotFriends(List<SwarmUser> friends,
				List<SwarmUser> incomingRequests) {
			// Start a thread to update the met and friend info if it's not
			// already done
			if (friendsUpdateRunner == null && Social.this.isFinishing() == false) {
				List<SwarmUser> clone = new ArrayList<SwarmUser>();
				// Copies a non-empty list so the worker thread iterates its own snapshot rather
				// than the list handed to the callback. A null list becomes an empty one.
				if (friends != null && !friends.isEmpty()) {
					clone = new ArrayList<SwarmUser>(friends);
				}

				// ensures we don't get called again
				friendsUpdateRunner = new FriendsUpdateRunner(clone);
				executor.execute(friendsUpdateRunner);
			}

			if (incomingRequests != null && !incomingRequests.isEmpty()) {
				BaseGameApplication.addFriendRequests(incomingRequests);
			}
		}
	}

	/**
	 * @brief Loads the met players if needed and refreshes the display.
	 * 
	 */
	class UpdateTabRunner implements Runnable {
		public void run() {

			// Get known met people from local storage.
			if (metPlayers == null) {
				metPlayers = new ArrayList<SemiPlayer>();
				try {
					addMetPlayers(getMetPlayersFromFile());
				} catch (Exception x) {
					Log.w(LOG_TAG, "Unable to read met players from file", x);
				}
			}
			// done
			dismissDialog(LOADING_DIALOG);
			initialize();
		}
	}

	/**
	 * @brief This class allows the network call to the gamecloud to be a
	 *        separate thread so it doesn't hang the main UI thread
	 * 
	 */
	class FriendsUpdateRunner implements Runnable {
		final List<SwarmUser> swarmFriends;

		FriendsUpdateRunner(List<SwarmUser> swarmFriends) {
			this.swarmFriends = swarmFriends;
		}

		public void run() {
			try {
				List<String> swarmIds = new ArrayList<String>(
					swarmFriends.size());
				for (SwarmUser user : swarmFriends) {
					if (user != null) {
						swarmIds.add(String.valueOf(user.userId));
					}
				}
				// Blocks this worker thread for at most 25 seconds. A timeout or failure is logged
				// below, and the tabs load without the friends.
				Map<String, PlayerFriend> playerFriends = gc.getFriends(swarmIds).get(25,
					TimeUnit.SECONDS);
				// A null or empty result keeps the previous friends list, which is still null on
				// the first load, so tab 0 shows the NoAllies string.
				if (playerFriends != null && !playerFriends.isEmpty()) {
					friends = new ArrayList<PlayerFriend>();
					// Friends without player info are left out here, as in the list's rows, so
					// the rows and the selection name the same friends.
					for (PlayerFriend friend : playerFriends.values()) {
						if (friend != null && friend.getPlayerInfo() != null) {
							friends.add(friend);
						}
					}
					Collections.sort(friends);
				}

				// Now update the display
				handler.post(new UpdateTabRunner());

			} catch (Exception x) {
				Log.e(LOG_TAG, "Unexpected error", x);
				handler.post(new UpdateTabRunner());
			}
		}
	}

	/**
	 * @brief This class allows the network call to the gamecloud to be a
	 *        separate thread so it doesn't hang the main UI thread
	 * 
	 */
	class SendBoostRunner implements Runnable {
		final PlayerFriend friend;
		final int boostId;

		SendBoostRunner(PlayerFriend friend, int boostId) {
			this.friend = friend;
			this.boostId = boostId;
		}

		public void run() {
			try {
				final BoostSend boost = gc
					.boostFriend(friend.getPlayerInfo().getId(), boostId).get(25,
						TimeUnit.SECONDS);
				if (boost == null) {
					Log.w(LOG_TAG,
						"There was a problem sending the boost - response is null");
				}
				// Stored even when null. A null value lets itemSelected offer the boost button
				// again for this friend. This is the same object held in friends, so the UI sees
				// the change.
				friend.setSentBoostInfo(boost);

				// Now inform the user. A null response is not reported as sent.
				handler.post(new Runnable() {
					public void run() {
						dismissDialog(BOOSTING);
						if (boost != null) {
							showFakeToast(getString(R.string.BoostSent));
						}
					}
				});
				// This runs on the worker thread, after the UI update has only been queued.
				if (boost != null) {
					BaseGameApplication.unlockAchievement(988);
				}
			} catch (Exception x) {
				Log.e(LOG_TAG, "Unexpected error boosting friend " + boostId, x);

				// Now inform the user
				handler.post(new Runnable() {
					public void run() {
						dismissDialog(BOOSTING);
					}
				});
			}
		}
	}

	/**
	 * @brief Extended to set the row typeface and skip row images
	 * 
	 */
	class ItemListAdapter extends SimpleAdapter {
		ItemListAdapter(List<Map<String, Object>> data) {
			super(Social.this, data, R.layout.item_row,
				new String[] { "name" }, new int[] { R.id.Name });
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Typeface tf = BaseGameApplication.azerTypeRegular;

			View v = super.getView(position, convertView, parent);
			// Only freshly inflated rows need the typeface. Recycled rows already carry it.
			if (convertView == null) {
				TextView tv = (TextView) v.findViewById(R.id.Name);
				tv.setTypeface(tf);
			}

			return v;
		}

		/**
		 * @brief Do nothing, short-circuits the call to perform.
		 */
		@Override
		public void setViewImage(ImageView v, int value) {
		}
	}
}
