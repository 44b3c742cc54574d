/*
 * Runs the game's main menu screen. Its buttons lead to the tutorial or game modes, the shop, a
 * "More" submenu and the Swarm dashboard. Its dialogs cover loading, the daily reward and a mail
 * list that merges friend requests, pending boosts and thank-you messages from global collections
 * held on BaseGameApplication. Choices made in the mail list are queued in the three pending sets
 * and sent when the Continue button closes the dialog. The set of friend accepts then drains
 * through Swarm callbacks while a handler loop polls it. Background work runs on the inherited
 * executor, and its UI results are posted back through the handler.
 */
package com.alralor.frg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.Message;
import com.alralor.frg.network.api.OwnedItem;
import com.alralor.frg.network.api.PendingBoostMessage;
import com.alralor.erncon.R;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MainMenu extends BaseGameActivity {
	private static final String LOG_TAG = MainMenu.class.getSimpleName();

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog branch on them.
	 */
	private static final int COMING_SOON = 400;
	private static final int READ_MAIL = 401;
	private static final int LOADING = 402;
	private static final int DAILY_REWARD = 403;

	/**
	 * The image download for the daily reward dialog, kept so that dismissing the dialog can
	 * cancel it.
	 */
	private BaseShopActivity.ImageDownloadTask downloadTask;

	/**
	 * Friend requests whose accept call is still in flight; entries are removed by the Swarm
	 * callback, and the Continue handler polls until this is empty.
	 */
	private final Set<SwarmUser> pendingAcceptFriendRequests = Collections
			.synchronizedSet(new LinkedHashSet<SwarmUser>());
	/**
	 * Boosts the player declined (accepted, in the next set) in the mail list, held in insertion
	 * order until Continue sends them to the game client together and clears both sets.
	 */
	private final Set<PendingBoostMessage> pendingIgnoreBoost = Collections
			.synchronizedSet(new LinkedHashSet<PendingBoostMessage>());
	private final Set<PendingBoostMessage> pendingAcceptBoost = Collections
			.synchronizedSet(new LinkedHashSet<PendingBoostMessage>());

	/**
	 * Created while the activity is constructed, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		useMusic = true;

		setContentView(R.layout.main);

		// The faint circle at the centre of the menu, turning once every 20 seconds where the SDK
		// is above 10.
		ImageView mainCircle = (ImageView) findViewById(R.id.main_circle);
		// The int overload of ImageView.setAlpha works on a 0–255 scale, so 60 leaves the circle
		// about a quarter opaque.
		mainCircle.setAlpha(60);

		if (isSDKAbove(10)) {
			Animation circleRotation = AnimationUtils.loadAnimation(this,
					R.anim.rotate_circle);
			mainCircle.startAnimation(circleRotation);
		}

		final Typeface tf = BaseGameApplication.azerTypeRegular;

		final Button singlePlayerButton = (Button) findViewById(R.id.SinglePlayerButton);
		singlePlayerButton.setTypeface(tf);
		singlePlayerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(MainMenu.this);
				// The first tap before the tutorial has been marked finished starts the tutorial;
				// later taps open the game-mode submenu.
				if (!pref.getBoolean(Options.TUTORIAL_FINISHED, false)) {
					BaseGameActivity.trackEvent("Tutorial", "Start", "Tutorial", 1);
					MainMenu.this.showDialog(LOADING);

					// Retrieve the item and inventory lists before starting the tutorial
					executor.execute(new Runnable() {
						@Override
						public void run() {

							try {
								// The flag is written before the lists are fetched, so even if
								// every attempt below fails, the next tap goes to the game-mode
								// submenu.
								pref.edit().putBoolean(Options.TUTORIAL_FINISHED, true)
										.commit();
							} catch (Exception e) {
								// If this fails, that's OK
							}

							// Up to three attempts; each waits at most 10 seconds for each list,
							// so the worst case is about 60 seconds before giving up silently.
							for (int i = 0; i < 3; i++) {
								try {
									// Get the item and inventory lists
									Future<List<Item>> futureItemList = gc
											.getAvailableItems();
									Future<List<OwnedItem>> futureInventoryList = gc
											.getInventory();

									final ArrayList<Item> items = new ArrayList<Item>(
											futureItemList.get(10, TimeUnit.SECONDS));
									final ArrayList<OwnedItem> inventory = new ArrayList<OwnedItem>(
											futureInventoryList.get(10, TimeUnit.SECONDS));

									handler.post(new Runnable() {
										@Override
										public void run() {
											// The menu may have closed during the fetch; starting
											// the game then would open it over a finishing
											// activity.
											if (!isFinishing()) {
												MainMenu.this
														.dismissDialog(LOADING);

												Intent i = new Intent(MainMenu.this,
														MainGame.class);
												i.putExtra(
														OnlineGame.ITEMS_LIST,
														items);
												i.putExtra(
														OnlineGame.INVENTORY_LIST,
														inventory);
												i.putExtra(
														MainGame.TUTORIAL,
														true);
												startActivity(i);

												setContinueMusic(true);

											}
										}
									});
									// Ends the loop after the first successful fetch so the
									// remaining attempts are skipped.
									return;
								} catch (Exception e) {
									Log.e(LOG_TAG,
											"Unexpected error retrieving items", e);
									// Each failed attempt tries to close the loading dialog; an
									// error from this, such as when no dialog is showing, is
									// swallowed.
									try {
										MainMenu.this.dismissDialog(LOADING);
									} catch (Exception e2) {
										// suppress
									}
								}
							}
						}
					});

				} else {
					handleGamesButton();
				}
			}

		});

		final Button newMailButton = (Button) findViewById(R.id.new_mail_button);
		newMailButton.setTypeface(tf);
		newMailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseGameActivity.trackEvent("MainMenu", "ReadMail", "Mail", 1);
				MainMenu.this.showDialog(READ_MAIL);
			}
		});

		final Button shopButton = (Button) findViewById(R.id.ShopButton);
		shopButton.setTypeface(tf);
		shopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenu.this, Shop.class);
				startActivity(i);

				setContinueMusic(true);
			}
		});

		final Button moreButton = (Button) findViewById(R.id.MoreButton);
		moreButton.setTypeface(tf);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleMoreButton();
			}
		});

		// Slides the three main buttons in one after another.
		setButtonAnimations(singlePlayerButton, shopButton, moreButton);

		// Swarm dashboard
		Button swarmButton = (Button) findViewById(R.id.SwarmButton);
		swarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Swarm.showDashboard();
			}
		});

		startGameClient();
	}

	private void goBackToMainOptions() {
		findViewById(R.id.StartGameMenu).setVisibility(View.GONE);
		findViewById(R.id.MoreMenu).setVisibility(View.GONE);
		findViewById(R.id.ButtonLinearLayout).setVisibility(View.VISIBLE);

		final Button singlePlayerButton = (Button) findViewById(R.id.SinglePlayerButton);
		final Button shopButton = (Button) findViewById(R.id.ShopButton);
		final Button moreButton = (Button) findViewById(R.id.MoreButton);

		// Replays the entry animation for the main buttons now that they are visible again.
		setButtonAnimations(singlePlayerButton, shopButton, moreButton);
	}

	/**
	 * Starts the slide animation on each non-null view, delaying each by 100 ms more than the
	 * last. For example, three buttons start at 0, 100 and 200 ms. A null view is skipped and
	 * takes no delay slot.
	 */
	private void setButtonAnimations(View... views) {
		int startOffset = 0;
		for (View v : views) {
			if (v != null) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_menu_button);
				animation.setStartOffset(startOffset);
				startOffset += 100;
				v.startAnimation(animation);
			}
		}
	}

	static boolean isMultiplayerAllowed(Configuration config) {
		// Returns true for every configuration; the argument is not read.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		BaseGameActivity.dispatch();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag stays true from the first resume until the activity is destroyed, not just
		// while it is in front.
		EntryPoint.mainMenuActive = true;
		checkForNewMessages();

		// A daily reward is still pending until its dialog's OK button sets it to null, so it
		// reappears on each resume until acknowledged.
		if (BaseGameApplication.dailyReward != null) {
			showDialog(DAILY_REWARD);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EntryPoint.mainMenuActive = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == COMING_SOON) {

			final View.OnClickListener okListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainMenu.this.dismissDialog(COMING_SOON);
				}

			};

			return createGeneralDialog(id, "Coming soon!", 0, null, 0, null,
					R.string.OkButton, okListener);

		} else if (id == DAILY_REWARD) {

			Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.daily_reward);

			{
				final Button okButton = (Button) dialog.findViewById(R.id.ok_button);
				okButton.setTypeface(BaseGameApplication.azerTypeRegular);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainMenu.this.dismissDialog(DAILY_REWARD);
						// Clearing the reward stops onResume and onPrepareDialog from showing or
						// loading it again.
						BaseGameApplication.dailyReward = null;
						if (downloadTask != null) {
							downloadTask.cancel();
							downloadTask = null;
						}
					}
				});
			}

			{
				final TextView tv = (TextView) dialog.findViewById(R.id.UnlockedItemName);
				tv.setTypeface(BaseGameApplication.azerTypeRegular);
			}

			{
				TextView tv = (TextView) dialog.findViewById(R.id.dialog_title);
				tv.setTypeface(BaseGameApplication.goodTimesRegular);
			}
			{
				TextView tv = (TextView) dialog.findViewById(R.id.dialog_text);
				tv.setTypeface(BaseGameApplication.azerTypeRegular);
			}

			return dialog;

		} else if (id == LOADING) {

			return createLoadingDialog(R.string.LoadingLabel, false,
					R.drawable.loading_icon, null);

		} else if (id == READ_MAIL) {

			Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.mail_dialog);
			((TextView) dialog.findViewById(R.id.MailTitle))
					.setTypeface(BaseGameApplication.goodTimesRegular);

			ListView mailList = (ListView) dialog.findViewById(R.id.MailList);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView emptyMailMessage = (TextView) inflater.inflate(
					R.layout.no_mail_message, null);
			emptyMailMessage.setTypeface(BaseGameApplication.azerTypeRegular);

			// The inflated text is shown by the list only when the adapter has no rows.
			mailList.setEmptyView(emptyMailMessage);

			Button continueButton = (Button) dialog.findViewById(R.id.ContinueButton);
			continueButton.setTypeface(BaseGameApplication.azerTypeRegular);
			continueButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainMenu.this.dismissDialog(READ_MAIL);
					// Set when the friend-accept poll will refresh the mail button itself, so it
					// is not refreshed early below.
					boolean doingWork = false;

					if (pendingAcceptFriendRequests != null
							&& !pendingAcceptFriendRequests.isEmpty()) {
						BaseGameActivity.trackEvent("MainMenu", "AcceptAllies", "Mail",
								pendingAcceptFriendRequests.size());
						doingWork = true;
						MainMenu.this.showDialog(LOADING);

						// Poll until all friend requests are accepted, giving up after 10 seconds
						Runnable r = new Runnable() {

							// Captured when the runnable is created, so the 10-second limit
							// includes the first 500 ms delay.
							long startTime = SystemClock.elapsedRealtime();

							@Override
							public void run() {
								long currentTime = SystemClock.elapsedRealtime();
								// Polls every 300 ms until the Swarm callbacks have emptied the
								// set or 10 seconds have passed, then closes the loading dialog
								// and refreshes the mail button.
								if (pendingAcceptFriendRequests != null
										&& !pendingAcceptFriendRequests.isEmpty()
										&& currentTime - startTime < 10000) {
									handler.postDelayed(this, 300);
								} else {
									MainMenu.this.dismissDialog(LOADING);
									MainMenu.this.checkForNewMessages();
								}
							}
						};

						handler.postDelayed(r, 500);
					}

					if (!pendingAcceptBoost.isEmpty() || !pendingIgnoreBoost.isEmpty()) {
						// The game client receives only sender ids. Accepted and ignored boosts
						// are sent in one call, and both sets are cleared afterwards so they are
						// not sent twice.
						List<Integer> accept = new ArrayList<Integer>(pendingAcceptBoost.size());
						for (PendingBoostMessage message : pendingAcceptBoost) {
							accept.add(message.getSenderId());
						}
						List<Integer> ignore = new ArrayList<Integer>(pendingIgnoreBoost.size());
						for (PendingBoostMessage message : pendingIgnoreBoost) {
							ignore.add(message.getSenderId());
						}

						BaseGameActivity.trackEvent("MainMenu", "AcceptBoosts", "Mail",
								pendingAcceptBoost.size());
						gc.acknowledgePendingBoosts(accept, ignore);
						pendingAcceptBoost.clear();
						pendingIgnoreBoost.clear();

					}

					// With no friend accepts pending, the mail button is refreshed right away to
					// reflect rows removed in the dialog.
					if (!doingWork) {
						checkForNewMessages();

					}

				}
			});

			return dialog;
		}

		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == READ_MAIL) {
			ListView mailList = (ListView) dialog.findViewById(R.id.MailList);
			// A new adapter is built on each showing, so the list reflects the global collections
			// as they are now; the adapter copies them into its own lists.
			mailList.setAdapter(new MailListAdapter(
					BaseGameApplication.swarmFriendRequests.values(),
					BaseGameApplication.pendingBoosts, BaseGameApplication.messages));
		} else if (id == LOADING) {
			prepareLoadingDialog(dialog);
		} else if (id == DAILY_REWARD && BaseGameApplication.dailyReward != null) {
			final ImageView itemImage = (ImageView) dialog.findViewById(R.id.ItemIcon);
			// The item icon shows a spinning loading icon while the download task, given this
			// image view and the handler, runs on the executor.
			itemImage.setImageResource(R.drawable.loading_icon);
			itemImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_loader));

			// Stored in the field so the dialog's OK button can cancel it.
			downloadTask = new BaseShopActivity.ImageDownloadTask(
					BaseGameApplication.dailyReward.getStoreImageName(), null, itemImage, this,
					handler);
			executor.execute(downloadTask);

			final TextView itemName = (TextView) dialog.findViewById(R.id.UnlockedItemName);
			itemName.setText(getItemString(BaseGameApplication.dailyReward.getNameKey()));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean handled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the More submenu is checked; while the game-mode submenu is showing, back goes
			// to the superclass.
			if (findViewById(R.id.MoreMenu).getVisibility() == View.VISIBLE) {
				goBackToMainOptions();
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, ev);
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, ev);
			break;
		}
		return handled;
	}

	void startProfileActivity() {
		Swarm.showDashboard();
	}

	private void handleGamesButton() {
		final Typeface tf = BaseGameApplication.azerTypeRegular;
		Button onlineButton, survivalButton, back;

		final View startGameView = findViewById(R.id.StartGameMenu);
		// While the lookup still returns the ViewStub, making it visible inflates its layout. This
		// branch therefore wires the buttons on the first call only; later calls only look them up
		// to animate them.
		startGameView.setVisibility(View.VISIBLE);

		if (startGameView instanceof ViewStub) {

			onlineButton = (Button) findViewById(R.id.OnlineGamesButton);
			onlineButton.setTypeface(tf);
			onlineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MainMenu.this, OnlineGame.class);
					startActivity(i);

					setContinueMusic(true);
				}
			});

			survivalButton = (Button) findViewById(R.id.SurvivalButton);
			survivalButton.setTypeface(tf);
			survivalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MainMenu.this, SurvivalGame.class);
					startActivity(i);

					setContinueMusic(true);
				}
			});

			back = (Button) findViewById(R.id.StartGameBackButton);
			back.setTypeface(tf);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBackToMainOptions();
				}
			});
		} else {
			onlineButton = (Button) findViewById(R.id.OnlineGamesButton);
			survivalButton = (Button) findViewById(R.id.SurvivalButton);
			back = (Button) findViewById(R.id.StartGameBackButton);
		}

		findViewById(R.id.ButtonLinearLayout).setVisibility(View.GONE);

		setButtonAnimations(onlineButton, survivalButton, back);
	}

	private void handleMoreButton() {
		final Typeface tf = BaseGameApplication.azerTypeRegular;

		// Cheat enable.
		++CHEAT_COUNT;

		final Button back, options, socialButton;

		final View moreMenu = findViewById(R.id.MoreMenu);
		moreMenu.setVisibility(View.VISIBLE);

		if (moreMenu instanceof ViewStub) {

			socialButton = (Button) findViewById(R.id.MainSocialButton);
			socialButton.setTypeface(tf);
			socialButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MainMenu.this, Social.class);
					startActivity(i);

					setContinueMusic(true);
				}
			});

			options = (Button) findViewById(R.id.MainOptionsButton);
			options.setTypeface(tf);
			options.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reacts only when the count is exactly 4 and moves it to 5, so the toast
					// shows once. For example, four More taps then Options shows it; a fifth More
					// tap first means it never shows.
					if (CHEAT_COUNT == 4) {
						++CHEAT_COUNT;
						Toast.makeText(MainMenu.this, R.string.ConfirmString, Toast.LENGTH_SHORT)
								.show();
					}

					Intent i = new Intent(MainMenu.this, Options.class);
					startActivity(i);
				}
			});

			back = (Button) findViewById(R.id.BackButton);
			back.setTypeface(tf);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBackToMainOptions();
				}
			});

		} else {
			socialButton = (Button) findViewById(R.id.MainSocialButton);
			options = (Button) findViewById(R.id.MainOptionsButton);
			back = (Button) findViewById(R.id.BackButton);
		}

		findViewById(R.id.ButtonLinearLayout).setVisibility(View.GONE);

		setButtonAnimations(socialButton, options, back);
	}

	/**
	 * Shows the mail button when any of the three global collections has an entry. Hiding it uses
	 * INVISIBLE, which keeps its layout space.
	 */
	private void checkForNewMessages() {
		// Check if we have messages or notifications
		if ((BaseGameApplication.swarmFriendRequests != null && !BaseGameApplication.swarmFriendRequests
				.isEmpty())
				|| (BaseGameApplication.pendingBoosts != null && !BaseGameApplication.pendingBoosts
						.isEmpty())
				|| (BaseGameApplication.messages != null && !BaseGameApplication.messages
						.isEmpty())) {
			// visible
			findViewById(R.id.new_mail_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.new_mail_button).setVisibility(View.INVISIBLE);
		}
	}

	private void queueAcceptFriendRequest(final SwarmUser friendRequest) {
		// Added before the request is sent, so the Continue handler's poll already sees it.
		pendingAcceptFriendRequests.add(friendRequest);
		BaseGameApplication.getCurrentUser().acceptFriendRequest(friendRequest.userId,
				new SwarmActiveUser.FriendRequestCB() {
					@Override
					public void requestSuccess(boolean success) {
						// Runs whatever the success flag says: the request leaves both the pending
						// set and the global map, which is keyed by user id.
						pendingAcceptFriendRequests.remove(friendRequest);
						BaseGameApplication.swarmFriendRequests.remove(Integer.valueOf(friendRequest.userId));
					}
				});
	}

	/**
	 * Lists rows in a fixed order of friend requests, then boosts, then messages, with each kind
	 * stored in its own list copied from the collections passed in. Row buttons act on the item
	 * stored in the row's tag and then refresh the list.
	 */
	class MailListAdapter extends BaseAdapter {

		final List<SwarmUser> addRequests;
		final List<PendingBoostMessage> pendingBoosts;
		final List<Message> messages;
		/**
		 * Maps an accepted friend request to the text its row shows instead. An accepted request
		 * is not removed from addRequests, so it keeps a row.
		 */
		final Map<SwarmUser, String> acknowledgedMail = new HashMap<SwarmUser, String>();

		MailListAdapter(Collection<SwarmUser> addRequests,
				Collection<PendingBoostMessage> pendingBoosts, Collection<Message> messages) {
			// Copies mean that removing rows here does not change the caller's collections; the
			// click handlers remove from the globals separately.
			this.addRequests = new ArrayList<SwarmUser>(addRequests);
			this.pendingBoosts = new ArrayList<PendingBoostMessage>(pendingBoosts);
			this.messages = new ArrayList<Message>(messages);
			BaseGameActivity.trackEvent("MainMenu", "DisplayMail", "Mail", addRequests.size()
					+ pendingBoosts.size() + messages.size());
		}

		@Override
		public int getCount() {
			return addRequests.size() + pendingBoosts.size() + messages.size();
		}

		@Override
		public Object getItem(int position) {
			final Object retval;
			// Positions are matched against each list in turn, subtracting its size before the
			// next. For example, with 2 requests, 1 boost and 3 messages, position 4 becomes 2,
			// then 1, and returns messages.get(1). Out-of-range positions return null.
			if (position >= 0 && position < addRequests.size()) {
				retval = addRequests.get(position);
			} else {
				position -= addRequests.size();

				if (position >= 0 && position < pendingBoosts.size()) {
					retval = pendingBoosts.get(position);
				} else {
					position -= pendingBoosts.size();

					if (position >= 0 && position < messages.size()) {
						retval = messages.get(position);
					} else {
						retval = null;
					}
				}
			}
			return retval;
		}

		@Override
		public long getItemId(int position) {
			long retval;
			if (position >= 0 && position < addRequests.size()) {
				retval = addRequests.get(position).userId;
			} else {
				position -= addRequests.size();

				if (position >= 0 && position < pendingBoosts.size()) {
					// Boost and message ids are scaled by different multipliers to keep them apart
					// from user ids. For example, boost sender 3 gives 16503. The product is
					// computed in int before widening.
					retval = pendingBoosts.get(position).getSenderId() * 5501;
				} else {
					position -= pendingBoosts.size();

					if (position >= 0 && position < messages.size()) {
						retval = messages.get(position).getSenderId() * 7919;
					} else {
						retval = 0;
					}
				}
			}
			return retval;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View target;
			final Button okButton, cancelButton;
			final TextView messageText;
			// A new row gets its click listeners once. Because they read the row's tag at click
			// time, a recycled row acts on whatever item it was last bound to.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				target = inflater.inflate(R.layout.mail_row, null);

				messageText = (TextView) target.findViewById(R.id.MailMessage);
				messageText.setTypeface(BaseGameApplication.azerTypeRegular);

				okButton = (Button) target.findViewById(R.id.OkButton);
				cancelButton = (Button) target.findViewById(R.id.CancelButton);

				okButton.setTypeface(BaseGameApplication.azerTypeRegular);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Assumes the button's parent is the row view that carries the tag.
						View row = (View) v.getParent();
						Object requestTag = row.getTag();
						// Acknowledged rows have a null tag, so a stray OK click on one does
						// nothing.
						if (requestTag != null) {
							if (requestTag instanceof SwarmUser) {
								queueAcceptFriendRequest((SwarmUser) requestTag);
								// The accepted request stays in addRequests; this entry makes its
								// row show the accepted text with no buttons.
								acknowledgedMail.put((SwarmUser) requestTag,
										getString(R.string.FriendRequestAccepted));
							} else if (requestTag instanceof PendingBoostMessage) {
								BaseGameApplication.pendingBoosts.remove(requestTag);
								pendingBoosts.remove(requestTag);
								pendingAcceptBoost.add((PendingBoostMessage) requestTag);
							}

							notifyDataSetChanged();
						}
					}

				});

				cancelButton.setTypeface(BaseGameApplication.azerTypeRegular);
				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						View row = (View) v.getParent();
						Object requestTag = row.getTag();
						if (requestTag instanceof SwarmUser) {
							SwarmUser request = (SwarmUser) requestTag;
							BaseGameApplication.swarmFriendRequests.remove(Integer.valueOf(request.userId));
							// Unlike an accept, a declined request leaves the list and its row
							// disappears; deleteFriend uses a callback that ignores the result.
							addRequests.remove(requestTag);
							BaseGameApplication.getCurrentUser().deleteFriend(request.userId,
									new NilFriendCallback());
						} else if (requestTag instanceof PendingBoostMessage) {
							BaseGameApplication.pendingBoosts.remove(requestTag);
							pendingBoosts.remove(requestTag);
							pendingIgnoreBoost.add((PendingBoostMessage) requestTag);
						} else if (requestTag instanceof Message) {
							BaseGameApplication.messages.remove(requestTag);
							messages.remove(requestTag);
						}
						notifyDataSetChanged();
					}

				});
			} else {
				target = convertView;
				okButton = (Button) convertView.findViewById(R.id.OkButton);
				cancelButton = (Button) convertView.findViewById(R.id.CancelButton);
				messageText = (TextView) target.findViewById(R.id.MailMessage);
			}

			// Only SwarmUser keys are ever stored, so this can match friend-request rows only.
			if (acknowledgedMail.containsKey(getItem(position))) {
				// Clearing the tag stops the row's buttons from acting on the request again.
				target.setTag(null);
				messageText.setText(acknowledgedMail.get(getItem(position)));
				okButton.setVisibility(View.INVISIBLE);
				cancelButton.setVisibility(View.INVISIBLE);
			} else {
				final Object currentItem = getItem(position);
				if (currentItem instanceof SwarmUser) {
					SwarmUser user = (SwarmUser) currentItem;
					target.setTag(user);
					messageText.setText(getString(R.string.FriendRequestMessage, user.username));
					okButton.setText(R.string.FriendRequestOk);
					cancelButton.setText(R.string.FriendRequestCancel);
					okButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.VISIBLE);
				} else if (currentItem instanceof PendingBoostMessage) {
					PendingBoostMessage message = (PendingBoostMessage) currentItem;
					target.setTag(message);
					messageText.setText(getString(R.string.PendingBoostMessage,
							message.getSenderName(), getItemString(message.getBoostName())));
					okButton.setText(R.string.PendingBoostOk);
					cancelButton.setText(R.string.FriendRequestCancel);
					okButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.VISIBLE);
				} else if (currentItem instanceof Message) {
					Message message = (Message) currentItem;
					target.setTag(message);
					messageText.setText(getString(R.string.PendingThanksMessage,
							message.getSenderName(), getItemString(message.getSentItemName())));
					cancelButton.setText(R.string.OkButton);
					// Message rows hide OK entirely; the cancel button, relabelled OK, removes the
					// message from both the adapter and the global list.
					okButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
				}
			}

			return target;
		}

	}

	/**
	 * Friend-request callback whose result is ignored; used when declining a request.
	 */
	static class NilFriendCallback extends SwarmActiveUser.FriendRequestCB {

		@Override
		public void requestSuccess(boolean itWorked) {
		}
	}
}
