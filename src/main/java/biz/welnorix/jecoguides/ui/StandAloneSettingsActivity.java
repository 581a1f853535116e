/*
 * Hosts SettingsFragment in a container and keeps the guide id read from the launching intent,
 * which getGuideId exposes. Without intent extras the activity finishes at once.
 */
package biz.welnorix.jecoguides.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import biz.welnorix.jecoguides.R;

public class StandAloneSettingsActivity extends FragmentActivity {


    /**
     * Key of the int extra that carries the guide id.
     */
    public static final String EXTRA_GUIDE_ID = "extra_guide_id";


    private int mGuideId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_standalone_settings);

        if(getIntent()!=null && getIntent().getExtras()!=null){
            // getInt returns 0 when the extras lack this key.
            mGuideId = getIntent().getExtras().getInt(EXTRA_GUIDE_ID);


            // After a recreation the fragment manager has restored the fragment already.
            if (savedInstanceState == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


                SettingsFragment settingsFragment = new SettingsFragment();
                fragmentTransaction.add(R.id.standalone_settings_container, settingsFragment);

                fragmentTransaction.commit();
            }


        }else{
            finish();
        }
    }

    /**
     * Returns the id read in onCreate, or 0 if none was read.
     */
    public int getGuideId(){
        return mGuideId;
    }
}
