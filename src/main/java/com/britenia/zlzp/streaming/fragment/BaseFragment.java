/*
 * Base fragment whose goBack returns false unless a subclass handles back.
 */
package com.britenia.zlzp.streaming.fragment;

import androidx.fragment.app.Fragment;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {
    public boolean goBack() {

        return false;
    }



}
