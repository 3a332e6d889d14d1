/*
 * Hosts the broker section: a header with a back button and title, a four-tab RadioGroup, and a
 * content frame whose fragment is replaced whenever the checked tab changes. onCreate loads an
 * AuthenticationFragment carrying mid "isfirst". When that fragment reports a status 0 reply
 * through OnMClick(true), checking the second tab swaps in CommissionFragment. Tabs three and four
 * open only for a logged-in user whose saved status is 0, read from UserInfoUtils on each tab
 * change; otherwise the first tab is checked again, and the same listener reloads
 * AuthenticationFragment.
 */
package com.app.ui.broker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.app.app.ExitApplication;
import com.app.result.UserInfo;
import com.app.utils.DialogHelp;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

public class BrokerMainActivity extends FragmentActivity implements
        AuthenticationFragment.OnMClickListener {
    private ImageButton imgBtn;
    private TextView tvTitle;
    private RadioGroup rdogroup;
    private UserInfo info;

    /**
     * Sets the header title and the back button's visibility together; every tab passes VISIBLE.
     */
    private void mSetTitle(String title, int visibility) {
        tvTitle.setText(title);
        imgBtn.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.broke_main_activity);
        // initHeader must run before anything calls mSetTitle, because that method uses tvTitle
        // and imgBtn, which are bound there.
        initHeader();
        initTab();
        AuthenticationFragment mAuthFragment = new AuthenticationFragment();
        Bundle bundler = new Bundle();
        // Only this first instance gets "isfirst", so only it can switch to the second tab on its
        // own; instances created by the tab listener have no arguments.
        bundler.putString("mid", "isfirst");
        mAuthFragment.setArguments(bundler);
        changeFragment(mAuthFragment);
    }

    private void initHeader() {
        imgBtn = (ImageButton) findViewById(R.id.btnLeft);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrokerMainActivity.this.finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.tv_title);
        mSetTitle(getString(R.string.title_broke), View.VISIBLE);
    }

    /**
     * replace removes whatever fragment is in content_frame, and each tab switch passes a new
     * fragment except the fourth tab, which uses BrokerMyFragment.getInstance(). The commit is
     * scheduled, so the new fragment attaches on a later pass of the main thread.
     */
    private void changeFragment(Fragment fragment) {
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.content_frame, fragment).setTransitionStyle(
                FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    private void initTab() {
        rdogroup = (RadioGroup) findViewById(R.id.radio_group);
        rdogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Read on every change because AuthenticationFragment may have saved a new status
                // since the last tab switch.
                info = UserInfoUtils.getLoginInfo(ExitApplication.getInstance()
                        .getApplicationContext());

                switch (checkedId) {
                    case R.id.rdo_tab1:
                        changeFragment(new AuthenticationFragment());
                        mSetTitle(getString(R.string.title_broke), View.VISIBLE);
                        break;

                    case R.id.rdo_tab2:
                        changeFragment(new CommissionFragment());
                        mSetTitle(getString(R.string.title_broke_yjlp),
                                View.VISIBLE);
                        break;

                    case R.id.rdo_tab3:
                        // A user ID that is empty or "0" counts as not logged in, matching the
                        // check in AuthenticationFragment.onResume.
                        if (info != null
                                && !StringUtils
                                .isEmpty(info.getUserID())
                                && !info.getUserID().equals("0")) {
                            // Status 0 is the value for which AuthenticationFragment draws all
                            // three steps; any other value, including -1 after a failed parse,
                            // shows a dialog instead.
                            if (info.getStatus() == 0) {
                                changeFragment(new RecommendCustFragment());
                                mSetTitle(getString(R.string.title_broke_tjkh),
                                        View.VISIBLE);
                            } else {
                                DialogHelp.getMessageDialog(
                                                BrokerMainActivity.this, "请先成为经纪人！",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // The first tab is rechecked only when the dialog
                                                        // button is pressed, so until then the third tab
                                                        // stays checked over the previous fragment.
                                                        RadioButton rb = (RadioButton) findViewById(R.id.rdo_tab1);
                                                        rb.setChecked(true);
                                                    }

                                                }).create().show();
                            }
                        } else {
                            Toast.makeText(BrokerMainActivity.this, "您尚未登录，无法查看！",
                                    Toast.LENGTH_SHORT).show();
                            // Checking the first tab fires this listener again with rdo_tab1,
                            // which replaces the content with a new AuthenticationFragment that
                            // has no arguments.
                            RadioButton rb = (RadioButton) findViewById(R.id.rdo_tab1);
                            rb.setChecked(true);

                        }
                        break;

                    // Same gating as the third tab, with BrokerMyFragment as the target.
                    case R.id.rdo_tab4:
                        if (info != null
                                && !StringUtils
                                .isEmpty(info.getUserID())
                                && !info.getUserID().equals("0")) {

                            if (info.getStatus() == 0) {
                                changeFragment(BrokerMyFragment.getInstance());
                                mSetTitle(getString(R.string.title_broke_myinfo),
                                        View.VISIBLE);
                            } else {
                                DialogHelp.getMessageDialog(
                                                BrokerMainActivity.this, "请先成为经纪人！",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        RadioButton rb = (RadioButton) findViewById(R.id.rdo_tab1);
                                                        rb.setChecked(true);
                                                    }

                                                }).create().show();
                            }
                        } else {
                            Toast.makeText(BrokerMainActivity.this, "您尚未登录，无法查看！",
                                    Toast.LENGTH_SHORT).show();
                            RadioButton rb = (RadioButton) findViewById(R.id.rdo_tab1);
                            rb.setChecked(true);

                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by AuthenticationFragment; checking the second tab goes through onCheckedChanged,
     * which loads CommissionFragment and sets its title. A false argument does nothing.
     */
    @Override
    public void OnMClick(boolean isApproved) {
        if (isApproved) {
            RadioButton rb = (RadioButton) findViewById(R.id.rdo_tab2);
            rb.setChecked(true);
        }
    }
}
