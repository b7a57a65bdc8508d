/*
 * Shows an HTML string from the intent extra data1 in a WebView with JavaScript and zoom enabled.
 * On first creation it also shows a welcome dialog when the boolean extra data is true. Back, the
 * home button and the Cancel item all leave through returnToHome, which opens HomeActivity and
 * finishes this screen.
 */
package com.welbelix.sync.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.common.AppLogger;
import com.welbelix.sync.ui.dialog.MessageDialog;

public class HTMLActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_activity);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);


        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        String data = getIntent().getStringExtra("data1");
        // With a null base URL the content loads with an about:blank origin.
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", "UTF-8");
        // Skipped after recreation because the fragment manager restores a dialog that was already
        // shown.
        if(savedInstanceState == null && getIntent().getBooleanExtra("data", false)){
            String appName = getString(R.string.app_name_);
            // The welcome text is formatted with the app name.
            MessageDialog message = MessageDialog.newInstance(appName, String.format(getString(R.string.welcom_msg), appName), R.drawable.ic_info_outline_black_24dp);
            message.show(getSupportFragmentManager().beginTransaction(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.html_view_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and Cancel are consumed; any other item returns false for default handling.
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                AppLogger.debug("HTMLViewActivity", "android.R.id.home");
                returnToHome();
                break;

            case R.id.menuCancel:
                returnToHome();
                break;
            default:
                res = false;
        }
        return res;
    }

    /**
     * Starts HomeActivity before finishing so that screen takes over.
     */
    private void returnToHome(){
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onBackPressed(){
        returnToHome();
    }
}
