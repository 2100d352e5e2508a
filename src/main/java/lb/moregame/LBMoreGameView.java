/*
 * Hosts the more-game screen: a list whose first two rows are a banner header and a native ad
 * slot, followed by rows of apps. After inflation it starts and binds the APK download service. It
 * builds the banner, ad slot and list only once the connection arrives, because they need the
 * service binder. The ad slot follows the data center through a registered callback. release is
 * expected when the view is discarded, to unbind, stop an idle service and drop the ad callback.
 */
package lb.moregame;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import lb.moregame.LBMoreGameApkDownloadService.DownloadBinder;
import lb.moregame.LBMoreGameData.AppInfo;
import lb.moregame.LBMoreGameDataCenter.OnNativeAdViewChangedCallback;
import wj.utils.R;
import wj.utils.WJLog;
import wj.utils.WJUtils;

/**
 * content view for lb more game
 */
public class LBMoreGameView extends FrameLayout {
	private RelativeLayout topBannerLayout;		// top control including banner and close button
	private FrameLayout nativeAdLayout;			// layout for native ad
	/**
	 * Fetched once at inflation. The adapter reads its app list again on every call.
	 */
	private LBMoreGameData moregameData;
	private ListView mainListView;
	/**
	 * True only between onServiceConnected and onServiceDisconnected, which lets release skip the
	 * binder before it arrives.
	 */
	private boolean apkDownloadServiceConnected;
	
    public LBMoreGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
	protected void onFinishInflate() {
    	super.onFinishInflate();
    	
    	// Inflated without a parent because the adapter inserts it as the first list row.
    	topBannerLayout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.lbmoregame_view_top_banner_layout, null);
		
		// Holder that stays the list's second row while the ad view inside it is swapped.
		nativeAdLayout = new FrameLayout(getContext());
		nativeAdLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// init close button
		ImageButton closeButton = (ImageButton)topBannerLayout.findViewById(R.id.lbmoregame_dialog_close_button);
		// Hidden until a host calls showCloseButton with a listener.
		closeButton.setVisibility(View.INVISIBLE);
		
    	moregameData = LBMoreGameDataCenter.getInstance().getCurrentMoreGameData();
    	
		// bind download service
		WJLog.LOGD("lbmoregame wait service connect.");
		Intent intent = new Intent(getContext(), LBMoreGameApkDownloadService.class);
		// The service is started as well as bound, so it keeps running after unbind; release stops
		// it only when nothing is downloading.
		getContext().startService(intent);
		getContext().bindService(intent, apkDownloadServiceConnect, Context.BIND_AUTO_CREATE);
    }
   

	public void release(){
		// Unbound even before the connection arrives, so a late one never reaches this released view.
		getContext().unbindService(apkDownloadServiceConnect);
		// Before the connection arrives there is no binder to ask.
		if(apkDownloadServiceConnected){
			// stop service if no active download progress
			if(!apkServiceBinder.haveDownloadingTask()){
				getContext().stopService(new Intent(getContext(), LBMoreGameApkDownloadService.class));
			}
		}
		
		// Detaching the ad view and clearing the callback stops later ad changes from reaching
		// this view.
		nativeAdLayout.removeAllViews();
		LBMoreGameDataCenter.getInstance().setOnNativeAdViewChangedCallback(null);
    }
    
	public void showCloseButton( View.OnClickListener clickListener ){
		// show close button
		ImageButton closeButton = (ImageButton)topBannerLayout.findViewById(R.id.lbmoregame_dialog_close_button);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(clickListener);
	}
	
	
	/**
	 * Null until the service connects. It is then passed to the banner and every app row.
	 */
	protected LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder;
	private ServiceConnection apkDownloadServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			WJLog.LOGD("lbmoregame service connected.");
			apkDownloadServiceConnected	= true;
			apkServiceBinder = (DownloadBinder)service;
			// The binder gets a context before initUI hands it to the banner and rows.
			apkServiceBinder.init(getContext());
			initUI();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			WJLog.LOGD("lbmoregame service disconnect.");
			apkDownloadServiceConnected	= false;
		}
	};
	
	
	private void initUI(){
		WJLog.LOGD("lbmoregame view init ui.");
		initBanner();
		initNativeAd();
		initMainListView();
	}
	

	private void initBanner(){
    	LBMoreGameBannerView banner = (LBMoreGameBannerView)topBannerLayout.findViewById(R.id.lbmoregame_view_banner_scrollview);
    	banner.initBanner(moregameData.getBannerInfoList(), apkServiceBinder);
    }
	private void initNativeAd(){
		View nativeAdView = LBMoreGameDataCenter.getInstance().getNativeAdView();
		if(nativeAdView!=null){
			// The holder is cleared first so it only ever contains the current ad view.
			nativeAdLayout.removeAllViews();
			nativeAdLayout.addView(nativeAdView);
		}
		// Registered after the current view is placed, so later replacements, including a null
		// that empties the slot, arrive through onNativeAdViewChanged.
		LBMoreGameDataCenter.getInstance().setOnNativeAdViewChangedCallback(onNativeAdViewChanged);
	}
	private OnNativeAdViewChangedCallback onNativeAdViewChanged = new OnNativeAdViewChangedCallback() {
		@Override
		public void onNativeAdViewChanged(View nativeAdView) {
			nativeAdLayout.removeAllViews();
			if(nativeAdView!=null){
				nativeAdLayout.addView(nativeAdView);
			}
		}
	};
	
	
    private void initMainListView(){
		// create list view
    	mainListView = (ListView)findViewById(R.id.lbmoregame_dialog_listview);
    	mainListView.setSelector(R.drawable.moregame_listitem_blank);
    	// The adapter is created only here, after the connection, so rows always receive a
    	// non-null binder.
    	mainListView.setAdapter(new MainListViewAdapter(getContext()));
    }
    /**
     * Two fixed rows (banner, native ad) followed by app rows;
     * in landscape each app row holds two apps.
     */
    public class MainListViewAdapter extends BaseAdapter {
    	/**
    	 * Positions 0 and 1 are the banner and native ad rows.
    	 */
    	private static final int FIXED_ROW = 2;
    	private LayoutInflater mInflater;
    	
		MainListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		@Override
		public int getCount() {
			int count = moregameData.getAppInfoList().size();
			if(WJUtils.isLandscape()){
				// Landscape pairs apps per row, rounding up. For example, 5 apps give 3 app rows
				// and a count of 5.
				count = (int)Math.ceil(count / 2.0);
			}
			return count +  FIXED_ROW;
		}
		@Override
		public Object getItem(int position) {
			if(position < FIXED_ROW){
				return null;
			}
			if(WJUtils.isLandscape()){
				// Returns the first app of the landscape pair; position 3 maps to index 2.
				return moregameData.getAppInfoList().get(( position - FIXED_ROW )*2 );
			}else{
				return moregameData.getAppInfoList().get( position - FIXED_ROW );
			}
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView = mInflater.inflate(R.layout.lbmoregame_view_apps_list_row_layout, null);
			}
			LBMoreGameListRowView rowView = (LBMoreGameListRowView)convertView;
			if(position==0) {
				rowView.refreshWithView(topBannerLayout);
			}else if(position==1){
				rowView.refreshWithView(nativeAdLayout);
			}else {
				AppInfo appInfo1 = (AppInfo)getItem(position);
				AppInfo appInfo2 = null;
				if( WJUtils.isLandscape() ) {
					// Index of the second app of the landscape pair. With 5 apps, position 4 gives
					// index 5, which is out of range, so that row shows one column.
					int appIndex2 = ( position - FIXED_ROW ) * 2 + 1 ;
					if(appIndex2 < moregameData.getAppInfoList().size() ){
						appInfo2 = moregameData.getAppInfoList().get(appIndex2);
					}
				}
				rowView.refresh(appInfo1, appInfo2, apkServiceBinder);
			}
			return convertView;
		}
	}
	
}
