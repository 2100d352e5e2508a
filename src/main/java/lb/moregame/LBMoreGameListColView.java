/*
 * Shows one app as a column with icon, title, description and download button. The enclosing row
 * calls refresh again whenever it is reused for another app. The icon starts as a default image
 * and is swapped in when the asynchronous bitmap callback reports back for the app still shown.
 * Tapping the description shows it in a toast.
 */
package lb.moregame;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lb.moregame.LBMoreGameApkDownloadService.DownloadBinder;
import lb.moregame.LBMoreGameData.AppInfo;
import lb.moregame.LBMoreGameData.GetIconBitmapCallback;
import wj.utils.R;

/**
 * View for one app
 */
public class LBMoreGameListColView extends RelativeLayout {
	/**
	 * Static, so every column reuses one toast. A new tap replaces its text instead of queuing
	 * another toast. It is built from the application context.
	 */
	private static Toast toast = null;
	
	/**
	 * App currently shown. It is null until the first refresh, so taps before then do nothing.
	 */
	private AppInfo appInfo;
	
	public LBMoreGameListColView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		((TextView)findViewById(R.id.lbmoregame_view_app_desc)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(appInfo!=null){
					if(toast==null){
						toast=Toast.makeText(
								getContext().getApplicationContext(),
								appInfo.getAppDescription(),
								Toast.LENGTH_LONG);
					}else{
						toast.setText(appInfo.getAppDescription());
					}
					toast.show();
				}
			}
		});
	}
	
	public void refresh(AppInfo appInfo, DownloadBinder apkServiceBinder){
		this.appInfo = appInfo;
		
		((ImageView)findViewById(R.id.lbmoregame_view_app_icon)).setImageResource(R.drawable.moregame_default_icon);
		appInfo.getIconBitmap(iconBitmapCallback );
		((TextView)findViewById(R.id.lbmoregame_view_app_title)).setText(appInfo.getAppName());
		((TextView)findViewById(R.id.lbmoregame_view_app_desc)).setText(appInfo.getAppDescription());
		((LBMoreGameDownloadButton)findViewById(R.id.lbmoregame_view_app_download)).init(appInfo, apkServiceBinder);
	}
	
	private GetIconBitmapCallback iconBitmapCallback = new GetIconBitmapCallback() {
		@Override
		public void onCompleted(AppInfo orgSender, Bitmap bitmap, boolean isFromCache) {
			// The identity check drops a late bitmap for an app this reused column no longer
			// shows.
			if( orgSender == appInfo ){
				((ImageView)findViewById(R.id.lbmoregame_view_app_icon)).setImageBitmap(bitmap);
			}
		}
		@Override
		public void onFailed(AppInfo orgSender) {
			
		}
	};
}
