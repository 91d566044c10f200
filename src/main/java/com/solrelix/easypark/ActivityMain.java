/*
 * Hosts three tabs, devices, map and personal center, as fragments sharing the frag_default
 * container. createFragment hides every added fragment, then shows or adds the chosen one, so one
 * tab is visible at a time, and fragmentFlag remembers it so reselecting does nothing. Fragments
 * are added with tags so that after a restart setWidgets picks up the restored instances instead
 * of creating duplicates. Back must be pressed twice within two seconds to exit the process.
 */
package com.solrelix.easypark;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.solrelix.fragments.DevicesFragment;
import com.solrelix.fragments.MapFragment;
import com.solrelix.fragments.PersonFragment;

public class ActivityMain extends AppCompatActivity implements View.OnClickListener {

    private static final int TAB_DEVICES = 1;
    private static final int TAB_MAP = 2;
    private static final int TAB_PERSONCENTER = 3;

    /**
     * 0 means no tab shown yet, so the first createFragment call always runs.
     */
    private int fragmentFlag = 0;
    /**
     * Time of the last back press that showed the exit hint.
     */
    private long exitTime = 0;

    private DevicesFragment mDevicesFragments;
    private MapFragment mMapFragment;
    private PersonFragment mPersonFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EasyParkApplication.getInstance().addActivity(this);

        setWidgets();

        // On recreation the fragment manager restores the fragments itself, so the default tab is
        // only set up on a fresh start.
        if (savedInstanceState == null) {
            setDefaultFragment();
        }
    }

    public void setWidgets() {
        findViewById(R.id.tab_device).setOnClickListener(this);
        findViewById(R.id.tab_map).setOnClickListener(this);
        findViewById(R.id.tab_personcenter).setOnClickListener(this);

        // after a restart with saved state, the fragments the activity restored are the tabs
        mDevicesFragments = (DevicesFragment) getFragmentManager().findFragmentByTag("devices");
        mMapFragment = (MapFragment) getFragmentManager().findFragmentByTag("map");
        mPersonFragment = (PersonFragment) getFragmentManager().findFragmentByTag("person");
        if (mDevicesFragments == null) mDevicesFragments = new DevicesFragment();
        if (mMapFragment == null) mMapFragment = new MapFragment();
        if (mPersonFragment == null) mPersonFragment = new PersonFragment();
    }

    protected void resetTabBtn() {
        findViewById(R.id.tab_device).setSelected(false);
        findViewById(R.id.tab_map).setSelected(false);
        findViewById(R.id.tab_personcenter).setSelected(false);
    }

    public void setDefaultFragment() {
        findViewById(R.id.tab_device).setSelected(true);
        createFragment(TAB_DEVICES);
    }

    public void createFragment(int flag) {
        // Selecting the tab already shown skips the transaction.
        if (fragmentFlag != flag) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Hiding first keeps only the chosen fragment visible once the transaction commits.
            hideFragments(transaction);

            switch (flag) {
                case TAB_DEVICES:
                    if (mDevicesFragments.isAdded()) {
                        transaction.show(mDevicesFragments);
                    } else {
                        transaction.add(R.id.frag_default, mDevicesFragments, "devices");
                    }
                    fragmentFlag = TAB_DEVICES;
                    break;

                case TAB_MAP:
                    if (mMapFragment.isAdded()) {
                        transaction.show(mMapFragment);
                    } else {
                        transaction.add(R.id.frag_default, mMapFragment, "map");
                    }
                    fragmentFlag = TAB_MAP;
                    break;

                case TAB_PERSONCENTER:
                    if (mPersonFragment.isAdded()) {
                        transaction.show(mPersonFragment);
                    } else {
                        transaction.add(R.id.frag_default, mPersonFragment, "person");
                    }
                    fragmentFlag = TAB_PERSONCENTER;
                    break;

                // An unknown flag leaves fragmentFlag unchanged and commits a transaction that
                // only hides.
                default:
                    break;
            }
            transaction.commit();
        }
    }

    public void hideFragments(FragmentTransaction ft) {
        if (mDevicesFragments.isAdded()) {
            ft.hide(mDevicesFragments);
        }

        if (mMapFragment.isAdded()) {
            ft.hide(mMapFragment);
        }

        if (mPersonFragment.isAdded()) {
            ft.hide(mPersonFragment);
        }
    }

    @Override
    public void onClick(View v) {
        // Clears every tab's selected state before marking the clicked one.
        resetTabBtn();
        switch (v.getId()) {
            case R.id.tab_device:
                findViewById(R.id.tab_device).setSelected(true);
                createFragment(TAB_DEVICES);
                break;

            case R.id.tab_map:
                findViewById(R.id.tab_map).setSelected(true);
                createFragment(TAB_MAP);
                break;

            case R.id.tab_personcenter:
                findViewById(R.id.tab_personcenter).setSelected(true);
                createFragment(TAB_PERSONCENTER);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms after one at 0 is more than 2000 ms apart, so it only shows
        // the hint and stores 10000; a press at 11500 is 1500 ms later and exits.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
            finish();
            // Ends the whole process, not just this activity.
            System.exit(0);
        }
    }

}
