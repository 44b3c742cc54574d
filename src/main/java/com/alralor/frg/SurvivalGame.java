/*
 * Reuses the shop screen to list survival games: the buy button is relabelled to start a game, the
 * equip button opens Swarm leaderboards, and the cost label is hidden. When the game client
 * connects, it asks for the available items and the player's inventory, once each, as futures.
 * Pressing start waits for both on a worker thread and then, on the UI thread, starts MainGame
 * with both lists as intent extras. Category 0 shows one identical survival row for each level in
 * LevelManifest.
 */
package com.alralor.frg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.alralor.frg.level.LevelManifest;
import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.OwnedItem;
import com.swarmconnect.Swarm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This Activity lists the survival games. The buy button starts
 * the selected game and the equip button shows the leaderboards.
 */
public class SurvivalGame extends BaseShopActivity
{
	private static final String LOG_TAG = SurvivalGame.class.getSimpleName();
	private static final int CONFIRM_DIALOG = 101;
	private static final int STARTING_GAME_DIALOG = 102;

	/**
	 * Both futures stay null until the game client connects and are then set together in
	 * onGameClientConnected.
	 */
	private Future<List<Item>> currentItemRequest;
	private Future<List<OwnedItem>> currentInventoryRequest;
	private Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initialize();
		Button b = (Button)findViewById(R.id.buy_button);
		b.setText(R.string.StartSurvivalButton);
		b = (Button)findViewById(R.id.equip_button);
		b.setText(R.string.LeaderboardsTab);
		TextView tv = (TextView)findViewById(R.id.item_cost);
		tv.setVisibility(View.INVISIBLE);

		startGameClient();
	}

	@Override
	protected void onGameClientConnected()
	{
		super.onGameClientConnected();

		// The null checks mean a second connection callback does not send the same requests again.
		if (currentItemRequest == null)
			currentItemRequest = gc.getAvailableItems();

		if (currentInventoryRequest == null)
			currentInventoryRequest = gc.getInventory();
	}

	@Override
	protected void itemBought(final int itemIndex, int category, View button)
	{
		// Future.get blocks, so the wait runs on the executor rather than the UI thread.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// If start is pressed before the client connects there is nothing to wait for, so
				// nothing happens.
				if (currentItemRequest == null)
				{
					return;
				}

				try
				{
					// Each get waits up to 25 s, so the worst case is about 50 s; a timeout or
					// failure is only logged and no game starts. The results are copied into
					// ArrayLists so they can be put into the intent.
					final ArrayList<Item> items = new ArrayList<Item>(currentItemRequest.get(25, TimeUnit.SECONDS));
					final ArrayList<OwnedItem> inventory = new ArrayList<OwnedItem>(currentInventoryRequest.get(25, TimeUnit.SECONDS));

					// The handler was created with the activity on the UI thread, so the activity
					// is started there.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Intent mainGameIntent = new Intent(getApplicationContext(), MainGame.class);
							mainGameIntent.putExtra(OnlineGame.ITEMS_LIST, items);
							mainGameIntent.putExtra(OnlineGame.INVENTORY_LIST, inventory);
							startActivity(mainGameIntent);
							setContinueMusic(true);
						}
					});
				}
				catch (Exception ex)
				{
					Log.e(LOG_TAG, "Unexpected error retrieving items", ex);
				}
			}
		});
	}

	@Override
	protected void itemEquipped(int itemIndex, int category, View button)
	{
		Swarm.showLeaderboards();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected BaseAdapter getItemList(int category)
	{
		if (category == 0)
		{
			ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

			// Adds one row per entry in LEVEL_LIST, each with the same name and icon 0; three
			// levels give three identical rows.
			for (int i = 0; i < LevelManifest.LEVEL_LIST.size(); i++)
			{
				final HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("name", getString(R.string.survival_01Name));
				m.put("icon", 0);
				items.add(m);
			}

			return new ItemListAdapter(items);
		}
		else
		{
			// Any other category gets an empty list.
			ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			return new ItemListAdapter(items);
		}
	}

	@Override
	protected void itemSelected(int position, int category)
	{
		// Saves the selection before updating the detail views.
		saveCurrentSelection(position, category);

		// Only category 0 fills in the description and image and shows both buttons; other
		// categories leave the views as they are.
		if (category == 0)
		{
			TextView tv = (TextView)findViewById(R.id.item_stats);
			tv.setText(R.string.survival_01Desc);
  
			ImageView iv = (ImageView)findViewById(R.id.item_image);
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.mission_fighter_battle);

			Button b = (Button)findViewById(R.id.buy_button);
			b.setVisibility(View.VISIBLE);
			b = (Button)findViewById(R.id.equip_button);
			b.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected int getTitleString() { return R.string.SurvivalGamesTab; }

	@Override
	protected int[] getTabNames() { return new int[] { R.string.SurvivalGamesTab }; }

	@Override
	protected int getTabSize() { return getResources().getDimensionPixelSize(R.dimen.MissionTabToggle); }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case CONFIRM_DIALOG:
				dialog = createGeneralDialog(id,
				getString(R.string.BuyConfirmation, "Thing"), R.string.OkButton, null,
				0, null,
				R.string.CancelButton, null);
				break;
			case STARTING_GAME_DIALOG:
				// Cancelling the loading dialog finishes the activity; continue-music is set
				// first.
				dialog = createLoadingDialog(R.string.LoadingLabel, true, 0, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						setContinueMusic(true);
						finish();
					}
				});
				break;
		}

		return dialog;
	}

	class ItemListAdapter extends SimpleAdapter
	{
		ItemListAdapter(List<Map<String, Object>> data)
		{
			// Only the "name" key is bound, to R.id.Name in each item_row view; the "icon" values
			// are not shown.
			super(SurvivalGame.this, data, R.layout.item_row, new String[] { "name" }, new int[] { R.id.Name });
		}

		@Override
		public void setViewImage(ImageView v, int value) { }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Typeface tf = BaseGameApplication.azerTypeRegular;
			final View result = super.getView(position, convertView, parent);

			// The font is set only when a new row view is inflated; recycled views already have
			// it.
			if (convertView == null)
			{
				TextView tv1 = (TextView)result.findViewById(R.id.Name);
				tv1.setTypeface(tf);
			}

			return result;
		}
	}
}
