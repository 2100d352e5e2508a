/*
 * Adds only a Context constructor to the download button, so it can be created from code.
 */
package lb.moregame;

import android.content.Context;

//Banner右下角的下载按钮，由代码创建
public class LBMoreGameBannerDownloadButton extends LBMoreGameDownloadButton {

    public LBMoreGameBannerDownloadButton(Context context) {
        super(context);
    }
}
