/*
 * Builds the main screen in code: a full-size AndroidWebView that loads the index URL from
 * IndexUrlHelper, with an overlay FrameLayout on top that is handed to ContainerViewImpl. A
 * file-chooser request from the page first asks for storage read permission through PermissionKit,
 * then launches the chooser intent for a result; that result returns through onActivityResult to
 * the current FileChooserHelper, which answers the page's callback. Pause, resume and destroy
 * drive the WebView's timers and teardown, and goBack lets the page take the back key.
 */
package com.britenia.zlzp.streaming.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.britenia.zlzp.streaming.IndexUrlHelper;
import com.britenia.zlzp.streaming.utils.PermissionKit;
import com.britenia.zlzp.streaming.utils.StatusBarUtil;
import com.britenia.zlzp.streaming.view.AndroidWebView;
import com.britenia.zlzp.viewcontainer.ContainerViewImpl;

public class MainFragment extends BaseFragment {
    /**
     * Shared counter for chooser request codes: the first helper gets 10000, the next 10001, and
     * so on across all MainFragment instances.
     */
    private static int requestCode = 10000;
    private AndroidWebView webView;
    private FrameLayout containerView;
    private FrameLayout root;

    public static BaseFragment newInstance(){
        return new MainFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root must exist before the two init calls, which add their views to it; the WebView is
        // added first, so the overlay is drawn above it.
        root=new FrameLayout(getContext());
        initWebView();
        initOutViewContainer(getContext());
        startLoadPage();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setColor(getActivity(), Color.parseColor("#135aa9"),40);
    }

    /**
     * 初始化webView
     */
    private void initWebView(){
        webView = new AndroidWebView(getContext()){
            @Override
            protected boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Routes the page's chooser request to the fragment, which owns the permission
                // request and the activity result.
                return MainFragment.this.onShowFileChooser(view,filePathCallback, fileChooserParams);
            }
        };
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(webView,layoutParams);

    }

    /**
     * 初始化覆盖层
     */
    private void initOutViewContainer(Context context){
        containerView = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(containerView,layoutParams);
        ContainerViewImpl.I().setContainer(containerView);
    }




    /**
     * Only the latest request is kept; a new chooser request replaces the previous helper.
     */
    private FileChooserHelper chooserHelper;
    /**
     * 显示上传文件对话框
     */
    private boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
        chooserHelper=new FileChooserHelper(filePathCallback,fileChooserParams);

        // Denial and never-ask-again both answer the callback with null, which the page treats as
        // a cancelled chooser.
        PermissionKit.requestPermission(getActivity(),new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionKit.IPermissionResultListener() {
            @Override
            public void onGranted() {
                chooserHelper.pickFile();
            }

            @Override
            public void onDenied(String perm) {
                filePathCallback.onReceiveValue(null);
            }

            @Override
            public void onNeverAskAgain(String perm) {
                filePathCallback.onReceiveValue(null);
                PermissionKit.showPermissionRationale(getContext(),"当前应用缺少【存储】访问权限。\n请在系统设置中\"应用权限\"打开所需权限。");
            }
        });

        // Returning true tells WebView that the callback will be answered, which each permission
        // branch does.
        return true;
    }




    private class FileChooserHelper  {
        private int requestCode=0;
        private ValueCallback<Uri[]> filePathCallback;
        private WebChromeClient.FileChooserParams params;
        public FileChooserHelper(ValueCallback<Uri[]> filePathCallback ,WebChromeClient.FileChooserParams params){
            this.filePathCallback=filePathCallback;
            this.params=params;
            this.requestCode= MainFragment.requestCode++;
        }
        public int getRequestCode(){
            return requestCode;
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Uri[] uris = null;
            // A result with another request code or without RESULT_OK still answers the callback,
            // but with null.
            if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
                uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
            if (this.filePathCallback != null) {
                this.filePathCallback.onReceiveValue(uris);
                // Cleared after one answer, so a later result reaching the same helper delivers
                // nothing.
                this.filePathCallback = null;
            }
        }



        public void pickFile() {

            Intent intent = params.createIntent();
            // The fragment's own startActivityForResult is used, so the result arrives in
            // MainFragment.onActivityResult.
            startActivityForResult(intent, requestCode);

        }
    }


    /**
     * 加载页面
     */
    private void startLoadPage() {
        if (webView != null) {
            String url = IndexUrlHelper.getIndexUrl();

            webView.loadUrl(url);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // pauseTimers and resumeTimers act on all WebViews in the process, not only this one.
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {

            webView.resumeTimers();
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.stopLoading();

            webView.removeAllViews();
            // Detached from root before destroy so the view hierarchy no longer holds a destroyed
            // WebView.
            root.removeView(webView);
            webView.destroy();
            // From here on onPause, onResume and goBack see null and skip the WebView.
            webView = null;
        }
        if (containerView != null) {
            containerView.removeAllViews();
            containerView = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(chooserHelper!=null){
            chooserHelper.onActivityResult(  requestCode,   resultCode,   data);
        }
    }

    @Override
    public boolean goBack() {
        if (webView != null) {
            //返回键退回
            return webView.checkAndGoBack();
        } else {
            // Reached once onDestroy has nulled webView; the base false reports back as not
            // handled.
            return super.goBack();
        }
    }
}
