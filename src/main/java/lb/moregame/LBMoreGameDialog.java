/*
 * Shows the more-games catalogue in a full-screen dialog, with at most one instance held in a
 * static field. show opens a fallback URL when no catalogue is loaded; otherwise it fires the open
 * events and creates the dialog once. Every dismissal fires the close event, releases the view and
 * clears the static field, so the next show builds a new dialog. The three event hooks reach
 * native code only while the static flag is enabled.
 */
package lb.moregame;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import wj.utils.R;
import wj.utils.WJUtils;

//更多游戏的Dialog，可公开于外部调用
public class LBMoreGameDialog extends Dialog {

	/**
	 * 静态单例数据
	 */
	private static LBMoreGameDialog dialog = null;

	private static boolean moregameEventCallbackEnabled = false;

	public static boolean show(String defUrl) {
		
		LBMoreGameData data = LBMoreGameDataCenter.getInstance().getCurrentMoreGameData();

		// A null catalogue or an empty app list opens defUrl instead and returns false.
		if (data == null || data.getAppInfoList().size() == 0) {
			WJUtils.openURL(defUrl);
			return false;
		}

		// A call while a dialog is already open returns true without new events or a second
		// dialog.
		if (dialog == null) {

			eventCallbackMoreGameShow();
			WJUtils.getInstance().getInterface().moregameDialogOpened();

			dialog = new LBMoreGameDialog();
			dialog.show();
			
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("device", WJUtils.getDeviceModel());
			MobclickAgent.onEvent(WJUtils.getInstance().getActivity(), "moregameDialog", maps);
		}

		return true;
	}

	public static void close() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	//view，显示游戏图标和标题的view
	private LBMoreGameView moregameView;

	public LBMoreGameDialog() {
		super(WJUtils.getInstance().getActivity(), R.style.lbmoregame_dialog_style);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lbmoregame_dialog_layout);

		// 设置窗口宽高为屏幕
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		Point size = WJUtils.getScreenSize();
		params.width = size.x;
		params.height = size.y;
		window.setAttributes(params);

		setCanceledOnTouchOutside(false);

		moregameView = (LBMoreGameView) findViewById(R.id.lbmoregame_dialog_view);
		moregameView.showCloseButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		// Runs for the close button, close() and any other dismissal, so the close event fires on
		// each.
		eventCallbackMoreGameClose();
		moregameView.release();
		super.dismiss();
		dialog = null;
	}

	public static void setMoregameEventCallbackEnabled(boolean callbackEnabled) {
		moregameEventCallbackEnabled = callbackEnabled;
	}

	public static boolean isMoregameEventCallbackEnabled() {
		return moregameEventCallbackEnabled;
	}

	public static void eventCallbackMoreGameShow() {
		if (moregameEventCallbackEnabled) {
			WJUtils.call_cpp_back(0, "", 68);
		}
	}

	public static void eventCallbackMoreGameClose() {
		if (moregameEventCallbackEnabled) {
			WJUtils.call_cpp_back(0, "", 69);
		}
	}

	public static void eventCallbackMoreGameSelected() {
		if (moregameEventCallbackEnabled) {
			WJUtils.call_cpp_back(0, "", 70);
		}
	}

}
