/*
 * Holds one parsed more-game configuration as four lists (apps, banners, shortcuts, notifications)
 * and acts on it. Installed apps are sorted after the others, an app id can be dropped from every
 * list, a notification dialog rotates through apps that are not installed, and launcher shortcuts
 * are created or removed once per app. AppInfo keeps per-app fields and fetches its icon lazily
 * through the data center's request queue. Waiting callbacks are run and cleared when the download
 * succeeds or fails. Shared preferences keep progress across runs: "notifNo" for the rotation and
 * "shortCut_" plus the app id for each shortcut's state.
 */
package lb.moregame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.OnResponseListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;
import com.yolanda.nohttp.cache.CacheMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wj.utils.R;
import wj.utils.WJLog;
import wj.utils.WJUtils;

public class LBMoreGameData
{
	private List<AppInfo> appInfoList;
	private List<BannerInfo> bannerInfoList;
	private List<ShortcutInfo> shortcutInfoList;
	private List<NotificationInfo> notificationInfoList;
	/**
	 * Static, so hideNotificationDialog can close the open dialog without an instance; only the
	 * latest dialog is tracked.
	 */
	private static Dialog notificationDialog = null;
	
	public List<AppInfo> getAppInfoList()
	{
		return appInfoList;
	}

	public List<BannerInfo> getBannerInfoList()
	{
		return bannerInfoList;
	}

	public List<ShortcutInfo> getShortcutInfoList()
	{
		return shortcutInfoList;
	}

	public List<NotificationInfo> getNotificationInfoList()
	{
		return notificationInfoList;
	}

	public LBMoreGameData()
	{
		appInfoList = new ArrayList<AppInfo>();
		bannerInfoList = new ArrayList<BannerInfo>();
		shortcutInfoList = new ArrayList<ShortcutInfo>();
		notificationInfoList = new ArrayList<NotificationInfo>();
	}

	/**
	 * Linear scan returning the first match, or null when no app has this id.
	 */
	public AppInfo getAppInfoByAppId(String appId)
	{
		AppInfo result = null;
		for(AppInfo info : appInfoList)
		{
			if(info.getAppID().equals(appId))
			{
				result = info;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Walks backwards so removing by index does not shift entries not yet visited; all matches are
	 * removed, not just the first.
	 */
	private void removeThisAppId(List<? extends AppInfo> infoList, String appId)
	{
		int count = infoList.size();
		for (int i = count - 1; i >= 0; i--)
		{
			if (appId.equals(infoList.get(i).getAppID()))
			{
				//移除
				infoList.remove(i);
			}
		}
	}

	/**
	 * 根据appID，将app、Banner、快捷方式、通知消息里面的这个appid都移除
	 * @param appId appid
	 */
	public void removeAllThisAppId(String appId)
	{
		this.removeThisAppId(appInfoList, appId);
		this.removeThisAppId(bannerInfoList, appId);
		this.removeThisAppId(shortcutInfoList, appId);

		// NotificationInfo is not an AppInfo, so it needs its own loop.
		int count = notificationInfoList.size();
		for (int i = count - 1; i >= 0; i--)
		{
			if (appId.equals(notificationInfoList.get(i).getAppID()))
			{
				//移除
				notificationInfoList.remove(i);
			}
		}
	}

    /**
     * app列表的排序
     */
    public void sortAppInfoList()
    {
    	// Installed apps get 10000 added to their cell index, then the list is sorted ascending.
    	// An installed app at cell 2 becomes 10002 and sorts after an uninstalled app at cell 5.
    	int count = appInfoList.size();
    	for(int i = 0; i < count; i++)
    	{
    		AppInfo appInfo = appInfoList.get(i);
    		if(LBMoreGameApkInstaller.isAppInstalled(appInfo.getPackageName()))
	    	appInfo.setCellIndex(appInfo.getCellIndex() + 10000);
    	}
    	Collections.sort(appInfoList);
    }


	public boolean showNextNotificationMsg()
	{
		boolean showThisNotif = false;
		NotificationInfo notifInfo = null;
		// Resumes the rotation where the previous run left off; the loop checks each notification
		// at most once. With three notifications, notifNo 1 and app 1 installed, index 2 is shown
		// and 3 is stored. The next call wraps to 0.
		int notifNo = WJUtils.readSharedPreferencesInt("notifNo", 0);
		int notifCount = this.getNotificationInfoList().size();
		if (notifCount != 0)
		{
			int checkCount;
			for (checkCount = 0; checkCount < notifCount; checkCount++)
			{
				if (notifNo >= notifCount)
					notifNo = 0;
				notifInfo = this.getNotificationInfoList().get(notifNo);

				showThisNotif = true;
				//查看该对应app是否已经安装
				AppInfo appInfo = this.getAppInfoByAppId(notifInfo.getAppID());
				// A notification whose app id is not in the app list is shown, since its install
				// state cannot be checked.
				if (appInfo != null)
				{
					if(LBMoreGameApkInstaller.isAppInstalled(appInfo.getPackageName()))
					{
						notifNo++;
						showThisNotif = false;
					}
				}

				if (showThisNotif)
					break;
			}

			if (showThisNotif)
			{
				notifNo++;
				//记录对应的key
				WJUtils.writeSharedPreferencesInt("notifNo", notifNo);
				//显示新的消息
				this.showNotificationMsgDialog(notifInfo.getTitle(), notifInfo.getContent(), notifInfo.getAppUrl());
			}
			else
			{
				WJLog.LOGD("lbmoregame all notification apps is installed.");
			}
		}

		// False when there are no notifications or every linked app is installed; in that case the
		// advanced index is not stored.
		return showThisNotif;
	}

	/**
	 * 显示消息对话框
	 * @param dialogTitle title
	 * @param dialogMsg msg
	 * @param appUrl url
	 */
	private void showNotificationMsgDialog(String dialogTitle, String dialogMsg, final String appUrl)
	{
		//关闭旧的对话框
		hideNotificationDialog();
		Context context = WJUtils.getInstance().getActivity();

		// The dialog is not cancelable, so only its two buttons close it; each button and cancel
		// logs its own Umeng event.
		notificationDialog
			= new AlertDialog.Builder(context)
			.setTitle(dialogTitle)
			.setMessage(dialogMsg)
			.setPositiveButton(context.getResources().getString(R.string.moregame_dialog_playitnow),
				new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					WJUtils.umengEvent("moreGameClickNotif,Play");
					WJUtils.openURL(appUrl);
				}
			}
			)
			.setNegativeButton(context.getResources().getString(R.string.moregame_dialog_later),
				new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					WJUtils.umengEvent("moreGameClickNotif,No");
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					WJUtils.umengEvent("moreGameClickNotif,Cancel");
				}
			})
			.setCancelable(false)
			.create();

		notificationDialog.show();
		WJUtils.umengEvent("moreGameShowNotif");
	}


	//隐藏当前的对话框
	public static void hideNotificationDialog()
	{
		if (notificationDialog != null)
		{
			notificationDialog.dismiss();
			// Cleared after dismissing, so repeated calls do nothing.
			notificationDialog = null;
		}
	}

	/**
	 * 为未安装的app创建一次快捷方式，已安装的则删除创建过的快捷方式
	 */
	public void createShortcutOnce()
	{
		for (ShortcutInfo info : getShortcutInfoList())
		{
			boolean isInstalled = LBMoreGameApkInstaller.isAppInstalled(info.getPackageName());
			String keyName = "shortCut_" + info.getAppID();
			// Stored state: 0 means not handled, 1 means a shortcut was created, 2 means it was
			// removed after the app was installed. State 2 is never changed again.
			int shortCutValue = WJUtils.readSharedPreferencesInt(keyName, 0);

			//已经处理过的sc
			if (shortCutValue > 0)
			{
				if (isInstalled)
				{
					//已经安装了
					if (shortCutValue == 1)
					{
						//创建过了，现在确认已经安装，删除
						WJLog.LOGD("lbmoregame remove shortcut:" + info.getAppName());
						Intent intentLauncher = new Intent(Intent.ACTION_VIEW);
						intentLauncher.setData(Uri.parse(info.getAppUrl()));

						Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.getAppName());
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentLauncher);
						shortcut.putExtra("duplicate", false);
						WJUtils.getInstance().getActivity().sendBroadcast(shortcut);

						//设置已删除
						WJUtils.writeSharedPreferencesInt(keyName, 2);
					}
				}
			}
			else
			{
				// An installed app at state 0 gets no shortcut and stays at 0, so a later
				// uninstall still leads to creation.
				if (!isInstalled)
				{
					// The shortcut is created only once the icon is available. On failure the
					// state stays 0, so the next call retries.
					info.getIconBitmap(new GetIconBitmapCallback()
					{
						@Override
						public void onCompleted(AppInfo info, Bitmap bt, boolean isFromCache)
						{
							WJLog.LOGD("lbmoregame create shortcut:" + info.getAppName());
							Intent intentLauncher = new Intent(Intent.ACTION_VIEW);
							intentLauncher.setData(Uri.parse(info.getAppUrl()));

							Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			
							shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.getAppName());
							shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bt);
							shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentLauncher);
							shortcut.putExtra("duplicate", false);
			
							WJUtils.getInstance().getActivity().sendBroadcast(shortcut);

							//设置已创建
							WJUtils.writeSharedPreferencesInt("shortCut_" + info.getAppID(), 1);

							return ;
						}

						@Override
						public void onFailed(AppInfo info)
						{
							//获取图标失败，不继续处理
						}
					});
				}
			}
		}
	}

	//所有类型的app都有，供继承，避免不同类型延伸出来的公用函数重写
	public static class AppInfo  implements Comparable<AppInfo>
	{
		private String appID;
		private String appIDChannel;//带了:channel的完整id
		private String appName;
		private String appDescription;
		private String appUrl;
		private String packageName; //包名
		private String activityName; //Activity类名
		String iconUrl;
		private int iconVersion;
		Bitmap iconBitmap;
		private int cellIndex;
		private Request<Bitmap> request;
		private boolean urlIsApk;
		/**
		 * Callbacks waiting for the icon download; the list is cleared after dispatch, so each
		 * callback runs at most once.
		 */
		List<GetIconBitmapCallback> callbackList = new ArrayList<GetIconBitmapCallback>();
		
		private OnResponseListener<Bitmap> responseListener = new OnResponseListener<Bitmap>()
		{
			@Override public void onStart(int what) {}

			@Override public void onFinish(int what) {	}

			@Override
			public void onSucceed(int what, Response<Bitmap> response)
			{
				// Keeping the bitmap lets later getIconBitmap calls answer synchronously.
				iconBitmap = response.get();
				boolean isFromCache = response.isFromCache();
				for(GetIconBitmapCallback callback : callbackList)
				{
					callback.onCompleted(AppInfo.this, iconBitmap, isFromCache);
				}
				callbackList.clear();
			}

			@Override
			public void onFailed(int what, String url, Object tag,
								 Exception exception, int responseCode,
								 long networkMillis)
			{
				WJLog.LOGE("lbmoregame get " + iconUrl + ", error:"+exception.getMessage());
				for(GetIconBitmapCallback callback : callbackList)
				{
					callback.onFailed(AppInfo.this);
				}
				callbackList.clear();
			}
		};

		/**
		 * 该app是否已经安装了
		 */
    	public boolean isAppInstalled(Context activity)
    	{
    		// A null or empty package name counts as not installed without asking the installer.
    		return 	(packageName != null) && (packageName.length() != 0) 
				&& LBMoreGameApkInstaller.isAppInstalled(packageName);
    	}
    	
    	/**
    	 * 启动游戏
    	 */
    	public void runApp(Context context)
    	{
	        // Launches the activity named by setLaunchUrl. Any exception, such as a missing app or
	        // null names, falls back to opening the app URL.
	        try
	        {	        	
	            ComponentName componentName = new ComponentName(packageName, activityName);  
	            Intent intent = new Intent();  
	            intent.setComponent(componentName);  
	        	context.startActivity(intent);
	        }
	        catch(Exception e)
	        {//启动失败则打开app地址
	        	this.openAppUrl();
	        }        	
    	}

    	/**
    	 * 打开该游戏的app地址
    	 */
    	public void openAppUrl()
    	{
    		WJUtils.openURL(this.getAppUrl());
    	}

    	public void setLaunchUrl(String launchUrl)
    	{
	        // The bar is escaped because split takes a regex. "pkg|pkg.Main" sets package "pkg"
	        // and activity "pkg.Main"; with fewer than two parts both stay unchanged, and extra
	        // parts are ignored.
	        String[] splitLaunch = launchUrl.split("\\|");
	        //packagename| activityName
	        if(splitLaunch.length >= 2)
	        {	            
	        	this.setPackageName(splitLaunch[0]);
				this.setActivityName(splitLaunch[1]);
			}
    	}
    	
    	public Bitmap getIconBitmapCache()
    	{
    		return iconBitmap;
    	}
    	
    	/**
    	 * With a cached bitmap the callback runs at once with isFromCache true. Otherwise it is
    	 * queued and the request is submitted; a null callback just prefetches. setIconUrl must
    	 * have run first because it builds the request.
    	 */
    	public void getIconBitmap(GetIconBitmapCallback callback)
    	{
    		if(this.iconBitmap != null)
    		{
    			if(callback != null)
    				callback.onCompleted(this, iconBitmap, true);    			
    		}
    		else
    		{
    			if(callback != null)
    				callbackList.add(callback);
    			LBMoreGameDataCenter.getInstance()
    				.addRequestQueue(0, request, responseListener);
    		}
    	}
    	
		public String getIconUrl()
		{
			return iconUrl;
		}
		public void setIconUrl(String iconUrl)
		{
			this.iconUrl = iconUrl;
			// The request is rebuilt each time the URL changes, so it always matches iconUrl.
			request = NoHttp.createImageRequest(this.iconUrl);
	        request.setCacheMode(CacheMode.IF_NONE_CACHE_REQUEST);
		}
		public int getIconVersion()
		{
			return iconVersion;
		}
		public void setIconVersion(int iconVersion)
		{
			this.iconVersion = iconVersion;
		}
		public String getAppID()
		{
			return appID;
		}
		public void setAppID(String appID)
		{
			// "abc-2:ch" gives appIDChannel "abc-2", cut at the last ':', and appID "abc", cut at
			// the last '-' of the original string. A separator at index 0 is ignored because idx
			// must be positive.
			this.appID = appID;
			this.appIDChannel = appID;
			if(appID != null && appID.length() > 0)
			{
				int idx = appID.lastIndexOf(':');
				if(idx > 0)
					this.appIDChannel = appID.substring(0, idx);
				idx = appID.lastIndexOf('-');
				if(idx > 0)
					this.appID = appID.substring(0, idx);
			}
		}
		public String getAppIDChannel()
		{
			return appIDChannel;
		}		
		public String getAppName()
		{
			return appName;
		}
		public void setAppName(String appName)
		{
			this.appName = appName;
		}
		public String getAppDescription()
		{
			return appDescription;
		}
		public void setAppDescription(String appDescription)
		{
			this.appDescription = appDescription;
		}
		public String getAppUrl()
		{
			return appUrl;
		}
		public void setAppUrl(String appUrl)
		{
			this.appUrl = appUrl;
		}
		
		public boolean isUrlIsApk()
		{
			return urlIsApk;
		}

		public void setUrlIsApk(boolean urlIsApk)
		{
			this.urlIsApk = urlIsApk;
		}

		public String getPackageName()
		{
			return packageName;
		}
		public void setPackageName(String packageName)
		{
			this.packageName = packageName;
		}
		public String getActivityName()
		{
			return activityName;
		}
		public void setActivityName(String activityName)
		{
			this.activityName = activityName;
		}

		public int getCellIndex()
		{
			return cellIndex;
		}
		public void setCellIndex(int cellIndex)
		{
			this.cellIndex = cellIndex;
		}
		
		@Override
		public int compareTo(AppInfo another)
		{
			// Ascending by cellIndex, which makes sortAppInfoList place lower cells first.
			return Integer.valueOf(getCellIndex()).compareTo(Integer.valueOf(another.getCellIndex()));
		}
	}
	
	public static class BannerInfo extends AppInfo
	{
	}
	
	public static class ShortcutInfo extends AppInfo
	{
	}
	
	/**
	 * Not an AppInfo; it links to an app only through appID.
	 */
	public static class NotificationInfo
	{
		private String appID;
		private String title;
		private String content;
		private String appUrl;

		public String getTitle()
		{
			return title;
		}
		public void setTitle(String title)
		{
			this.title = title;
		}
		public String getContent()
		{
			return content;
		}
		public void setContent(String content)
		{
			this.content = content;
		}
		public String getAppUrl()
		{
			return appUrl;
		}
		public void setAppUrl(String appUrl)
		{
			this.appUrl = appUrl;
		}

		public String getAppID()
		{
			return appID;
		}

		public void setAppID(String appID)
		{
			// Strips the last '-' suffix the same way AppInfo does, so "abc-3" becomes "abc" and
			// matches getAppInfoByAppId.
			if(appID != null && appID.length() > 0)
			{
				int idx = appID.lastIndexOf('-');
				if(idx > 0)
					appID = appID.substring(0, idx);
			}
			this.appID = appID;
		}
	}

	public static interface GetIconBitmapCallback
	{
		/**
		 * isFromCache is true both for the in-memory bitmap and for responses the HTTP layer
		 * reports as cached.
		 */
		void onCompleted(AppInfo info, Bitmap bitmap, boolean isFromCache);
		void onFailed(AppInfo info);
	}

}
