/*
 * Lays out one list row, either as a single supplied view or as one or two app columns. Column
 * views are inflated lazily and kept as children. Each refresh hides them all and then shows only
 * as many as needed, so a reused row does not inflate again. A supplied view goes at index 0 ahead
 * of the hidden columns and is flagged, so the next refresh removes it first.
 */
package lb.moregame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import lb.moregame.LBMoreGameApkDownloadService.DownloadBinder;
import lb.moregame.LBMoreGameData.AppInfo;
import wj.utils.R;
import wj.utils.WJUtils;

/**
 * One row of the list
 */
public class LBMoreGameListRowView extends LinearLayout {
	public static final boolean SHOW_TWO_COL = true;
	private boolean isCustomizeView = false;
	
	public LBMoreGameListRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Removes the view added by refreshWithView, which always sits at index 0, so getChildAt(0) in
	 * refresh points at a column again.
	 */
	private void init(){
		if(isCustomizeView){
			if(getChildCount()>0){
				removeViewAt(0);
			}
		}
		isCustomizeView = false;
	}
	
	public void refreshWithView(View view){
		init();
		// A column count of zero hides every existing column, so only the supplied view stays
		// visible.
		createColLayout(0, 0);
		addView(view, 0);
		isCustomizeView = true;
	}
	
	public void refresh(AppInfo appInfo1, AppInfo appInfo2, DownloadBinder apkServiceBinder){
		init();
		int screenW = WJUtils.getScreenSize().x;
		if(WJUtils.isLandscape()){
			// In landscape each column gets half the screen width, even when the row holds only
			// one app.
			screenW /= 2;
		}
		createColLayout( appInfo2!=null ? 2 : 1 , screenW);
		LBMoreGameListColView view1 = (LBMoreGameListColView)getChildAt(0);
		view1.refresh(appInfo1, apkServiceBinder);
		if(appInfo2!=null){
			LBMoreGameListColView view2 = (LBMoreGameListColView)getChildAt(1);
			view2.refresh(appInfo2, apkServiceBinder);
		}
	}
	
	private void createColLayout(final int colCount, final int colWidth){
		int childCount = getChildCount();
		for(int i = 0; i< childCount ; i++){
			getChildAt(i).setVisibility(View.GONE);
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LBMoreGameListColView newView;
		// Only missing columns are inflated, so colWidth applies only to them. For example, with
		// one existing child and colCount 2, one column is added and index 0 keeps its earlier
		// width.
		for(int i=childCount;i<colCount;i++){
			newView = (LBMoreGameListColView)inflater.inflate(
					R.layout.lbmoregame_view_apps_list_col_layout, null);
			addView(newView, colWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		for(int i = 0; i< colCount ; i++){
			getChildAt(i).setVisibility(View.VISIBLE);
		}
	}
}
