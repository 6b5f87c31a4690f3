/*
 * Sets up the main screen: a toolbar, two ad views that stay hidden until their listeners report a
 * load, and an interstitial object that gets one request at startup. It then checks whether the
 * package com.dorrario.hd.themes is installed. If it is, the activity disables its own launcher
 * component and rewrites the details text and the button label. The button label is the only state
 * the click handler reads: a label of "DOWNLOAD NOW" opens the store page for that package, and
 * any other label launches that package's ThemeActivity. In both branches, after the launch,
 * mInterstitialAd.b() runs only when mInterstitialAd.a() returns true.
 */
package com.dorrario.hd.ios.themeos7;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.g;
import com.google.android.gms.ads.h;
import com.google.android.gms.ads.i;
import com.google.android.gms.ads.j;

public class MainActivity extends AppCompatActivity {

    Button btn_download;
    TextView txt_details;
    g mInterstitialAd;
    Toolbar toolbar;
    i mVideoController;
    LinearLayout lout_call_icon_dependency;
    /**
     * Stays null until onCreate assigns it, just before the package check that uses it.
     */
    private PackageManager packageManager = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);


        lout_call_icon_dependency = (LinearLayout) findViewById(R.id.lout_call_icon_dependency);
        btn_download = (Button) findViewById(R.id.btn_download);
        txt_details = (TextView) findViewById(R.id.txt_details);

        final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.NativeadView);
        c_2 adRequest = new c_2.a()
                .b("9C7EDF9236FE42147D1F7317080B1055")
                .a();
        adView.a(adRequest);
        // The view starts hidden, and only onAdLoaded below makes it visible; onAdFailedToLoad
        // only calls super, so a failed load leaves it hidden.
        adView.setVisibility(View.GONE);

        adView.setVideoOptions(new j.a()
                .a(true)
                .a());

        mVideoController = adView.getVideoController();
        // This callback only logs when video playback ends and does not change any view.
        mVideoController.a(new i.a() {
            @Override
            public void onVideoEnd() {
                Log.d("Ads", "Video playback is finished.");
                super.onVideoEnd();
            }
        });

        adView.setAdListener(new a_2() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {

                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });


        h.a(getApplicationContext(), getResources().getString(R.string.ad_app_id));

        final AdView mAdView = (AdView) findViewById(R.id.adView);
        c_2 adRequest1 = new c_2.a()
                .b("9C7EDF9236FE42147D1F7317080B1055")
                .a();
        mAdView.a(adRequest1);
        // This banner is hidden on the same terms as the native view: only onAdLoaded shows it.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new a_2() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });


        mInterstitialAd = new g(this);
        mInterstitialAd.a(getResources().getString(R.string.int_ad_unit_id));

        // This must come after mInterstitialAd is assigned, because requestNewInterstitial
        // dereferences that field.
        requestNewInterstitial();


        packageManager = getPackageManager();
        // isPackageInstalled reports only whether the package is present, not any version of it.
        // DONT_KILL_APP keeps this process running while its launcher component is disabled.
        if (isPackageInstalled("com.dorrario.hd.themes", packageManager)) {
            // Hide the launcher icon once the call screen app is present
            getPackageManager().setComponentEnabledSetting(new ComponentName(MainActivity.this, MainActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            txt_details.setText("Thank you for download theme for call screen. For apply this theme to call screen please open Call Screen > Call Screen Theme > INSTALLED Tab and select theme. **Note : App icon will hide automatically from launcher.");
            // The new label no longer matches "DOWNLOAD NOW", so later clicks take the else
            // branch. Any change to these strings must stay in step with the comparison in
            // onClick.
            btn_download.setText("Open Call Screen Theme");
        }

        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison ignores case, so a label of "Download Now" also takes the store
                // branch.
                if (btn_download.getText().toString().equalsIgnoreCase("DOWNLOAD NOW")) {

                    try {
                        // The market: scheme needs an app that can handle it. If none exists, the
                        // ActivityNotFoundException falls through to the http URL for the same
                        // package. That second call has no catch of its own.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.dorrario.hd.themes")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.dorrario.hd.themes")));
                    }
                    if (mInterstitialAd != null && mInterstitialAd.a()) {
                        mInterstitialAd.b();
                    }
                } else {
                    Intent i = new Intent();
                    i.setComponent(new ComponentName("com.dorrario.hd.themes", "com.dorrario.hd.themes.ThemeActivity"));
                    // The target activity belongs to another package, and FLAG_ACTIVITY_NEW_TASK
                    // starts it in its own task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("SelectTheme", true);
                    startActivity(i);

                    if (mInterstitialAd != null && mInterstitialAd.a()) {
                        mInterstitialAd.b();
                    }
                }


            }
        });


    }


    /**
     * Returns true unless getPackageInfo throws NameNotFoundException. The PackageInfo it returns
     * is thrown away, so the GET_ACTIVITIES flag has no effect on the result. For example, if
     * com.dorrario.hd.themes is absent, the catch sets installed to false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean installed = true;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    /**
     * Builds a new request on every call and passes it to mInterstitialAd.a. The field must be
     * non-null first; the only caller is onCreate, after the field is assigned.
     */
    private void requestNewInterstitial() {
        c_2 adRequest = new c_2.a()

                .b("9C7EDF9236FE42147D1F7317080B1055")
                .a();

        mInterstitialAd.a(adRequest);
    }
}
