/*
 * Hosts a TipsFragment for an optional "place" extra, which stays null when absent, and forwards
 * the base drawer activity's loading and clear events to it. The fragment is added under the tag
 * "fragment" only if none with that tag exists, so a recreated activity reuses the restored
 * fragment.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Place;

import unnamed.BaseDrawerActivity;
import unnamed.TipsFragment;

public class TipsActivity extends BaseDrawerActivity {
    
    @Override
    protected void onCreate(Bundle savedState){
        super.onCreate(savedState);
        
        initLayout(R.layout.activity_fragment);
        
        Place place = null;
        
        Bundle bundle = getIntent().getExtras();
        
        if(bundle!=null){
            if(bundle.containsKey("place")){
                place = bundle.getParcelable("place");
            }
        }
        
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(getSupportFragmentManager().findFragmentByTag("fragment")==null){
            fragmentTransaction.add(R.id.content_frame, new TipsFragment(place), "fragment");
            fragmentTransaction.commit();
        }
    }
    
    @Override
    public void onLoadingChanged(boolean visible){
        TipsFragment tipsFragment = (TipsFragment) getSupportFragmentManager().findFragmentByTag("fragment");
        if(tipsFragment!=null){ 
            tipsFragment.setLoading(visible);
        }
    }
    
    @Override
    public void onClear(){
        TipsFragment tipsFragment = (TipsFragment) getSupportFragmentManager().findFragmentByTag("fragment");
        if(tipsFragment!=null){ 
            tipsFragment.reloadTips();
        }
    }

}
