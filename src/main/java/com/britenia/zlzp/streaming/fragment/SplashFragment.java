/*
 * Splash screen fragment: its view is inflated from fragment_splash, and creating it sets the
 * status bar to white.
 */
package com.britenia.zlzp.streaming.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.zlzp.streaming.R;
import com.britenia.zlzp.streaming.utils.StatusBarUtil;

public class SplashFragment extends BaseFragment {

    public static  BaseFragment newInstance(){
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // attachToRoot is false because the fragment manager attaches the returned view to
         // container itself.
         return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       StatusBarUtil.setColor(getActivity(),Color.WHITE);
    }

}
