/*
 * Singleton container that places externally supplied views inside one FrameLayout at absolute
 * rectangles, using size and left/top margins. A ViewInfo list, kept sorted by z index, gives each
 * view's child index, so higher z indexes are drawn above lower ones. setContainer must run before
 * addView can attach anything. Views removed through the container or by any other means are
 * dropped from the list through the hierarchy listener. Apart from setContainer, every public
 * operation requires the main thread; resize checks the thread only when both of its arguments are
 * non-null.
 */
package com.britenia.zlzp.viewcontainer;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.plugin.core.IViewContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContainerViewImpl implements IViewContainer, ViewGroup.OnHierarchyChangeListener {
    private static final String TAG = "ContainerViewImpl";

    private FrameLayout     mContainer;

    /**
     * Sorted ascending by z index. Each position is also the child index that innerAddView used
     * for that view.
     */
    private List<ViewInfo> viewInfoList;
    private ContainerViewImpl() {
        viewInfoList = new ArrayList<>();
    }

    private static class Holder {
        /**
         * Created on first access of I() through the holder-class idiom.
         */
        private static ContainerViewImpl INSTANCE = new ContainerViewImpl();
    }
    public static ContainerViewImpl I() {
        return Holder.INSTANCE;
    }

    public void setContainer(FrameLayout container) {
        if (null == container) {
            throw new NullPointerException("container is null.");
        }

        mContainer = container;
        // Entries from before this container, refused or in an earlier one, are dropped, so each
        // position in viewInfoList stays a child index here.
        viewInfoList.clear();
        // Posted so the logged rectangle is read on a later main-loop turn, after the container
        // may have been laid out. Before layout, width and height are zero.
        mContainer.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setContainer position: " + ContainerViewImpl.this.getPosition());
            }
        });

        mContainer.setOnHierarchyChangeListener(this);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        Log.d(TAG, "onChildViewAdded");
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        Log.d(TAG, "onChildViewRemoved");
        // 如果移除的view在视图表中，则从视图表中移除
        ViewInfo viewInfo = findViewInfoByView(child);
        if(viewInfo != null) {
            viewInfoList.remove(viewInfo);
        }
    }

    @Override
    public boolean addView(View target, Rect position, int zIndex) {
        assertMainThread();
        ViewInfo viewInfo = new ViewInfo(SystemClock.uptimeMillis(), target, position, zIndex);

        // 插入到视图表中
        insertAndSort(viewInfo);

        return innerAddView(viewInfo);
    }

    @Override
    public Rect getPosition() {
        assertMainThread();
        if (mContainer != null) {
            int[] location = new int[2];
            // The returned rectangle is in screen coordinates, with the right and bottom edges
            // computed from the current width and height.
            mContainer.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            int w = mContainer.getWidth();
            int h = mContainer.getHeight();
            return new Rect(x, y, x+w, y+h);
        }
        return null;
    }

    @Override
    public boolean removeView(View target) {
        assertMainThread();
        if (mContainer != null) {
            // 查找对应的视图信息
            ViewInfo viewInfo = findViewInfoByView(target);
            // Views not added through addView are left untouched, and false is returned.
            if(viewInfo == null) return false;

            // 移除
            viewInfoList.remove(viewInfo);
            mContainer.removeView(target);

            return true;
        }
        return false;
    }

    @Override
    public boolean resize(View subject, Rect position) {
        if (subject != null && position != null) {
            assertMainThread();
            // 查找对应的视图信息
            ViewInfo viewInfo = findViewInfoByView(subject);
            if(viewInfo == null) return false;

            // Updates the stored rectangle before the layout params are checked. Only FrameLayout
            // params are rewritten; any other type returns false.
            viewInfo.setCurPos(position);
            ViewGroup.LayoutParams layoutParams = subject.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                layoutParams.height = position.height();
                layoutParams.width = position.width();
                ((FrameLayout.LayoutParams) layoutParams).leftMargin = position.left;
                ((FrameLayout.LayoutParams) layoutParams).topMargin = position.top;
                subject.setLayoutParams(layoutParams);
                subject.requestLayout();

                return true;
            }
        }
        return false;
    }

    private boolean innerAddView(ViewInfo info) {
        if (mContainer == null) {
            Log.w(TAG, "innerAddView::mContainer is null");
            return false;
        }
        Rect pos = info.getCurPos();
        // Position becomes size plus left/top margins, so a rect (10,20,110,220) gives a 100x200
        // view offset 10 right and 20 down inside the container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pos.width(), pos.height());
        layoutParams.leftMargin = pos.left;
        layoutParams.topMargin = pos.top;

        mContainer.addView(info.getView(), getViewIndex(info), layoutParams);
        Log.d(TAG, "addView OK.");
        return true;
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("not the ui thread.");
        }
    }

    private void insertAndSort(ViewInfo viewInfo) {
        viewInfoList.add(viewInfo);
        // Collections.sort is stable, so views with equal z index stay in insertion order. The
        // newest one therefore gets the highest index and is drawn on top of its peers.
        Collections.sort(viewInfoList, new Comparator<ViewInfo>() {
            @Override
            public int compare(ViewInfo o1, ViewInfo o2) {
                if(o1.getZIndex() > o2.getZIndex()) return 1;
                else if(o1.getZIndex() < o2.getZIndex()) return -1;
                else return 0;
            }
        });
    }

    private int getViewIndex(ViewInfo info) {
        // Example: with z indexes [1, 3] already listed, adding z 2 sorts to [1, 2, 3]. The new
        // view is inserted at child index 1, above z 1 and below z 3.
        return viewInfoList.indexOf(info);
    }

    private ViewInfo findViewInfoByView(View view) {
        for(ViewInfo viewInfo : viewInfoList) {
            // Matches by identity, so only the exact View instance passed to addView is found.
            if(viewInfo.getView() == view) {
                return viewInfo;
            }
        }
        return null;
    }
}
