/*
 * Cocos2d-x game activity that loads the native "game" library when the class loads and binds
 * UnitedPlatFormHelper to itself in onCreate. It forwards pause and resume to TalkingData and
 * Umeng analytics.
 */
package org.pelrelia.ring;

import android.os.Bundle;

import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RingKing extends Cocos2dxActivity {

	static {
		System.loadLibrary("game");
	}
	protected static final String TAG = "RingKing";

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        UnitedPlatFormHelper.getInstance().initContext(this);
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		TalkingDataGA.onPause(this);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TalkingDataGA.onResume(this);
		MobclickAgent.onResume(this);
	}
	
	
}
