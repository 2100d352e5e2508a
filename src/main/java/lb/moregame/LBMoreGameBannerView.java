/*
 * Shows a looping, horizontally scrolling strip of banner images, each with a download button,
 * plus a row of page dots under it. The items are laid out three times side by side in identical
 * blocks. The view keeps its viewport in the middle block by moving the block at one end to the
 * other end and shifting the scroll position by one block width. Auto-scroll moves on one page
 * every few seconds, and a touch drag is snapped to a centred page once scrolling has stopped,
 * which is detected as 100 ms without a scroll change. The public initBanner needs the inflated
 * children and a parent view, because it builds the strip once every banner bitmap request has
 * reported back.
 */
package lb.moregame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import wj.utils.R;
import wj.utils.WJLog;
import wj.utils.WJUtils;

public class LBMoreGameBannerView extends HorizontalScrollView {

    private static final int BANNER_HEIGHT = 100;    // dip
    private static final int BANNER_SPACE = 2;   // dip
    private static final int BANNER_DOWNLOAD_BUTTON_SIZE = 30;  // dip
    /**
     * Every item's download button gets this same ID; the image click listener searches only the
     * item's own frame, so the repeated ID still finds the right button.
     */
    private static final int DOWNLOAD_BUTTON_ID = 1001;
    private static final int AUTO_SCROLL_TIME = 3000;    // ms

    /**
     * Says what the next scroll-stop check does: after an auto-scroll, rotate blocks; after a
     * touch, snap to a page; after that snap, sync the dots and resume auto-scroll and touch.
     */
    private static enum WaitScrollStoppedStatus {None, WaitAutoScrollStopped, WaitTouchScrollStopped, WaitCorrectScrollStopped};

    /**
     * Width in px of each page within one block, image width plus trailing spacing, indexed by
     * page; only the first copy of each item adds to it, so each page is counted once.
     */
    private List<Integer> pagesWidth = new ArrayList<Integer>();
    private LinearLayout bannerContent;
    private LinearLayout bannerContent1, bannerContent2, bannerContent3;
    /**
     * Stays 0 until the first item is created; that first bitmap fixes the height of every banner
     * image.
     */
    private int bannerHeight;
    private LinearLayout pageBar;
    /**
     * Index of the dot drawn white; it starts at 0 because initBanner paints dot 0 white.
     */
    private int pageBarShowingIdx;
    private int pageCount;
    /**
     * Sum of pagesWidth, the width of one of the three blocks; scroll positions divided by it give
     * the block index.
     */
    private int blockWidth;
    private int currentPageIdx;
    /**
     * Set when a scroll position must be applied again after the next layout pass, because the
     * blocks were rearranged.
     */
    private boolean isWaitLayoutChangedToSetPos = false;
    private int waitLayoutChangedToSetPosX;
    private boolean isAutoScroll = false;
    private boolean isTouchScrollPaused = false;
    private WaitScrollStoppedStatus waitScrollStoppedStatus = WaitScrollStoppedStatus.None;
    private int startTouchScrollX;
    /**
     * Bitmap request results; initBanner builds the strip once their sum reaches the number of
     * banners.
     */
    private int bannerBitmapOKCount = 0, bannerBitmapNGCount = 0;
    private List<LBMoreGameData.BannerInfo> bannerInfoList;
    private LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder;

    public LBMoreGameBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        bannerContent = new LinearLayout(getContext());
        bannerContent.setOrientation(LinearLayout.HORIZONTAL);
        // bannerContent is the scroll view's only child and holds the three block layouts in
        // order.
        addView(bannerContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // 増加到3个实现无限循环展示效果
        bannerContent1 = new LinearLayout(getContext());
        bannerContent1.setOrientation(LinearLayout.HORIZONTAL);
        bannerContent.addView(bannerContent1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        bannerContent2 = new LinearLayout(getContext());
        bannerContent2.setOrientation(LinearLayout.HORIZONTAL);
        bannerContent.addView(bannerContent2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        bannerContent3 = new LinearLayout(getContext());
        bannerContent3.setOrientation(LinearLayout.HORIZONTAL);
        bannerContent.addView(bannerContent3, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private void createPageBar() {
        if (pageBar == null) {
            pageBar = new LinearLayout(getContext());
            pageBar.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pageBar.setLayoutParams(params);

            // The page bar is added to the parent, not to this view, so it stays fixed while the
            // strip scrolls; the RelativeLayout rules only take effect if the parent is a
            // RelativeLayout.
            ViewGroup parentView = (ViewGroup)getParent();
            parentView.addView(pageBar);
        }
    }

    /**
     * An empty list produces no callbacks, so nothing is ever built. Either callback can complete
     * the count, so the strip is built after the last request reports, whatever the mix of
     * successes and failures.
     */
    public void initBanner(List<LBMoreGameData.BannerInfo> bannerInfoList, LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder) {
        this.bannerInfoList = bannerInfoList;
        this.apkServiceBinder = apkServiceBinder;
        bannerBitmapOKCount = bannerBitmapNGCount = 0;
        for (int i = 0; i < bannerInfoList.size(); ++i) {
            LBMoreGameData.BannerInfo bannerInfo = bannerInfoList.get(i);
            bannerInfo.getIconBitmap(new LBMoreGameData.GetIconBitmapCallback() {
                @Override
                public void onCompleted(LBMoreGameData.AppInfo appInfo, Bitmap iconBitmap, boolean isCache) {
                    ++bannerBitmapOKCount;
                    if (bannerBitmapOKCount + bannerBitmapNGCount >= LBMoreGameBannerView.this.bannerInfoList.size()) {
                        initBanner();
                    }
                }

                @Override
                public void onFailed(LBMoreGameData.AppInfo appInfo) {
                    ++bannerBitmapNGCount;
                    if (bannerBitmapOKCount + bannerBitmapNGCount >= LBMoreGameBannerView.this.bannerInfoList.size()) {
                        initBanner();
                    }
                }
            });
        }
    }

    private void initBanner() {
        // A non-zero pageCount means the strip is already built. With no successful bitmap there
        // is nothing to show.
        if (pageCount != 0 || bannerBitmapOKCount == 0)
            return;

        pageCount = 0;
        currentPageIdx = 0;
        createPageBar();

        int dotSize = WJUtils.dip2px(getContext(), 10);
        int dotMarginLeft = WJUtils.dip2px(getContext(), 2);
        int dotMarginBottom = WJUtils.dip2px(getContext(), 3);
        int idx = 0;
        for (int i = 0; i < bannerInfoList.size(); ++i) {
            LBMoreGameData.BannerInfo bannerInfo = bannerInfoList.get(i);
            // Only banners with a cached bitmap become pages, so page indexes, pagesWidth entries
            // and dots all stay aligned in list order.
            if (null != bannerInfo.getIconBitmapCache()) {
                // Only the first block's copy is flagged, so blockWidth and pagesWidth are
                // measured once.
                bannerContent1.addView(createBannerItem(bannerInfo, true));
                bannerContent2.addView(createBannerItem(bannerInfo, false));
                bannerContent3.addView(createBannerItem(bannerInfo, false));

                ImageView dotImageView = new ImageView(getContext());
                dotImageView.setBackgroundColor(Color.TRANSPARENT);
                dotImageView.setImageResource((idx == 0) ? R.drawable.moregame_dot_white : R.drawable.moregame_dot_gray);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
                params.setMargins(dotMarginLeft, 0, 0, dotMarginBottom);
                pageBar.addView(dotImageView, params);

                ++pageCount;
                ++idx;
            } else {
                WJLog.LOGD("lbmoregame banner load failed:" + bannerInfo.getIconUrl());
            }
        }

        // Applies a pending scroll position after the content has been relaid out. Both the
        // initial centring and the block rotation in checkMoveBlock rely on this.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isWaitLayoutChangedToSetPos) {
                    isWaitLayoutChangedToSetPos = false;
                    scrollTo(waitLayoutChangedToSetPosX, 0);
                }
            }
        });
        // Centres page 0 of the middle block. For example, with two 1084 px pages and a 4 px
        // spacing, blockWidth is 2168, and on a 1080 px screen the result is 2168 + 540 - 540 =
        // 2168.
        int defaultX = blockWidth + getBlockPageX(0) - WJUtils.getScreenSize().x / 2;
        startWaitLayoutChangedToSetPos(defaultX);

        // A single page never auto-scrolls, and onTouchEvent ignores touches for it.
        if (pageCount > 1) {
            startAutoScroll();
        }
    }

    private View createBannerItem(LBMoreGameData.BannerInfo bannerInfo, boolean isFirst) {
        FrameLayout frameLayout = new FrameLayout(getContext());
        int bannerSpace = WJUtils.dip2px(getContext(), BANNER_SPACE);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        frameParams.setMargins(0, 0, bannerSpace, 0);
        frameLayout.setLayoutParams(frameParams);

        Bitmap bitmap = bannerInfo.getIconBitmapCache();
        ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        int w;
        // In landscape the height is fixed at BANNER_HEIGHT and the width follows the aspect
        // ratio: a 640x200 bitmap at 300 px height gives w = 960. In portrait the width is the
        // screen width, and the first bitmap's ratio sets the shared height: a 1080 px screen and
        // a 640x200 bitmap give a height of 337.
        if (WJUtils.isLandscape()) {
            if (bannerHeight == 0) {
                bannerHeight = WJUtils.dip2px(getContext(), BANNER_HEIGHT);
            }
            w = (int)((float)bitmap.getWidth() / bitmap.getHeight() * bannerHeight);
        } else {
            w = WJUtils.getScreenSize().x;
            if (bannerHeight == 0) {
                bannerHeight = (int)((float)bitmap.getHeight() / bitmap.getWidth() * w);
            }
        }

        // A tap on the image acts like a tap on the item's download button.
        imageView.setOnClickListener(imageViewClickListener);
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(w, bannerHeight));

        LBMoreGameBannerDownloadButton downloadButton = new LBMoreGameBannerDownloadButton(getContext());
        downloadButton.setId(DOWNLOAD_BUTTON_ID);
        int buttonSize = WJUtils.dip2px(getContext(), BANNER_DOWNLOAD_BUTTON_SIZE);
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.RIGHT);
        frameLayout.addView(downloadButton, btnParams);
        downloadButton.init(bannerInfo, apkServiceBinder);

        // The trailing margin counts as part of the page, which is why getBlockPageX later
        // subtracts half a spacing.
        w += bannerSpace;
        if (isFirst) {
            blockWidth += w;
            pagesWidth.add(w);
        }

        return frameLayout;
    }

    private void startWaitLayoutChangedToSetPos(int x) {
        this.isWaitLayoutChangedToSetPos = true;
        this.waitLayoutChangedToSetPosX = x;
    }

    private void stopWaitLayoutChangedToSetPos() {
        this.isWaitLayoutChangedToSetPos = false;
    }

    public void showCurrentPage() {
        showPage(currentPageIdx);
    }

    public void showNextPage() {
        // Going past the last page wraps to 0, and showPage then moves into the next block so the
        // strip keeps going forward.
        int idx = currentPageIdx + 1;
        if(idx >= pageCount)
            idx = 0;
        showPage(idx);
    }

    public void showPrevPage() {
        int idx = currentPageIdx - 1;
        if(idx < 0)
            idx = pageCount - 1;
        showPage(idx);
    }

    private int getPageIdxByScrollCurrentPos() {
        int screenWidth = WJUtils.getScreenSize().x;
        int showingCenterX = getScrollX() + screenWidth / 2;
        return getPageIdxByPos(showingCenterX);
    }

    private int getPageIdxByPos(int x) {
        // Works on the position within a block and returns the first page whose cumulative right
        // edge passes it. With pages of 400 and 600 px, x = 1450 gives 450, which is page 1.
        int showingPageX = x % blockWidth;
        int showingPageIdx = 0;
        int w = 0;
        for (int i = 0; i < pageCount; ++i) {
            w += pagesWidth.get(i).intValue();
            if (w > showingPageX) {
                showingPageIdx = i;
                break;
            }
        }

        return showingPageIdx;
    }

    /**
     * Returns the x of a page's image centre within a block. With pages of 400 and 600 px and a 4
     * px spacing, page 1 gives 1000 - 300 - 2 = 698, the middle of the 400..996 image.
     */
    private int getBlockPageX(int toPageIdx) {
        int toPageX = 0;
        for (int i = 0; i < pageCount; ++i) {
            toPageX += pagesWidth.get(i).intValue();
            if (i == toPageIdx) {
                toPageX -= pagesWidth.get(i).intValue() / 2;
                break;
            }
        }

        // 页面宽度包含了banner间隔，需要减去半个banner间隔
        toPageX -= WJUtils.dip2px(getContext(), BANNER_SPACE) / 2;

        return toPageX;
    }

    private int getBlockIdxByScrollCurrentPos() {
        int screenWidth = WJUtils.getScreenSize().x;
        int showingCenterX = getScrollX() + screenWidth / 2;
        return getBlockIdxByPos(showingCenterX);
    }

    private int getBlockIdxByPos(int x) {
        // Blocks are numbered 0 to 2 from the left; the centre of the viewport should stay in
        // block 1.
        return x / blockWidth;
    }

    public void showPage(int toPageIdx) {
        currentPageIdx = toPageIdx;

        // Uses the block under the screen centre, so the target page is taken from the block
        // currently in view.
        int showingBlock = getBlockIdxByScrollCurrentPos();
        int toBlock = showingBlock;
        // 切换到第0页时滚动到下一个区块
        if (0 == toPageIdx) {
            // Page 0 is the first item of a block, so reaching it from the last page means moving
            // into the next block; wrapping from block 2 to 0 only occurs if no rotation has
            // happened.
            if (++toBlock >= 3)
                toBlock = 0;
        }
        int toPageX = getBlockPageX(toPageIdx);

        int screenWidth = WJUtils.getScreenSize().x;
        int toX = blockWidth * toBlock + toPageX;
        // 显示方式：目标页居中
        toX -= screenWidth / 2;
        smoothScrollTo(toX,0);
        // Once this smooth scroll settles, checkMoveBlock moves the view back to the middle block.
        startWaitScrollStopped(WaitScrollStoppedStatus.WaitAutoScrollStopped);

        refreshPageDot();
    }

    private void refreshPageDot() {
        // Only the old and new dots change; the rest already show gray.
        if (pageBarShowingIdx != currentPageIdx) {
            ImageView imgView0 = (ImageView)pageBar.getChildAt(pageBarShowingIdx);
            imgView0.setImageResource(R.drawable.moregame_dot_gray);
            ImageView imgView = (ImageView)pageBar.getChildAt(currentPageIdx);
            imgView.setImageResource(R.drawable.moregame_dot_white);

            pageBarShowingIdx = currentPageIdx;
        }
    }

    /**
     * Moving a whole block from one end to the other and shifting scrollX by blockWidth leaves the
     * same pixels on screen. This is what lets scrolling go on without end in either direction.
     */
    private void checkMoveBlock() {
        int blockIdx = getBlockIdxByScrollCurrentPos();
        if (blockIdx == 1)
            return;

        int newX = getScrollX();
        // When the view is in the left block, the right block moves to the front, so everything
        // shifts right by one block.
        if (blockIdx == 0) {
            newX += blockWidth;
            View v = bannerContent.getChildAt(2);
            // 改变scrollX，必须等待布局变化完成
            startWaitLayoutChangedToSetPos(newX);
            bannerContent.removeViewAt(2);
            // The flag is set again after each change so the layout listener still applies newX
            // after the final relayout.
            startWaitLayoutChangedToSetPos(newX);
            bannerContent.addView(v, 0);
        } else if (blockIdx == 2) {
            newX -= blockWidth;
            View v = bannerContent.getChildAt(0);
            startWaitLayoutChangedToSetPos(newX);
            bannerContent.removeViewAt(0);
            startWaitLayoutChangedToSetPos(newX);
            bannerContent.addView(v);
        }
        scrollTo(newX, 0);
    }

    private void startWaitScrollStopped(WaitScrollStoppedStatus status) {
        waitScrollStoppedStatus = status;
        // Debounces scroll stops: onScrollChanged keeps pushing the check back, so it only runs
        // 100 ms after the last scroll change.
        postDelayed(scrollStoppedRunnable, 100);
    }

    private void stopWaitScrollStopped() {
        waitScrollStoppedStatus = WaitScrollStoppedStatus.None;
        removeCallbacks(scrollStoppedRunnable);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (waitScrollStoppedStatus != WaitScrollStoppedStatus.None) {
            removeCallbacks(scrollStoppedRunnable);
            postDelayed(scrollStoppedRunnable, 100);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While a snap correction is running, touches are refused so the user cannot interrupt it;
        // the correction-stop branch turns touch back on.
        if(pageCount <= 1 || isTouchScrollPaused)
            return false;

        // Only the first event of a drag finds auto-scroll still running, so startTouchScrollX
        // records where the drag began and later MOVE events leave it alone.
        if (isAutoScroll && (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE)) {
            stopAutoScroll();
            // 取消所有的自动纠正动作
            stopWaitScrollStopped();
            stopWaitLayoutChangedToSetPos();

            startTouchScrollX = getScrollX();
        } else if (!isAutoScroll && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            // 停止滚动后，会自动纠正滚动位置，纠正过程中不接受Touch操作，直到滚动停止后，回调会把isTouchScrollPaused状态改回，从而能继续接受touch操作。
            pauseTouchScroll();

            startWaitScrollStopped(WaitScrollStoppedStatus.WaitTouchScrollStopped);
        }

        return super.onTouchEvent(ev);
    }

    private void pauseTouchScroll() {
        isTouchScrollPaused = true;
    }

    private void resumeTouchScroll() {
        isTouchScrollPaused = false;
    }

    private void startAutoScroll() {
        if (!isAutoScroll) {
            postDelayed(autoScrollRunnable, AUTO_SCROLL_TIME);
            isAutoScroll = true;
        }
    }

    private void stopAutoScroll() {
        removeCallbacks(autoScrollRunnable);
        isAutoScroll = false;
    }

    private OnClickListener imageViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The image and its download button are siblings inside the same item frame.
            LBMoreGameBannerDownloadButton btn = (LBMoreGameBannerDownloadButton)((ViewGroup)(v.getParent())).findViewById(DOWNLOAD_BUTTON_ID);
            btn.onClick(btn);
        }
    };

    private Runnable scrollStoppedRunnable = new Runnable() {
        @Override
        public void run() {
            // The status is cleared before the branches run, so a branch that starts a new wait
            // sets its own status.
            WaitScrollStoppedStatus status = waitScrollStoppedStatus;
            waitScrollStoppedStatus = WaitScrollStoppedStatus.None;
            if (status == WaitScrollStoppedStatus.WaitAutoScrollStopped) {
                checkMoveBlock();
            } else if (status == WaitScrollStoppedStatus.WaitTouchScrollStopped) {
                int screenWidth = WJUtils.getScreenSize().x;
                int scrollXScreenOffset = screenWidth / 2;
                int scrollX = getScrollX();
                int subPx = getScrollX() - startTouchScrollX;

                int subdp = WJUtils.px2dip(getContext(), subPx);
                // Past 30 dp the target is the neighbouring page, found by starting from the
                // screen centre at touch start and moving by half of each page's width. For
                // example, with 1084 px pages, a 1080 px screen and a start of 2168, a 200 px drag
                // moves the centre from 2708 to 2708 + 542 + 542 = 3792, which is page 1 of block
                // 1.
                if (Math.abs(subdp) > 30) {
                    // 大于30dp，切换当前页面
                    int startTouchX = startTouchScrollX + scrollXScreenOffset;
                    int startTouchPageIdx = getPageIdxByPos(startTouchX);
                    // A positive difference means the content was dragged left, so the next page
                    // is chosen.
                    if (subdp > 0) {
                        int newPageIdx = startTouchPageIdx + 1;
                        if (newPageIdx >= pageCount)
                            newPageIdx = 0;
                        scrollX = startTouchX + pagesWidth.get(startTouchPageIdx).intValue() / 2 + pagesWidth.get(newPageIdx).intValue() / 2;
                    } else {
                        int newPageIdx = startTouchPageIdx - 1;
                        if (newPageIdx < 0)
                            newPageIdx = pageCount - 1;
                        scrollX = startTouchX - (pagesWidth.get(startTouchPageIdx).intValue() / 2 + pagesWidth.get(newPageIdx).intValue() / 2);
                    }
                } else {
                    // 不够30dp，保持当前页面
                    scrollX += scrollXScreenOffset;
                }

                // Snaps the chosen centre to its page's centre in the same block; 3792 maps to
                // 2168 + 1624, and the final scroll is 3792 - 540 = 3252.
                int block = getBlockIdxByPos(scrollX);
                int pageX = getBlockPageX(getPageIdxByPos(scrollX));
                scrollX = blockWidth * block + pageX;

                // 显示方式：目标页居中
                scrollX -= scrollXScreenOffset;

                smoothScrollTo(scrollX, 0);
                startWaitScrollStopped(WaitScrollStoppedStatus.WaitCorrectScrollStopped);
            } else if (status == WaitScrollStoppedStatus.WaitCorrectScrollStopped) {

                // The page index is read back from the final scroll position, so dots and
                // auto-scroll continue from the page the user landed on.
                currentPageIdx = getPageIdxByScrollCurrentPos();
                refreshPageDot();

                startAutoScroll();
                checkMoveBlock();

                resumeTouchScroll();    // 已纠正显示位置，可继续接受touch操作
            }
        }
    };

    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            LBMoreGameBannerView.this.showNextPage();
            // Reposts itself, so auto-scroll continues until stopAutoScroll or a detach removes the
            // callback.
            LBMoreGameBannerView.this.postDelayed(autoScrollRunnable, AUTO_SCROLL_TIME);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A strip attached again, by a list row that takes it back, resumes its auto-scroll.
        if (isAutoScroll) {
            removeCallbacks(autoScrollRunnable);
            postDelayed(autoScrollRunnable, AUTO_SCROLL_TIME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // isAutoScroll stays set, so onAttachedToWindow can start the cycle again.
        removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void fling(int velocityX) {
        // Fling momentum is dropped, so a swipe ends where the finger lifts and the snap logic
        // picks the page.
        super.fling(0);
    }
}
