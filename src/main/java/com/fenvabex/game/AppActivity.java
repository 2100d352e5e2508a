/*
 * Sets up the game screen. It hands the activity, an absolute layout and itself to the WJUtils
 * singleton, then starts the more-game data update and shows the floating more-game button on that
 * layout. A launch or new intent carrying the openMoreGame extra opens the more-game dialog. Pause
 * and resume flip the shared paused flag and hide or restore the button.
 */
package com.fenvabex.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsoluteLayout;

import com.yolanda.nohttp.NoHttp;

import lb.moregame.LBMoreGameButton;
import lb.moregame.LBMoreGameDataCenter;
import lb.moregame.LBMoreGameDialog;
import wj.utils.R;
import wj.utils.WJLog;
import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

//游戏的启动Activity：把activity、布局和接口交给WJUtils，更新更多游戏数据并显示按钮
public class AppActivity extends Activity implements WJUtilsInterface {

    private static final int MOREGAME_BUTTON_SIZE = 60; // dip

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NoHttp has to be initialised before the data update below sends its requests.
        NoHttp.initialize(getApplication());

        AbsoluteLayout layout = new AbsoluteLayout(this);
        setContentView(layout);
        // This must come before the more-game calls, because WJUtils' static helpers read the
        // activity stored here.
        WJUtils.getInstance().init(this, layout, this);

        LBMoreGameDialog.setMoregameEventCallbackEnabled(true);
        LBMoreGameDataCenter.getInstance().updateMoreGameData(
            getString(R.string.moregame_xml_url), getString(R.string.moregame_app_id));

        // The button is square, so one size serves for width and height: 60 dip becomes 120 px at
        // density 2.0.
        int size = WJUtils.dip2px(this, MOREGAME_BUTTON_SIZE);
        LBMoreGameButton.getInstance().show(getString(R.string.moregame_def_url), -1, -1, size, size, '1');

        openMoreGameIfAsked(getIntent());
    }

    //下载通知的intent带有openMoreGame
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This replaces the launch intent, so later getIntent calls return this one.
        setIntent(intent);
        openMoreGameIfAsked(intent);
    }

    private void openMoreGameIfAsked(Intent intent) {
        if (intent != null && intent.getBooleanExtra("openMoreGame", false)) {
            LBMoreGameDialog.show(getString(R.string.moregame_def_url));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WJUtils.getInstance().setAppPaused(false);
        LBMoreGameButton.getInstance().showOnResume();
    }

    @Override
    protected void onPause() {
        // The flag is set and the button hidden before super.onPause, the reverse of the order in
        // onResume.
        WJUtils.getInstance().setAppPaused(true);
        LBMoreGameButton.getInstance().hideOnPause();
        super.onPause();
    }

    @Override
    public void moregameDialogOpened() {
        WJLog.LOGD("game: more-game dialog opened.");
    }
}
