/*
 * Lets plug-ins lay native views over the host page, each placed by a rectangle and stacked by
 * zIndex.
 */
package com.britenia.plugin.core;

import android.graphics.Rect;
import android.view.View;

/**
 * 宿主提供的原生视图容器，插件通过它在页面上叠加View
 */
public interface IViewContainer {
    boolean addView(View view, Rect position, int zIndex);

    // 容器在屏幕上的位置
    Rect getPosition();

    boolean removeView(View view);

    boolean resize(View view, Rect position);
}
