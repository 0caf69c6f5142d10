/*
 * Shows the language packs the user can buy, install, update or cancel, in a pull-to-refresh list.
 * onInitUI builds the list and its adapter over arrData, then starts a refresh. updateData runs a
 * background thread that waits out any update search, may reload pack details from the store, and
 * builds one row map per pack with summed sizes. It then swaps those rows into arrData on the UI
 * thread. The adapter's getView reads each pack's state from LanguagePackHelper by position to
 * pick the action button image, whether it is enabled, and which labels show.
 */
package com.talsafen.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.content.engine.FileSystemInfo;
import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.InAppBillingException;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.promtservicelib.PMTUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class PurchaseFragment extends BaseFragment {
	
    /**
     * Pull-to-refresh list. Its pull gesture forces a store reload through updateData(false,
     * true).
     */
    PullToRefreshListView listView;
    MySimpleAdapter adapter;
    /**
     * Backing list the adapter was built with. Refreshes clear and refill this same list instead
     * of replacing it, so the adapter keeps seeing it.
     */
    ArrayList<HashMap<String, Object>> arrData;
    /**
     * Index of the highlighted row whose details are shown. It is set from the position extra or a
     * row tap, and reset to 0 when a refresh returns fewer rows.
     */
    private int selectPos = 0;
    
    /**
     * Read once per instance. Below API 11 getView throws away recycled views and inflates each
     * row fresh.
     */
    private final boolean isAPI11Plus = PMTUtils.isAPI11plus();
    private boolean isTablet;
    
    /**
     * Set in onDestroyView so the refresh thread stops before building rows or posting to a
     * torn-down view. onInitUI clears it again.
     */
    private boolean isDestroy = false;
    /**
     * True from the start of a visible or forced refresh until its UI callback ends. While true,
     * row taps are ignored and action buttons are disabled.
     */
    private boolean isListViewUpdate;
    
    /**
     * Tells the first visible or forced refresh to open the details view for selectPos. It is then
     * cleared.
     */
    private boolean openDetailsFragment = false;
    
    public PurchaseFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.purchase_fragment, container, false);
    }

	@Override
	protected void onInitUI(Bundle savedInstanceState) {
		super.onInitUI(savedInstanceState);
		isDestroy = false;
		isTablet = PMTUtils.isTablet(getActivity());
		
    	// initListView returns false when the list view is missing or setup throws, and then no
    	// refresh starts. visible=true shows the refreshing header at once.
    	if (initListView()) {
        	updateData(true, false);
    	}
		
    	// A non-negative index passed to the fragment preselects that row and asks for its details
    	// to open once a refresh completes.
    	int packID = getPosExtra();
    	if (packID >= 0) {
    		selectPos = packID;
    		openDetailsFragment = true;
    	}
	}
	
	@Override
	public void updateData() {
		super.updateData();
		
		// Quiet refresh: not visible and not forced. The store is queried only if the helper is
		// idle, isListViewUpdate is left alone, and no details update or error toast follows.
		updateData(false, false);
	}
	
	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}
	
	public boolean initListView() {
		boolean res = false;
		
		try {
			listView = (PullToRefreshListView)findViewById(R.id.lv_purchase);
			if (listView != null) {
				arrData = new ArrayList<HashMap<String, Object>>();

				// The from and to arrays pair by index: title to labelDirName, state text to
				// btnAction, sizes to the two size labels, and flag (URL string or drawable id) to
				// imgFlag.
				adapter = new MySimpleAdapter(
					getActivity(), 
					arrData, 
					R.layout.lv_item_purchase,
					new String[] { 
						MySimpleAdapter.KEY_DIR_NAME,
						MySimpleAdapter.KEY_STATE_NAME,  
						MySimpleAdapter.KEY_SIZE_DOWNLOAD,  
						MySimpleAdapter.KEY_SIZE_DISC,  
						MySimpleAdapter.KEY_FLAG_IMG, 
					},
					new int[] { 
						R.id.labelDirName, 
						R.id.btnAction, 
						R.id.labelSizeInternet,  
						R.id.labelSizeDisc,  
						R.id.imgFlag,
					}
				);

				listView.setLabelPull(R.string.pull_to_refresh_pull_label);
				listView.setLabelRelease(R.string.pull_to_refresh_release_label);
				listView.setLabelRefreshing(R.string.pull_to_refresh_refreshing_label);
				
				listView.setAdapter(adapter);
				
				// A pull forces a store reload even when the helper is not idle, and reports load
				// errors in a toast.
				listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						updateData(false, true);
					}
				});
				res = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
    	
		return res;
	}
	
	private void visibleLayoutHelp(boolean isShow) {
		findViewById(R.id.layoutHelp).setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	public void updateData(final boolean visible, final boolean force) {
		
		// Only visible or forced refreshes block row interaction. A quiet refresh may overlap one
		// without setting the flag.
		if (visible || force) {
			isListViewUpdate = true;
		}

		if (visible) {
			listView.setRefreshed();
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// Polls every 200 ms until the helper's update search finishes, so rows are not
				// built mid-search. Interrupts are swallowed and the loop keeps waiting.
				while(LanguagePackHelper.isHelperStateSearchUpdate()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
				
				int errorID = 0;

				// Reloads only when no pack action is running, and only if forced or the helper is
				// idle. The first matching catch sets the message id. A timeout and a billing
				// failure share one message, and any other exception gets the unknown-error text.
				if (!LanguagePackHelper.isHelperStateRunAction() && (force || LanguagePackHelper.isHelperStateNone())) {
					
					try {
						
						LanguagePackHelper.loadDetailsLangPack(getActivity(), false, true, true); 
						
					} catch (UnknownHostException e) { 
						errorID = R.string.error_access_network;
						
					} catch(TimeoutException e){
						errorID = R.string.error_response_store;
						
					} catch(InAppBillingException e){
						errorID = R.string.error_response_store;
						
					} catch (Exception e) {
						errorID = R.string.error_unknown;
						e.printStackTrace();
					}
				}
				
				// Needs a live activity for titles, size units and getString. A destroyed or
				// detached fragment skips the rest, including clearing isListViewUpdate.
				if (!isDestroy && getActivity() != null) {
					final ArrayList<HashMap<String, Object>> newArrData = new ArrayList<HashMap<String, Object>>();
					
					boolean isPhrasebooks;
					boolean isDictionary;
					boolean isOcr1;
					boolean isOcr2;
					float fileSize; 
					float fileZipSize; 
					
					for (LanguagePackInfo lang : LanguagePackHelper.getLangPacksList()) {
						
						// Packs not yet installed (and not internal) count the components the user
						// selected. Installed or internal packs count only components whose own
						// state is Installed.
						if (!lang.isInternal() && lang.getState() != ILanguagePack.EContentState.Installed) {
							isPhrasebooks = lang.isSelectedPhrasebooks();
							isDictionary = lang.isSelectedDictionary(); 
							isOcr1 = lang.isSelectedOcr1();
							isOcr2 = lang.isSelectedOcr2();
									
						} else {
							isPhrasebooks = lang.getPhrasebookState() == ILanguagePack.EContentState.Installed;
							isDictionary = lang.getDictionaryState() == ILanguagePack.EContentState.Installed;
							isOcr1 = lang.getOcr1State() == ILanguagePack.EContentState.Installed;
							isOcr2 = lang.getOcr2State() == ILanguagePack.EContentState.Installed;
						}

						// Base sizes plus each counted component. Example: base 10.50 MB on disk
						// and 4.20 MB zipped, plus a phrasebook of 1.25 and 0.50, gives "11.75"
						// and "4.70" with the MB unit name. %.2f uses the default locale's decimal
						// separator.
						fileSize = lang.getFilesSize();
						fileZipSize = lang.getZipFilesSize();
						
						if (isPhrasebooks) {
							fileSize += lang.getPbFilesSize(); 
							fileZipSize += lang.getPbZipFilesSize(); 
						}
						if (isDictionary) {
							fileSize  += lang.getEdFilesSize();
							fileZipSize  += lang.getEdZipFilesSize();
						}
						if (isOcr1) {
							fileSize += lang.getOcr1FilesSize();
							fileZipSize += lang.getOcr1ZipFilesSize();
						}
						if (isOcr2) {
							fileSize += lang.getOcr2FilesSize();
							fileZipSize += lang.getOcr2ZipFilesSize();
						}

						
						HashMap<String, Object> hm = new HashMap<String, Object>();
						hm.put(MySimpleAdapter.KEY_DIR_NAME, lang.getTitle());
						hm.put(MySimpleAdapter.KEY_STATE_NAME, lang.getTitleState(getActivity()));
						hm.put(MySimpleAdapter.KEY_SIZE_DOWNLOAD, String.format("%.2f %s", fileZipSize, FileSystemInfo.getSizeName(getActivity(), FileSystemInfo.ESize.MB)));
						hm.put(MySimpleAdapter.KEY_SIZE_DISC, String.format("%.2f %s", fileSize, FileSystemInfo.getSizeName(getActivity(), FileSystemInfo.ESize.MB)));
						
						// Falls back to the bundled flag drawable when the pack has no flag image
						// URL.
						if (lang.getFlagImgURL() != null) {
							hm.put(MySimpleAdapter.KEY_FLAG_IMG, lang.getFlagImgURL());
						} else {
							hm.put(MySimpleAdapter.KEY_FLAG_IMG, R.drawable.flag);
						}
						newArrData.add(hm);
					}
					
					// Resolved here while the activity is known to be present. The UI callback
					// then only needs the text.
					final String errorTxt = errorID == 0 ? null : getString(errorID); 
					
					calcFreeSpace();
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								// An empty result leaves the previous rows in place. The help
								// layout shows when fewer than two rows come back.
								if (!newArrData.isEmpty()) {
									visibleLayoutHelp(newArrData.size() < 2 ? true : false);
									
									// Keeps selectPos inside the new list. For example, 5 rows
									// shrinking to 3 with selectPos 4 resets it to 0.
									if (newArrData.size() < arrData.size()) {
										selectPos = 0;
									}
									
									arrData.clear();
									arrData.addAll(newArrData);
									adapter.notifyDataSetChanged();
								}
								listView.onRefreshComplete();
								
								// Only visible or forced refreshes update the details view.
								// Clearing openDetailsFragment means only the first one asks to
								// open it.
								if (visible || force) {
									updateDetailsFragment(selectPos, openDetailsFragment);
									openDetailsFragment = false;
									
									// Errors are toasted only on a forced (pull) refresh. The
									// initial visible load stays silent.
									if (force && errorTxt != null) {
										Toast.makeText(getActivity(), errorTxt, Toast.LENGTH_LONG).show();
									}
								}
								updateMemoryInfo();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Runs even if the block above throws, so interaction is always
							// re-enabled once this callback runs.
							isListViewUpdate = false;
						}
					});
				}
					
			}
		}).start();
	}
	
    /**
     * Lets SimpleAdapter bind the row map's texts and flag. It then restyles the row from the live
     * pack state: action button image and enabled state, status label, size labels, selection
     * highlight and click handling.
     */
    private class MySimpleAdapter extends SimpleAdapter {
    	
    	public static final String KEY_DIR_NAME = "KEY_DIR_NAME";
    	public static final String KEY_STATE_NAME = "KEY_STATE_NAME";  
    	public static final String KEY_SIZE_DOWNLOAD = "KEY_SIZE_DOWNLOAD";  
    	public static final String KEY_SIZE_DISC = "KEY_SIZE_DISC";  
    	public final static String KEY_FLAG_IMG="KEY_FLAG_IMG"; 
    	
    	private final LayoutInflater mInflater;
    	     
        public MySimpleAdapter(Context context,
                List<? extends Map<String, Object>> data, int resource, String[] from,
                int[] to) {
        	
            super(context, data, resource, from, to);
            
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
     
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View view = convertView;
        	
			boolean enabled;
			int imgInternetID;
			boolean isShowInternetSize;
			boolean isShowDownloadingLbl = false;

        	if (!isAPI11Plus) {
        		view = null;
        	}
        	// Default: buttons work unless a visible or forced refresh is pending or a pack action
        	// is running. The state switch below can override this.
        	enabled = !isListViewUpdate && !LanguagePackHelper.isHelperStateRunAction();
        	imgInternetID = R.drawable.btn_install;
        	int selBack;
        	boolean isShowBtnAction;
             
            // State comes from LanguagePackHelper at this position, not from the row map in
            // arrData.
            LanguagePackInfo langPack = LanguagePackHelper.getLanguagePack(position);
            
            // Example: NotPurchased shows the purchase image and the download size. Downloading or
            // Updating shows the cancel image, and its enabled flag ignores running actions so the
            // transfer can be cancelled.
            switch(langPack.getState()) { 
            	case Installed:
            		imgInternetID = R.drawable.btn_delete;
            		isShowInternetSize = false;
            		break;
            	
            	case Internal:
            	case Uninstalling:
            		isShowInternetSize = false;
            		enabled = false;
            		break;
            		
            	case CancelingUpdate:
            	case CancelingInstall:
            	case Purchasing:
            		isShowInternetSize = true;
            		enabled = false;
            		break;
            		
            	case NotPurchased:
            		imgInternetID = R.drawable.btn_purchase;
            		isShowInternetSize = true;
            		break;
            		
            	case NotInstalled:
            		isShowInternetSize = true;
            		
            		// The all-directions entry in NotInstalled shows no download size and gets a
            		// disabled button.
            		if (langPack.isAllDirections()) {
            			isShowInternetSize = false;
            			enabled = false;
            		}
            		break;
            		
            	case Downloading:
            	case Updating:
            		isShowDownloadingLbl = true;
            		isShowInternetSize = true;
            		imgInternetID = R.drawable.btn_cancel;
            		enabled = !isListViewUpdate;
            		break;
            		
            	case HasUpdates:
            		isShowDownloadingLbl = false;
            		isShowInternetSize = false;
            		imgInternetID = R.drawable.btn_update;
            		break;
            		
            	default:
            		isShowInternetSize = true;
            		break;
            }
            
            // The downloading text also shows when only the phrasebook or dictionary component is
            // downloading or updating, whatever the pack state.
            if (!isShowDownloadingLbl) {
            	isShowDownloadingLbl = langPack.getPhrasebookState() == ILanguagePack.EContentState.Downloading ||
            						   langPack.getPhrasebookState() == ILanguagePack.EContentState.Updating ||
            						   langPack.getDictionaryState() == ILanguagePack.EContentState.Downloading ||
            						   langPack.getDictionaryState() == ILanguagePack.EContentState.Updating;
            }
            
        	view = super.getView(position, view, parent);
            
        	if (view == null)
        		return view;
        	
    		// Row position is stored in the tag so the shared click listener can recover which
    		// pack was tapped.
    		view.setTag(position);
        	
        	//highlight the selected item in tablet landscape mode
    		selBack = 0;
        	isShowBtnAction = true;
        	
        	// Tablet landscape highlights the selected row and shows the action button only for
        	// Internal or HasUpdates packs. Elsewhere selBack stays 0, which clears any highlight
        	// left on a recycled view.
        	if (PurchaseFragment.this.isTablet && !PMTUtils.isPortrait(getActivity())) {
        		if (PurchaseFragment.this.selectPos == position) {
                	selBack = getResources().getColor(R.color.item_purchase_selected);
            	}
        		isShowBtnAction = langPack.getState() == ILanguagePack.EContentState.Internal ||
        				langPack.getState() == ILanguagePack.EContentState.HasUpdates;
        	}
        	
        	view.setBackgroundColor(selBack);
        	
        	view.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// Taps are ignored during a visible or forced refresh, when the tag gives -1,
    				// and on the all-directions row. Otherwise the tapped pack becomes selected
    				// and its details open.
    				if (!isListViewUpdate) {
    					int packNum = objToInt(v.getTag());
    					
    					if (packNum != -1 && !LanguagePackHelper.getLanguagePack(packNum).isAllDirections()) {
        					selectPos = packNum;
        					
    						updateDetailsFragment(packNum, true);
    					}
    				}
    			}
    		});
			
			//update internet size label
    		View imgInternet = view.findViewById(R.id.labelSizeInternet);
    		if (imgInternet != null) {
	    		imgInternet.setVisibility(isShowInternetSize ? View.VISIBLE : View.INVISIBLE);
    		}

			//update label status
    		TextView labelStatus = (TextView)view.findViewById(R.id.labelStatusInfo);
    		if (labelStatus != null) {
    			labelStatus.setVisibility(View.VISIBLE);
    			
	    		// Priority order: downloading first, then new phrasebook and dictionary together,
	    		// then each one alone, then OCR, then the all-directions description. Otherwise
	    		// the label is hidden.
	    		if (isShowDownloadingLbl) {
	    			labelStatus.setText(R.string.pull_to_refresh_refreshing_label);
	    			
	    		} else if (langPack.hasNewPhrasebook() && langPack.hasNewDictionary()) {
	    			labelStatus.setText(R.string.new_phrasebook_and_dictionary_label);
	    			
	    		} else if (langPack.hasNewPhrasebook()) {
	    			labelStatus.setText(R.string.new_phrasebook_label);
	    			
	    		} else if (langPack.hasNewDictionary()) {
	    			labelStatus.setText(R.string.new_dictionary_label);
	    			
	    		} else if (langPack.hasNewOcr1()) {
	    			labelStatus.setText(R.string.no_new_ocr);
	    			
	    		} else if (langPack.hasNewOcr2()) {
	    			labelStatus.setText(R.string.no_new_ocr);
	    			
	    		} else if (langPack.isAllDirections()) {
	    			labelStatus.setVisibility(View.VISIBLE);
	    			labelStatus.setText(langPack.getDescription());

	    		} else {
	    			labelStatus.setVisibility(View.INVISIBLE);
	    		}
    		}
    		
    		if (langPack.isAllDirections()) {
    			labelStatus.setTextColor(getResources().getColor(R.color.lbl_status_description));
    			
    		} else {
    			labelStatus.setTextColor(getResources().getColor(R.color.lbl_status));
    		}
			
			//update Button Action
    		Button btnAction = (Button) view.findViewById(R.id.btnAction);
    		
			// The button's tag is set to the row position for clickAction to read. Image and
			// enabled state come from the state switch.
			if (btnAction != null) {
				btnAction.setBackgroundResource(imgInternetID);
				btnAction.setTag(position);
				btnAction.setEnabled(enabled);
				btnAction.setVisibility(isShowBtnAction ? View.VISIBLE : View.INVISIBLE);
			
				btnAction.setOnClickListener(clickAction);
			}

			//update More Button
    		View labelMoreImg = view.findViewById(R.id.imgMore);
    		// The all-directions row has no "more" indicator and no disk size.
    		if (labelMoreImg != null) {
    			labelMoreImg.setVisibility(langPack.isAllDirections() ? View.GONE : View.VISIBLE);
    		}

			//update size Disc label 
    		View labelSizeDisc = view.findViewById(R.id.labelSizeDisc);
    		if (labelSizeDisc != null) {
    			labelSizeDisc.setVisibility(langPack.isAllDirections() ? View.GONE : View.VISIBLE);
    		}
    		
			//hide internet size label for All Directions
    		View labelSizeInternet = view.findViewById(R.id.labelSizeInternet);
    		// This later setting is the one that takes effect. It uses GONE where the earlier one
    		// used INVISIBLE.
    		if (labelSizeInternet != null) {
    			if (langPack.isAllDirections()) {
    				labelSizeInternet.setVisibility(View.GONE);
    				
    			} else {
    				labelSizeInternet.setVisibility(isShowInternetSize ? View.VISIBLE : View.GONE);
    			}
    		}
    		
        	return view;
        }
         
    }
    
	/**
	 * One listener instance is shared by every row's action button.
	 */
	private ClickActionButton clickAction = new ClickActionButton();
}
