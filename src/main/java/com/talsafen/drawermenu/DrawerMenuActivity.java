/*
 * Builds a navigation drawer from the drawer_menu layout and keeps one current entry id
 * highlighted in it. Subclasses supply the entries by overriding getArrayList, call initDrawerMenu
 * after onCreate, and react through the onDrawerMenuItemClick, onDrawerMenuOpened,
 * onDrawerMenuClosed and onHideKeyboard hooks. A tap closes the drawer, then 100 ms later turns
 * the row into an entry id and, if it differs from mCurItem, fires the click hook; the default
 * hook makes it current and repaints the lists. On tablets the same adapter also feeds a second
 * list, so a selection change repaints both.
 */
package com.talsafen.drawermenu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerMenuActivity extends AppCompatActivity {
	private DrawerLayout mDrawerLayout;
	private Toolbar mToolbar;

	private ListView mDrawerList;
	private ListView mDrawerListTmp;
	private MySimpleAdapter mListAdapter;

	private ListView mDrawerListTablet;
	private ActionBarDrawerToggle mDrawerToggle;
	private View mDrawerTablet;
	private View mDrawer;
	private boolean isTablet;

	/**
	 * Holds an entry id (KEY_ID value), not a list position; the click listener and the adapter
	 * both compare against it.
	 */
	private int mCurItem = 0;

	/**
	 * Set only when there is no native action bar; onDrawerSlide moves it as the drawer opens.
	 */
	private View imgDrawerToggle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initDrawerMenu reads this flag, so a subclass must run super.onCreate before calling it.
		isTablet = PMTUtils.isTablet(this);
	}
	public Toolbar getMainToolbar() {
		return mToolbar;
	}
	
	/**
	 * Must run after onCreate because it reads isTablet; it replaces the content view, so call it
	 * before looking up any other views.
	 */
	public void initDrawerMenu(Bundle savedInstanceState) {
		setContentView(R.layout.drawer_menu);
		
		
		// Without a native action bar the layout's own header is shown and its toggle image is
		// kept for sliding.
		if (!PMTUtils.hasActionBar()) {
			setVisibleHeaderLayout(true);
			imgDrawerToggle =  (View)findViewById(R.id.abDrawer);
		}

		mToolbar =  (Toolbar)findViewById(R.id.toolbarMain);
		setSupportActionBar(mToolbar);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.tb_color_translator));
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				onDrawerMenuClosed(drawerView);

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				onDrawerMenuOpened(drawerView);
			}
			
			// If the icon's params are not RelativeLayout params, the exception is swallowed and
			// the icon stays where it is.
			private void setPosImgDrawer(int margin) {
				try {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgDrawerToggle.getLayoutParams();
				    layoutParams.leftMargin = margin;
				    imgDrawerToggle.setLayoutParams(layoutParams);
				} catch (Exception e) {
				}
			}
			
			
			@SuppressLint("NewApi")
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				
				// shift the drawer toggle icon left while the drawer slides open
				if (imgDrawerToggle != null) {
					// Margin is -(5 dip in px) × slideOffset; at a density where 5 dip is 10 px,
					// half open (0.5) gives (int)(10 × -0.5) = -5 px, fully open gives -10 px.
					setPosImgDrawer((int)(PMTUtils.DipToPix(5, DrawerMenuActivity.this)*(0-slideOffset)));
				}
			}

		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// The to array has 0 for the id and selected keys, so those values are stored in each row
		// but bound to no view.
		mListAdapter = new MySimpleAdapter(this, getArrayList(),
				R.layout.drawer_list_item, new String[] {
						MySimpleAdapter.KEY_IMG, MySimpleAdapter.KEY_TITLE,
						MySimpleAdapter.KEY_ID, MySimpleAdapter.KEY_SELECTED },
				new int[] { R.id.iconItem, R.id.titleItem, 0, 0 });

		mDrawer = (View) findViewById(R.id.viewDrawer);
		mDrawerList = (ListView) mDrawer.findViewById(R.id.listViewDrawerMenu);

		if (mDrawerList != null) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			// The header row occupies position 0 of the phone list; clicks still reach the adapter
			// through the row id, not the position.
			View header = inflater.inflate(R.layout.list_header, mDrawerList, false);
		    mDrawerList.addHeaderView(header);
			
			mDrawerList.setAdapter(mListAdapter);
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		}

		if (isTablet) {
			mDrawerTablet = (View) mDrawerLayout.findViewById(R.id.listViewDrawerTablet);
	
			mDrawerListTablet = (ListView) mDrawerTablet.findViewById(R.id.listViewDrawerMenu);
	
			if (mDrawerListTablet != null) {
				mDrawerListTablet.setAdapter(mListAdapter);
				mDrawerListTablet.setBackgroundResource(R.color.lv_item_land_background);				
				mDrawerListTablet.setOnItemClickListener(new DrawerItemClickListener());
	
				// The tablet list is held in landscape and released in portrait; setHoldDrawerMenu
				// does nothing here unless overridden.
				setHoldDrawerMenu(!PMTUtils.isPortrait(this));
			}
			
			
		}else {
			// Phones enable home-as-up so the toggle receives home taps.
			setVisibleActionBarToggle(true);
		}

		if (mDrawerToggle != null) {
			// Aligns the toggle indicator with the drawer's current open or closed state.
			mDrawerToggle.syncState();
		}
	}
	
	@Override
	public void setTitle(int title) {
		super.setTitle(title);
	}
	
	/**
	 * Passing true hides the drawer indicator so the up arrow is shown instead.
	 */
	public void ShowBackButton(Boolean bShow) {
		mDrawerToggle.setDrawerIndicatorEnabled(!bShow);
	}
	public void setActiveItemColor(int color) {
		mListAdapter.setActiveItemColor(color);
	}
	protected void OnResume() {
		super.onResume();
	}
	

	@SuppressLint("NewApi") protected void setSubtitle(int title) {
		getSupportActionBar().setSubtitle(title);
		TextView tvSubtitle = (TextView)findViewById(R.id.abSubtitle);
		tvSubtitle.setText(title);
	}
	
	protected ImageView getActionBarItem0() {
		return getActionBarItem(0);
	}
	/**
	 * Only index 0 is mapped; any other index returns null.
	 */
	protected ImageView getActionBarItem(int index) {
		ImageView res = null;
		switch (index) {
		case 0:
			res =  (ImageView)findViewById(R.id.abMenuItem0);
			break;
		}
		return res;
	}

	public void setVisibleHeaderLayout(boolean value) {
		try {
			View layoutHeader = findViewById(R.id.layoutHeader);
			layoutHeader.setVisibility(value ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns no entries by default; subclasses override it, typically filling the list with
	 * MySimpleAdapter.addArrayItem.
	 */
	protected ArrayList<HashMap<String, Object>> getArrayList() {
		return new ArrayList<HashMap<String, Object>>();
	}
	


	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int arg2,
				final long id) {

			// The drawer starts closing at once; the item action is posted to run 100 ms later.
			closeDrawerMenu();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The row id is the adapter's data index; the header row reports -1, which
					// getId treats as index 0.
					int item_id = mListAdapter.getId((int) id);
					// Tapping the entry that is already current does nothing.
					if (item_id != getCurrentItem()) {
						onHideKeyboard();
						onDrawerMenuItemClick(item_id, null);
					}
				}
			}, 100);

		}
	}



	protected void setHoldDrawerMenu(boolean value) {
		// for TABLET
	}

	private void drawSelectedItem() {
		if (mListAdapter != null) {
			mListAdapter.setSelect(getCurrentItem());
		}
		if (mDrawerList != null) {
			mDrawerList.invalidateViews();
		}

		if (isTablet) {
			if (mDrawerListTablet != null) {
				mDrawerListTablet.invalidateViews();
			}	
		}
	}

	
    @SuppressLint("NewApi")
	private void setVisibleActionBarToggle(boolean value) {
		if (PMTUtils.hasActionBar()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(value);
			if (PMTUtils.isAPI14plus()) {
				getSupportActionBar().setHomeButtonEnabled(value);
			}	
		}
	}
	
	public void ResoreActionBar() {
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		invalidateOptionsMenu();
	}
	

	
	public void onOpenOrCloseDrawerMenu(View v) {
		// Acts as a toggle: closes the drawer if it is visible, otherwise opens it.
		if (!closeDrawerMenu()) mDrawerLayout.openDrawer(mDrawer);
	}

	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Returns true only when the start drawer was visible and a close was requested.
	 */
	public boolean closeDrawerMenu() {
		boolean res = false;
		if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
			mDrawerLayout.closeDrawer(mDrawer);
			res = true;
		}		
		return res;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mDrawerToggle!=null) mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home taps handled by the toggle open or close the drawer and stop here.
		if (mDrawerToggle!=null) {
			if (mDrawerToggle.onOptionsItemSelected(item)) return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean isTablet() {
		return isTablet;
	}
	
	public int getCurrentItem() {
		return mCurItem;
	}
	
	/**
	 * Sets the id without repainting, unlike setCurrentItem, so it suits use before the lists are
	 * drawn.
	 */
	public void setDefaultItem(int item) {
		mCurItem = item;
	}
	
	private void setCurrentItem(int item) {
		mCurItem = item;
		drawSelectedItem();
	}
	
	
	public int getContentFrameId() {
		return R.id.content_frame;
	}
	
	/**
	 * Only entries flagged selectable become current; an id absent from the data is also accepted,
	 * since hasSelected defaults to true.
	 */
	public void onDrawerMenuItemClick(int item, Intent args) {
		if (mListAdapter.hasSelected(item)) {
			setCurrentItem(item);
		}
	}
	
	/**
	 * Opening the drawer calls the keyboard hook so subclasses can dismiss input.
	 */
	public void onDrawerMenuOpened(View drawerView) {
		onHideKeyboard();
	}
	
	public void onDrawerMenuClosed(View drawerView) {}
	
	public void onHideKeyboard() {}
	
	

}
