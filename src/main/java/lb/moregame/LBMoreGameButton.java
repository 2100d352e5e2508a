/*
 * Shows a floating "more games" button at fixed pixel coordinates on the activity's absolute
 * layout and rotates it through app icons from the current more-game data every five seconds. The
 * button is visible only while three conditions hold together: isShowing, set by show and cleared
 * by hide; not isPaused, toggled by hideOnPause and showOnResume; and the data center's enabled
 * flag. showMe checks all three, attaches the view and shows the next icon at once. A data-center
 * callback swaps in new data and checks visibility again. Clicking opens the more-game dialog with
 * the default URL.
 */
package lb.moregame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import wj.utils.R;
import wj.utils.WJLog;
import wj.utils.WJUtils;

public class LBMoreGameButton extends LinearLayout
{
	private static LBMoreGameButton instance = null;

	//显示一次需要几秒钟
	private static final long IMAGE_REPEAT_TIME = 5000L;
	//默认按钮显示的图标图片
	private static final int moreGameDefaultButtonResourceId 
		= R.drawable.moregame_defaultbutton;

	private boolean isShowing;
	private boolean isPaused;
	private String defUrl;
	private String showingAppId;
	//当前需要显示的图片索引
	private int nextImageIndex = 0;
	private LBMoreGameData moregameData;
	private ImageButton button;
	private ImageButton buttonText;
	
	/**
	 * Inflated lazily on first call from the activity held by WJUtils, with no parent, so the view
	 * is only attached later by showMe. The cast requires this class to be the layout's root.
	 */
	public static LBMoreGameButton getInstance()
	{
		if (instance == null)
		{
			instance
				= (LBMoreGameButton) LayoutInflater
				.from(WJUtils.getInstance().getActivity())
				.inflate(R.layout.lbmoregame_button_layout, null);
		}
		return instance;
	}

	public static boolean isInstanced()
	{
		return instance != null;
	}
	
	public LBMoreGameButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Starts hidden, wires the listeners, takes the current data, starts the refresh loop and
	 * subscribes to data updates.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		WJLog.LOGD("lbmoregame button created.");

		//设置为隐藏状态
		setVisibility(INVISIBLE);
		isShowing = false;
		
		button = (ImageButton) findViewById(R.id.lbmoregame_button_image);
		button.setImageResource(moreGameDefaultButtonResourceId);
		buttonText = (ImageButton) findViewById(R.id.lbmoregame_button_text_image);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(getVisibility() != INVISIBLE)
					LBMoreGameDialog.show(defUrl);
			}
		});
		
		button.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Dims the image to alpha 180 while pressed and restores 255 on release; returning
				// false lets the click listener still receive the events.
				if (event.getAction() == MotionEvent.ACTION_UP)
					button.setAlpha(255);
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
					button.setAlpha(180);
				return false;
			}
		});
		
		//获取当前xml data配置
		moregameData = LBMoreGameDataCenter.getInstance().getCurrentMoreGameData();
		
		// The loop starts at inflation and never stops, but refreshButton does nothing until show
		// has set isShowing.
		postDelayed(autoRefreshButton, IMAGE_REPEAT_TIME);
		
		//监听xml data的变化
		LBMoreGameDataCenter.getInstance().addUpdateMoreGameXmlCallback(
			new LBMoreGameDataCenter.UpdateMoreGameXmlDataCallback()
			{
				@Override
				public void onCompleted(LBMoreGameData data, boolean isFromCache)
				{
					WJLog.LOGD("lbmoregame button xmldata changed.");
					moregameData = data;
					// Visibility is read before showMe because showMe may make the view visible.
					// If it was already visible, showMe changes nothing, so it must be hidden here
					// when disabled or refreshed explicitly.
					boolean bVisible = getVisibility() == VISIBLE;
					showMe();
					if(bVisible)
					{
						if (!LBMoreGameDataCenter.getInstance().isMoregameEnabled())
							hideMe();
						else
						{
							//直接刷新下一张图
							refreshButton();
						}
					}
				}
			});

	}

	/**
	 * 显示
	 * @param xPixelPos x坐标（-1为右对齐）
	 * @param yPixelPos y坐标（-1为下对齐）
	 * @param buttonWidthPixel 按键的宽度
	 * @param buttonHeightPixel 按键的高度
	 * @param buttonStyle 按键的显示样式 '0'-不显示更多游戏文字 '1'-白色文字更多游戏  '2'-黑色文字更多游戏 
	 */
	public void show(String defUrl,int xPixelPos,int yPixelPos,
		int buttonWidthPixel,int buttonHeightPixel,char buttonStyle)
	{
		WJLog.LOGD("lbmoregame button show.");
		this.defUrl = defUrl;

		Point size = WJUtils.getScreenSize();
		int margin = WJUtils.dip2px(WJUtils.getInstance().getActivity(), 5);
		
		// With -1 the button is right-aligned: on a 1080-pixel screen, a 100-pixel button with a
		// 10-pixel margin gets x = 970.
		if(xPixelPos == -1)//right
			xPixelPos = size.x - buttonWidthPixel -margin;
		if(yPixelPos == -1)//bottom
		{
			yPixelPos = size.y - buttonHeightPixel -margin;

			// Any style but '0' shows the text image, so bottom alignment moves up a further 13dp.
			if(buttonStyle != '0')
			{
				yPixelPos -= WJUtils.dip2px(WJUtils.getInstance().getActivity(), 13);
			}
		}

		// The outer size wraps its children, whose pixel sizes are set below; only the position is
		// fixed here.
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
			AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
			AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
			xPixelPos, yPixelPos); 
		
		setLayoutParams(lp);

		LinearLayout.LayoutParams lp2= (LinearLayout.LayoutParams) button.getLayoutParams();
		lp2.width = buttonWidthPixel;
		lp2.height = buttonHeightPixel;
		button.setLayoutParams(lp2);

		if(buttonStyle == '0')//don't show text
		{
			buttonText.setVisibility(INVISIBLE);
		}
		else
		{
			buttonText.setVisibility(VISIBLE);
			// Any style other than '0' or '2' falls back to white text.
			if(buttonStyle == '2')//black text
				buttonText.setImageResource(R.drawable.moregame_defaultbutton_text_black);
			else//white text
				buttonText.setImageResource(R.drawable.moregame_defaultbutton_text);
		}

		lp2= (LinearLayout.LayoutParams) buttonText.getLayoutParams();
		lp2.width = buttonWidthPixel;
		lp2.height = buttonHeightPixel;
		buttonText.setLayoutParams(lp2);

		//标记为显示状态
		isShowing = true;

		//开启显示按钮
		showMe();
	}
	
	/**
	 * 有空间，可以显示返回true
	 */
	private boolean showMe()
	{
		// Returns true whenever all conditions hold, even if already visible; only the change from
		// invisible attaches the view and refreshes immediately.
		boolean result = false;

		if (isShowing && !isPaused && LBMoreGameDataCenter.getInstance().isMoregameEnabled())
		{
			if (getVisibility() == INVISIBLE)
			{
				setVisibility(VISIBLE);
				if (getParent() == null)
				{
					WJUtils.getInstance().getAbsLayout().addView(this);
				}

				//直接刷新下一张图
				refreshButton();
			}
			result = true; 
		}

		return result;
	}

	/**
	 * 恢复显示
	 */
	public void showOnResume()
	{
		// isShowing survives a pause, so resume restores the button only if show was called and
		// hide was not.
		isPaused = false;
		if (isShowing)
			showMe();
	}

	
	/**
	 * 隐藏（可removeView）
	 */
	public void hide()
	{
		WJLog.LOGD("lbmoregame button hide.");
		// Clearing isShowing keeps resumes and data updates from bringing the button back until
		// show is called again.
		isShowing = false;
		hideMe();
	}

	private void hideMe()
	{
		//移除显示
		setVisibility(INVISIBLE);
		if (getParent() != null)
		{
			WJUtils.getInstance().getAbsLayout().removeView(this);
		}
	}

	/**
	 * 暂停时隐藏
	 */
	public void hideOnPause()
	{
		isPaused = true;
		if (isShowing)
			hideMe();
	}

	/**
	 * Reposts itself through the view's handler every 5000 ms.
	 */
	private Runnable autoRefreshButton = new Runnable()
	{
		@Override
		public void run()
		{
			refreshButton();
			postDelayed(autoRefreshButton, IMAGE_REPEAT_TIME);

		}
	};
	
	private LBMoreGameData.GetIconBitmapCallback iconBitmapCallback = new LBMoreGameData.GetIconBitmapCallback()
	{
		@Override
		public void onCompleted(LBMoreGameData.AppInfo info, Bitmap bt, boolean isFromCache)
		{
			//当前显示的图片，才显示
			if (info.getAppID().equals(showingAppId))
				button.setImageBitmap(bt);
		}

		@Override
		public void onFailed(LBMoreGameData.AppInfo info)
		{
			//失败时保持当前图片
		}
	};
	
	//更新按钮图片
	private void refreshButton()
	{
		// For three apps with nextImageIndex 2: app 2 is shown, the index wraps to 0 and app 0 is
		// prefetched. The first wrap check covers a list that shrank after a data update.
		if (isShowing)
		{
			if (moregameData != null && moregameData.getAppInfoList().size() != 0)
			{
				if (nextImageIndex >= moregameData.getAppInfoList().size())
					nextImageIndex = 0;

				//下载数据
				showingAppId = moregameData.getAppInfoList().get(nextImageIndex).getAppID();
				moregameData.getAppInfoList().get(nextImageIndex).getIconBitmap(iconBitmapCallback);
				nextImageIndex++;
				
				//下一个图片开始后台自动下载
				if (nextImageIndex >= moregameData.getAppInfoList().size())
					nextImageIndex = 0;
				// A null callback only starts the download, so the bitmap is cached by the next
				// tick.
				moregameData.getAppInfoList().get(nextImageIndex).getIconBitmap(null);
			}
		}
	}
}
