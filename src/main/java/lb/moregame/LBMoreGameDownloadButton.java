/*
 * A per-app action button that polls download and install state once a second and switches between
 * an icon and a progress wheel. init binds the app entry and the download service binder, then
 * refreshStatus picks a status from install state, the binder's apk status or the non-apk case,
 * and setStatus builds the needed child view on first use. Touches are handled in onTouch, whose
 * release calls onClick to start, cancel, install, open or link, log an analytics event and
 * refresh at once. The timer stops when the view detaches and restarts on reattach after init.
 */
package lb.moregame;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.todddavies.components.progressbar.ProgressWheel;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import wj.utils.R;
import wj.utils.WJUtils;

//更多游戏ListView中游戏的 载入图标
//主要有下载/下载中/继续/安装/获得/运行
public class LBMoreGameDownloadButton extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

	public enum ButtonStatus {
		Unknown, Download, Downloading, Continue, Install, Open, Get,
	};

	private final static int REFRESH_INTERVAL_TIME = 1000;

	protected LBMoreGameData.AppInfo appInfo;
	protected LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder;

	protected ProgressWheel progressWheel;
	protected ImageView imageView;

	protected ButtonStatus status = ButtonStatus.Download;

	private boolean isInited = false;

	/**
	 * Reposts itself on each run, so a single post keeps polling every REFRESH_INTERVAL_TIME ms
	 * until removeCallbacks stops it.
	 */
	private Runnable onRefreshTimer = new Runnable() {
		@Override
		public void run() {
			refreshStatus();
			LBMoreGameDownloadButton.this.postDelayed(onRefreshTimer, REFRESH_INTERVAL_TIME);
		}
	};

	public LBMoreGameDownloadButton(Context context) {
		super(context);
	}

	public LBMoreGameDownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The refresh timer runs only while attached, so a closed dialog's buttons poll no more.
		if (isInited) {
			removeCallbacks(onRefreshTimer);
			postDelayed(onRefreshTimer, REFRESH_INTERVAL_TIME);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(onRefreshTimer);
		super.onDetachedFromWindow();
	}

	/**
	 * Guarded so a second init call neither repeats setup nor posts a second timer.
	 */
	private void init() {

		if (isInited) { return; }
		isInited = true;

		// setStatus here also creates the ImageView that later setImageResource calls need.
		setStatus(ButtonStatus.Download);
		
		setOnTouchListener(this);
		postDelayed(onRefreshTimer, REFRESH_INTERVAL_TIME);
	}

	public void init(LBMoreGameData.AppInfo appInfo, LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder) {

		init();

		this.appInfo = appInfo;
		this.apkServiceBinder = apkServiceBinder;

		// Refreshing now avoids showing the default Download icon until the first timer tick.
		refreshStatus();
		
	}
	
	protected void refreshStatus() {
		if (appInfo == null) { return; }

		
		ButtonStatus newStatus = ButtonStatus.Unknown;
		// Order matters: an installed app shows Open even if its apk is also downloaded, apk state
		// is asked only for apk URLs, and other entries get Get.
		if (appInfo.isAppInstalled(getContext())) {
			//App已安装
			
			newStatus = ButtonStatus.Open;
		} else if (appInfo.isUrlIsApk()) {
			LBMoreGameApkDownloadService.ApkStatus apkStatus = apkServiceBinder.getApkStatus(
					appInfo.getAppID(), appInfo.getAppUrl(),
					appInfo.getPackageName(), appInfo.getAppIDChannel());
			
			if (apkStatus == LBMoreGameApkDownloadService.ApkStatus.DownloadCompleted) {
				newStatus = ButtonStatus.Install;
			} else if (apkStatus == LBMoreGameApkDownloadService.ApkStatus.DownloadContinue) {
				newStatus = ButtonStatus.Continue;
			} else if (apkStatus == LBMoreGameApkDownloadService.ApkStatus.Downloading) {
				newStatus = ButtonStatus.Downloading;
			} else {
				newStatus = ButtonStatus.Download;
			}
		} else {
			newStatus = ButtonStatus.Get;
		}

		// setStatus runs only on a change, so the images are not reset on every tick.
		if (newStatus != status) {
			setStatus(newStatus);
		}
		
		// setStatus has already created the wheel by this point, and progress is polled on every
		// tick while downloading.
		if (status == ButtonStatus.Downloading) {
			refreshDownloadProgress();
		}
	}

	private void refreshDownloadProgress() {

		int downloadPercent = apkServiceBinder.getDownloadPercent(appInfo.getAppID());

		// A percent of 0 or less is read as not yet connected, so the wheel spins with no progress
		// until a positive percent arrives.
		boolean isConnectOpen = downloadPercent > 0;

		if (!isConnectOpen && !progressWheel.isSpinning()) {
			progressWheel.setProgress(0);
			progressWheel.startSpinning();
		} else if (isConnectOpen) {
			if (progressWheel.isSpinning()) {
				progressWheel.stopSpinning();
			}
			// Percent becomes degrees with the multiply first, e.g. 25 gives 25*360/100 = 90;
			// dividing first would give 0.
			progressWheel.setProgress(downloadPercent * 360 / 100);
		}
	}

	protected void setStatus(ButtonStatus status) {
		this.status = status;

		if (status == ButtonStatus.Download) {
			showImageButton();
			imageView.setImageResource(R.drawable.moregame_dialog_download);
		} else if (status == ButtonStatus.Continue) {
			showImageButton();
			imageView.setImageResource(R.drawable.moregame_dialog_continue);
		} else if (status == ButtonStatus.Downloading) {
			showProgressWheel();
		} else if (status == ButtonStatus.Install) {
			showImageButton();
			imageView.setImageResource(R.drawable.moregame_dialog_install);
		} else if (status == ButtonStatus.Open) {
			showImageButton();
			imageView.setImageResource(R.drawable.moregame_dialog_open);
		} else if (status == ButtonStatus.Get) {
			showImageButton();
			imageView.setImageResource(R.drawable.moregame_dialog_get);
		}
	}

	public ButtonStatus getStatus() {
		return status;
	}

	private void showImageButton() {
		if (progressWheel != null) {
			progressWheel.setVisibility(INVISIBLE);
		}

		if (imageView != null) {
			imageView.setVisibility(VISIBLE);
		} else {
			// Built lazily on first need and kept; later calls only toggle visibility.
			imageView = new ImageView(getContext());
			imageView.setBackgroundColor(Color.TRANSPARENT);
			addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	private void showProgressWheel() {
		if (imageView != null) {
			imageView.setVisibility(INVISIBLE);
		}

		if (progressWheel != null) {
			progressWheel.setVisibility(VISIBLE);
		} else {
			// Created on the first Downloading status and reused after that.
			progressWheel = new ProgressWheel(getContext());
			int barWidth = WJUtils.dip2px(getContext(), 2);
			int barColor = Color.argb(255, 0, 153, 0);
			progressWheel.setBarWidth(barWidth);
			progressWheel.setBarColor(barColor);
			progressWheel.setContourColor(progressWheel.getRimColor());
			progressWheel.setRimWidth(barWidth);
			progressWheel.setTextColor(barColor);
			progressWheel.setTextSize(WJUtils.dip2px(getContext(), 8));
			progressWheel.setText("■");
			progressWheel.setSpinSpeed(10f);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			addView(progressWheel, params);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The icon is dimmed while pressed and restored on release or cancel.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (imageView != null) {
				imageView.setAlpha(150);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (imageView != null) {
				imageView.setAlpha(255);
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				onClick(v);

			}
		}

		// Returning true consumes every touch, so clicks reach onClick only through ACTION_UP
		// here.
		return true;
	}


	@Override
	public void onClick(View v) {

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("appName", appInfo.getAppName());
		maps.put("device", WJUtils.getDeviceModel());

		// Continue resumes through the same startDownloadApk call as a fresh download.
		if (status == ButtonStatus.Download || status == ButtonStatus.Continue) {
			maps.put("action", "downloadApk");
			apkServiceBinder.startDownloadApk(appInfo.getAppID(), appInfo.getAppName());

		} else if (status == ButtonStatus.Downloading) {
			maps.put("action", "cancelDownloadApk");
			apkServiceBinder.cancelDownloadApk(appInfo.getAppID());

		} else if (status == ButtonStatus.Open) {
			maps.put("action", "openApp");
			appInfo.runApp(getContext());

		} else if (status == ButtonStatus.Get) {
			maps.put("action", "openUrl");
			appInfo.openAppUrl();

		} else if (status == ButtonStatus.Install) {
			maps.put("action", "installApk");
			apkServiceBinder.installApk(appInfo.getAppID());
		} else {
			// Unknown status does nothing and logs no event.
			return;
		}

		MobclickAgent.onEvent(getContext(), "moregame", maps);

		// Refreshing right away shows the new state without waiting for the next timer tick.
		refreshStatus();
	}
}
