/*
 * Record of one view placed in the container: when it was added, the view itself, its z index, and
 * its starting and current rectangles.
 */
package com.britenia.zlzp.viewcontainer;

import android.graphics.Rect;
import android.view.View;

public class ViewInfo {
    private long addTime;
    /**添加的View*/
    private View view;

    /**初始化位置*/
    private Rect initPos;
    /**当前位置*/
    private Rect curPos;
    /**层级*/
    private int zIndex;

    public ViewInfo(long addTime, View view, Rect pos, int zIndex) {
        this.addTime = addTime;
        this.view = view;

        this.zIndex = zIndex;
        // Copies the caller's rectangle, so later changes to it do not move initPos. curPos starts
        // as the same object as initPos, until setCurPos replaces the reference.
        this.initPos = new Rect(pos);
        this.curPos = this.initPos;
    }

    public void setCurPos(Rect curPos) {
        this.curPos = curPos;
    }

    public View getView() {
        return view;
    }

    public int getZIndex() {
        return zIndex;
    }

    public long getAddTime() {
        return addTime;
    }

    public Rect getCurPos() {
        return curPos;
    }
}
