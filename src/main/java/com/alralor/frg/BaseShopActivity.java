/*
 * Base for shop screens: it builds a shared layout with up to three category tabs, an item list
 * and a description panel, and leaves catalogue content and the buy, equip and select actions to
 * subclasses through abstract hooks. initialize() wires the views and opens category 0 at item 0.
 * Checking a tab runs CategorySelector, then setCategory, which records categoryIndex and, after
 * the first call, slides the list and description out. Their animation-end listeners then reload
 * the list through doCategorySelected and redraw the item through doItemSelected, so each category
 * change reaches itemSelected from both listeners. ImageDownloadTask fetches a bitmap on the
 * shared executor and posts it to the handler.
 */
package com.alralor.frg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.api.ApiClient;
import com.alralor.frg.network.api.Player;
import com.alralor.frg.network.api.SemiPlayer;
import com.alralor.erncon.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseShopActivity extends BaseGameActivity {

    /**
     * Kept so that an in-flight slide can be cancelled before a new one replaces it in
     * slideOutSelector.
     */
    private Animation itemSelectorAnimation;
    private Animation itemDescriptionAnimation;

    /**
     * Starts at -1 so that the first tab checked in initialize() differs from it and reaches
     * setCategory.
     */
    protected int categoryIndex = -1;
    protected int currentItemIndex = -1;
    protected ImageDownloadTask currentImageDownload;
    /**
     * Lets the first setCategory, triggered by initialize(), skip the slide-out animations that
     * later tab changes play.
     */
    private boolean firstTime = true;
    /**
     * Maps a category index to the item position last saved for it by saveCurrentSelection.
     * doCategorySelected reads it to restore that position.
     */
    protected final HashMap<Integer, Integer> currentSelections = new HashMap<Integer, Integer> ();
    /**
     * Created with the activity, so it binds to the looper of the thread that constructs it, which
     * is the main thread for activities. ImageDownloadTask posts view updates through it.
     */
    protected Handler handler = new Handler();

    static final String MET_PLAYERS_FILENAME = "met_players";

    private int[] backgrounds = {
    		R.drawable.background_01,
    		R.drawable.background_02,
    		R.drawable.background_03,
    		R.drawable.title_screen,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Player currentPlayer = GameClient.getCurrentPlayer();
    	if (currentPlayer != null) {
    		setCustomVar(3, "Level", String.valueOf(currentPlayer.getLevel()), 3);
        	setCustomVar(4, "Cash", String.valueOf(currentPlayer.getCash()), 3);
        }
        super.onCreate(savedInstanceState);
        useMusic = true;
        setContentView(R.layout.shop);
        View background = findViewById(R.id.Background);

        // nextInt(4) yields 0 to 3, so each of the four drawables is picked with equal chance.
        background.setBackgroundResource(backgrounds[MathUtil.rand.nextInt(backgrounds.length)]);

        // The background stays hidden until initialize() makes it visible with its appear
        // animation.
        background.setVisibility(View.INVISIBLE);
        System.gc();
    }

    protected void hideUI() {
    	findViewById(R.id.Background).setVisibility(View.INVISIBLE);
    }

    protected void initialize() {
        updateMoney();

        LinearLayout statsPanel = (LinearLayout) findViewById(R.id.StatsLabel);
        statsPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_stats_panel));

        View background = findViewById(R.id.Background);
        background.setVisibility(View.VISIBLE);
        background.startAnimation(AnimationUtils.loadAnimation(this, R.anim.background_appear));

        ImageView scanLine = (ImageView) findViewById(R.id.scanline);

        // setAlpha(int) takes 0 to 255, so 50 draws the scanline at about a fifth of full opacity.
        // Where isSDKAbove(10) is false, the scanline is removed from the layout.
        if (isSDKAbove(10)) {
	        scanLine.setAlpha(50);
	        scanLine.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scroll_scanline));
        } else {
        	scanLine.setVisibility(View.GONE);
        }

        Typeface tf = BaseGameApplication.azerTypeRegular;
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_back_button));
        backButton.setTypeface(tf);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setContinueMusic(true);
                finish();
            }
        });

        Button buyButton = (Button) findViewById(R.id.buy_button);
        buyButton.setTypeface(tf);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the indexes as they are at click time, which may be -1 between
                // doCategorySelected clearing currentItemIndex and restoring it.
                itemBought(currentItemIndex, categoryIndex, v);
            }
        });

        Button equipButton = (Button) findViewById(R.id.equip_button);
        equipButton.setTypeface(tf);
        equipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				itemEquipped(currentItemIndex, categoryIndex, v);
			}
        });

        setTextViewFont(R.id.MoneyLabel);
        setTextViewFont(R.id.GoldLabel);
        setTextViewFont(R.id.item_cost);
        setTextViewFont(R.id.item_stats);
        setTextViewFont(R.id.item_amount);
        setTextViewFont(R.id.LevelLabel);
        setTextViewFont(R.id.XPLabel);

        setTextViewFont(R.id.no_photo_label);
        setTextViewFont(R.id.sarah_text);

        itemSelectorAnimation = AnimationUtils.loadAnimation(this, R.anim.item_list_slide_in);
        findViewById(R.id.item_selector).startAnimation(itemSelectorAnimation);

        itemDescriptionAnimation = AnimationUtils.loadAnimation(this, R.anim.item_description_slide_in);
        findViewById(R.id.item_description).startAnimation(itemDescriptionAnimation);

	    final int[] tabNames = getTabNames();

        ToggleButton categoryButton1 = (ToggleButton)findViewById(R.id.Category1);
        // Tabs beyond the length of getTabNames() are hidden. Each shown tab gets a
        // CategorySelector for its own index.
        if (tabNames.length >= 1) {
        	categoryButton1.setTypeface(tf);
	        categoryButton1.setTextOn(getString(tabNames[0]));
	        categoryButton1.setTextOff(getString(tabNames[0]));
	        categoryButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTabSize());
	        categoryButton1.setOnCheckedChangeListener(new CategorySelector(0));

	        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tab_panel_slide_in);
	        categoryButton1.startAnimation(anim);
        } else {
        	categoryButton1.setVisibility(View.GONE);
        }

        ToggleButton categoryButton2 = (ToggleButton)findViewById(R.id.Category2);
        if (tabNames.length >= 2) {
        	categoryButton2.setTypeface(tf);
	        categoryButton2.setTextOn(getString(tabNames[1]));
	        categoryButton2.setTextOff(getString(tabNames[1]));
	        categoryButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTabSize());
	        categoryButton2.setOnCheckedChangeListener(new CategorySelector(1));

	        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tab_panel_slide_in);
	        // Staggers the tab slide-ins: the tabs start at 0, 150 and 300 ms.
	        anim.setStartOffset(150);
	        categoryButton2.startAnimation(anim);
        } else {
        	categoryButton2.setVisibility(View.GONE);
        }

        ToggleButton categoryButton3 = (ToggleButton)findViewById(R.id.Category3);
        if (tabNames.length >= 3) {
        	categoryButton3.setTypeface(tf);
	        categoryButton3.setTextOn(getString(tabNames[2]));
	        categoryButton3.setTextOff(getString(tabNames[2]));
	        categoryButton3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTabSize());
	        categoryButton3.setOnCheckedChangeListener(new CategorySelector(2));

	        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tab_panel_slide_in);
	        anim.setStartOffset(300);
	        categoryButton3.startAnimation(anim);
        } else {
        	categoryButton3.setVisibility(View.GONE);
        }

        TextView currentCategory = (TextView) findViewById(R.id.CurrentCategory);
        currentCategory.setTypeface(tf);
        currentCategory.setText(getTitleString());

        ListView itemSelector = (ListView) findViewById(R.id.item_selector);
        // The list for category 0 is loaded before categoryIndex is set, since that only happens
        // when tab 1 is checked below.
        final BaseAdapter itemList = getItemList(0);
        itemSelector.setAdapter(itemList);
        itemSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
              // Tapping the row that is already current does nothing, so itemSelected runs only on
              // a real change.
              if (currentItemIndex != position) {
                 currentItemIndex = position;
                 doItemSelected();
              }
           }
        });

        // When this change fires the listener, CategorySelector(0) sees categoryIndex -1, so
        // setCategory(0) sets categoryIndex to 0 and only clears firstTime. No slide-out plays,
        // which is why item 0 is selected directly on the next lines.
        categoryButton1.setChecked(true);
        itemSelected(0, 0);
        currentItemIndex = 0;
        // By this point categoryIndex is 0, so getNoItemsString receives the right category.
        checkForNoItems(itemList);
    }

    public File getMetPlayersFile() {
    	return new File(getFilesDir(), MET_PLAYERS_FILENAME);
    }

    /**
     * A missing file yields an empty immutable list. Otherwise the JSON array is mapped to
     * SemiPlayer objects, and parse or I/O failures propagate to the caller.
     */
    public List<SemiPlayer> getMetPlayersFromFile()
            throws JsonParseException, JsonMappingException, IOException {
        List<SemiPlayer> playerList;
        File metPlayersFile = getMetPlayersFile();
        if (metPlayersFile.exists()) {
            ObjectMapper jsonMapper = new ObjectMapper();
			// Properties in the file without a matching SemiPlayer field are ignored instead of
			// failing the read.
			jsonMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            playerList = jsonMapper.readValue(metPlayersFile, new TypeReference<List<SemiPlayer>>() {});
        } else {
        	playerList = Collections.emptyList();
        }
        return playerList;
    }

    /**
     * Shows a toast-like panel inside the layout. Its animation listener hides the panel when the
     * animation ends, unless the activity is already finishing.
     */
    protected void showFakeToast(String text) {
    	View toastBase = findViewById(R.id.ConfirmationToast);
        TextView textView = (TextView)toastBase.findViewById(R.id.text);
        textView.setTypeface(BaseGameApplication.azerTypeRegular);
        textView.setText(text);
        toastBase.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toast_animate);
        anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				if (!isFinishing()) {
					findViewById(R.id.ConfirmationToast).setVisibility(View.GONE);
				}
			}
		});
        toastBase.startAnimation(anim);
    }

    /**
     * Default of null leaves whatever text sarah_text already holds. Subclasses return a message
     * to show when a category has no items.
     */
    protected String getNoItemsString(int categoryIndex) {
    	return null;
    }

    /**
     * Overwrites any earlier position for the same category. Only this call fills
     * currentSelections.
     */
    protected void saveCurrentSelection(int position, int categoryIndex) {
    	currentSelections.put(categoryIndex, position);
    }

    protected int getTabSize() {
    	return getResources().getDimensionPixelSize(R.dimen.ShopTabToggle);
    }

    /**
     * Replaces the CategorySelector that initialize() attached to that tab.
     */
    protected void setTabButtonListener(int resId, CompoundButton.OnCheckedChangeListener listener) {
    	ToggleButton buttonView = (ToggleButton)findViewById(resId);
    	buttonView.setOnCheckedChangeListener(listener);
    }

    protected void setCategory(int index) {
    	ToggleButton categoryButton1 = (ToggleButton)findViewById(R.id.Category1);
        ToggleButton categoryButton2 = (ToggleButton)findViewById(R.id.Category2);
        ToggleButton categoryButton3 = (ToggleButton)findViewById(R.id.Category3);

        // categoryIndex is updated before the other tabs are unchecked. Their CategorySelector
        // then sees a category different from its own and does not check itself again. Indexes
        // outside 0 to 2 change nothing here but still trigger the slide-out below.
        switch(index) {
            case 0:
                this.categoryIndex = 0;
                categoryButton2.setChecked(false);
                categoryButton3.setChecked(false);
                break;

            case 1:
                this.categoryIndex = 1;
                categoryButton1.setChecked(false);
                categoryButton3.setChecked(false);
                break;

            case 2:
                this.categoryIndex = 2;
                categoryButton1.setChecked(false);
                categoryButton2.setChecked(false);
                break;

            default:
                break;
        }

        // The slide-outs do not change the content themselves. Their listeners load the new
        // category and item when each animation ends.
        if (this.firstTime) {
            this.firstTime = false;
        } else {
        	slideOutSelector();
        	slideOutDescription();
        }
    }

    private void slideOutSelector() {
        // Cancelling first keeps a tab switched mid-slide from leaving the old animation running
        // alongside the new one.
        if (itemSelectorAnimation != null) itemSelectorAnimation.cancel();
        itemSelectorAnimation = AnimationUtils.loadAnimation(this, R.anim.item_list_slide_out);
        itemSelectorAnimation.setAnimationListener(new ItemSelectorSlideOut());
        findViewById(R.id.item_selector).startAnimation(itemSelectorAnimation);
    }

    private void slideOutDescription() {
        if (itemDescriptionAnimation != null) itemDescriptionAnimation.cancel();
        itemDescriptionAnimation = AnimationUtils.loadAnimation(this, R.anim.item_description_slide_out);
        itemDescriptionAnimation.setAnimationListener(new ItemDescriptionSlideOut());
        findViewById(R.id.item_description).startAnimation(itemDescriptionAnimation);
    }

    /**
     * Refreshes the cash, gold, level and XP labels from GameClient.getCurrentPlayer(). The level
     * and XP format strings go through Html.fromHtml, so they may carry markup.
     */
    protected void updateMoney() {
        Player currentPlayer = GameClient.getCurrentPlayer();

        TextView moneyLabel = (TextView)findViewById(R.id.MoneyLabel);
        moneyLabel.setText(getString(R.string.MoneyFormat, currentPlayer.getCash()));

        TextView goldLabel = (TextView)findViewById(R.id.GoldLabel);
        goldLabel.setText(getString(R.string.MoneyFormat, currentPlayer.getErnCash()));

        TextView levelLabel = (TextView) findViewById(R.id.LevelLabel);
        levelLabel.setText(Html.fromHtml(getString(R.string.LevelFormat, currentPlayer.getLevel())));

        TextView xpLabel = (TextView) findViewById(R.id.XPLabel);
        xpLabel.setText(Html.fromHtml(getString(R.string.XPFormat, currentPlayer.getXp())));
    }

    /**
     * Runs when the list slide-out ends. It swaps in the adapter for categoryIndex, restores the
     * saved position or falls back to 0, then slides the list back in. For example, with {1: 4}
     * saved, switching to tab 2 selects item 4.
     */
    private void doCategorySelected() {
        // Cleared first, so the index never refers to the old adapter while the new one is
        // installed.
        currentItemIndex = -1;
        ListView itemSelector = (ListView)findViewById(R.id.item_selector);
        final BaseAdapter itemList = getItemList(categoryIndex);
        itemSelector.setAdapter(itemList);
        if ( currentSelections.containsKey(categoryIndex) ) {
            currentItemIndex = currentSelections.get(categoryIndex);
            itemSelected( currentSelections.get(categoryIndex), categoryIndex );
        } else {
            currentItemIndex = 0;
            itemSelected(0, categoryIndex);
        }

        itemSelectorAnimation = AnimationUtils.loadAnimation(this, R.anim.item_list_slide_in);
        itemSelector.startAnimation(itemSelectorAnimation);
        checkForNoItems(itemList);
    }

    /**
     * The no-items panel is shown only when the adapter reports zero rows. It takes its text from
     * getNoItemsString for the current category.
     */
    private void checkForNoItems(BaseAdapter itemList) {
		View noItemsPanel = findViewById(R.id.no_items_panel);
		if (itemList.getCount() == 0) {
			noItemsPanel.setVisibility(View.VISIBLE);

			String text = getNoItemsString(categoryIndex);
			if (text != null) {
				TextView sarahText = (TextView) findViewById(R.id.sarah_text);
				sarahText.setText(text);
			}
			noItemsPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.sarah_message_appear));
		} else {
			noItemsPanel.setVisibility(View.GONE);
		}
    }

    /**
     * Shared by list clicks and the description slide-out, so both use the current item and
     * category fields.
     */
    private void doItemSelected() {
    	itemSelected(currentItemIndex, categoryIndex);
    }

    protected abstract BaseAdapter getItemList(int categoryIndex);
    protected abstract int getTitleString();
    protected abstract int[] getTabNames();
    protected abstract void itemBought(int index, int categoryIndex, View v);
    protected abstract void itemEquipped(int index, int categoryIndex, View v);
    protected abstract void itemSelected(int index, int categoryIndex);

    /**
     * Keeps exactly one tab checked. Checking a new tab switches category. Unchecking the current
     * tab, as tapping a checked ToggleButton does, checks it again. That re-check fires this
     * listener with isChecked true, and the equal index then stops it from going further.
     */
    protected class CategorySelector implements CompoundButton.OnCheckedChangeListener {

        private final int category;

        protected CategorySelector(int category) {
            this.category = category;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (categoryIndex != category) {
                    setCategory(category);
                }
            } else {
                if (categoryIndex == category) {
                    buttonView.setChecked(true);
                }
            }
        }
    }

    /**
     * The constructor starts the download at once on BaseGameActivity.executor. run() later blocks
     * for the result, so it belongs on a thread that may wait up to 15 seconds.
     */
    protected static class ImageDownloadTask implements Runnable {
    	final String LOG_TAG = getClass().getSimpleName();

		protected final Future<Bitmap> bitmapDownload;
		protected final String urlStr;
		protected final ImageView targetImageView;
		protected final Handler handler;
		protected final Activity activity;
		protected final ImageView loadingImageView;
		private volatile boolean cancelled;

		protected ImageDownloadTask(String urlStr, ImageView loadingImageView,
									ImageView targetImageView,
									Activity activity, Handler handler) {
			this.activity = activity;
			this.handler = handler;
			this.targetImageView = targetImageView;
			this.loadingImageView = loadingImageView;
			this.urlStr = urlStr;
			// We will call cancel(false).
			this.bitmapDownload = BaseGameActivity.executor.submit(new Callable<Bitmap>() {
				public Bitmap call() throws Exception {
					HttpURLConnection conn = null;
				    InputStream in = null;
					try {
				    	URL url = new URL(urlStr);
				    	conn = (HttpURLConnection)url.openConnection();
				    	// The stream is wrapped in a 4096-byte buffer and decoded by
				    	// BitmapFactory. The decoder returns null for undecodable data, and run()
				    	// posts that null to the view as is.
				    	conn.setUseCaches(true);
			            in = new BufferedInputStream(conn.getInputStream(), 4096);
			            return BitmapFactory.decodeStream(in);
					} catch (Exception e) {
						// On failure after the connection exists, ApiClient.handleHttpError
						// supplies the response code for the log. The exception is then rethrown
						// and reaches run() as an ExecutionException.
						if (conn != null) {
							ApiClient.ErrorResponse error = ApiClient.handleHttpError(conn);
							Log.w(LOG_TAG, String.format("Unexpected response code %d " +
									"while fetching image %s",
									error.responseCode, urlStr));
						}
						throw e;
					} finally {
						if (in != null) {
							in.close();
						}
					}
				}
			});
		}

		public void cancel() {
			// cancel(false) does not interrupt a running fetch; it only makes get() throw
			// CancellationException. The flag also stops an update already posted.
			cancelled = true;
			// Skips futures that have already finished or been cancelled. The flag above is set in
			// every case.
			if (bitmapDownload != null && !bitmapDownload.isDone() &&
					!bitmapDownload.isCancelled()) {
				bitmapDownload.cancel(false);
			}
		}

		public void run() {
			try {
				// Waits at most 15 seconds. A timeout, failure, cancellation or interrupt is
				// logged or ignored in the catches below, and nothing is posted.
				final Bitmap bitmap = bitmapDownload.get(15, TimeUnit.SECONDS);
				handler.post(new Runnable() {
					public void run() {
						// The image is applied only if the task was not cancelled and the activity
						// is still live. The loading view below is hidden in either case.
						if (!cancelled && !activity.isFinishing()) {
							if (targetImageView != null) {
								targetImageView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.image_appear));
								targetImageView.setImageBitmap(bitmap);
								targetImageView.setVisibility(View.VISIBLE);
							}
						}
						if (loadingImageView != null) {
							loadingImageView.setAnimation(null);
							loadingImageView.setVisibility(View.GONE);
						}
					}
				});
			} catch (CancellationException e) {
				Log.i(LOG_TAG, "Cancelled download of image " + urlStr);
			} catch (InterruptedException e) {
				// ignored
			} catch (ExecutionException e) {
				Log.w(LOG_TAG, "Unexpected error downloading image " + urlStr, e);
			} catch (TimeoutException e) {
				Log.w(LOG_TAG, "Image download timed out", e);
			}
		}

	}

    /**
     * Its end callback runs doCategorySelected, so the new category's list loads only after the
     * old one has slid away.
     */
    protected class ItemSelectorSlideOut implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
            doCategorySelected();
        }

        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }
    }

    /**
     * Once the description has slid out, it redraws the current item and slides the panel back in,
     * so the new details appear with the slide-in.
     */
    protected class ItemDescriptionSlideOut implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
            doItemSelected();
            itemDescriptionAnimation = AnimationUtils.loadAnimation(BaseShopActivity.this, R.anim.item_description_slide_in);
            findViewById(R.id.item_description).startAnimation(itemDescriptionAnimation);
        }

        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }
    }

}
