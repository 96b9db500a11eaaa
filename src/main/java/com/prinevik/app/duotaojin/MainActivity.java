/*
 * Hosts three tab pages (home, game list, mine) in one container with a WebView overlay above
 * them, and acts as the game list's listener. onCreate adds all three fragments once. After that,
 * a tab switch only shows one page and hides the others, so each page keeps its views and state.
 * Showing the mine page always refreshes its login status, and so does returning to this activity
 * while that page is visible. openWebView and downloadApk are public entry points; back closes the
 * overlay before it leaves the activity.
 */
package com.prinevik.app.duotaojin;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prinevik.app.duotaojin.dummy.DummyContent.DummyItem;
import com.prinevik.app.duotaojin.ui.home.HomeFragment;
import com.prinevik.app.duotaojin.ui.mine.MineFragment;

public class MainActivity extends AppCompatActivity implements GameItemFragment.OnListFragmentInteractionListener {

    /**
     * The order must match the fragments array, because onCreate binds TAB_IDS[i] to fragments[i]:
     * home, game, mine.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_home, R.id.main_tab_game, R.id.main_tab_mine};

    Fragment[] fragments;
    MineFragment mineFragment;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.main_webview);
        webView.setWebViewClient(new WebViewClient());

        mineFragment = MineFragment.newInstance();
        fragments = new Fragment[]{new HomeFragment(), new GameItemFragment(), mineFragment};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.add(R.id.main_container, fragment);
        }
        // commitNow applies the adds at once, so the show/hide transaction in showFragment runs on
        // fragments that are already in the manager.
        transaction.commitNow();
        showFragment(fragments[0]);

        for (int i = 0; i < TAB_IDS.length; i++) {
            final Fragment fragment = fragments[i];
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The identity check picks out the MineFragment instance, so that this tab
                    // also refreshes login state instead of only being shown.
                    if (fragment == mineFragment) {
                        showMineFragment();
                    } else {
                        showFragment(fragment);
                    }
                }
            });
        }
    }

    // 回到本页时刷新我的页面的登录状态
    @Override
    protected void onResume() {
        super.onResume();
        // Only a visible mine page is refreshed here; when it is hidden, the refresh waits until
        // its tab is tapped.
        if (!mineFragment.isHidden()) {
            showMineFragment();
        }
    }

    private void showFragment(Fragment shown) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment == shown) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitNow();
    }

    // 显示我的页面
    public void showMineFragment() {
        showFragment(mineFragment);
        mineFragment.updateLoginStatus();
    }

    public void openWebView(String url) {
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    public void downloadApk(String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file takes the URL's last path segment as its name in the public Downloads folder,
        // so .../Public/app.apk is saved as app.apk; the notification stays after the download
        // completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    @Override
    public void onBackPressed() {
        // Back hides the WebView but doesn't clear it; the next openWebView call loads its page
        // over the old one.
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onListFragmentInteraction(DummyItem item) {
        onJump2Reg();
    }

    @Override
    public void onJump2Reg() {
        startActivity(new Intent(this, RegisterActivity.class));
    }
}
