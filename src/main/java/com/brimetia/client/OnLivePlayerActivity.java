/*
 * Launch activity that runs the OnLiveBaseActivity delegate on most devices. When isSonyEricsson
 * matches, it forwards to OnLiveXPeriaActivity and finishes instead.
 */
package com.brimetia.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.brimetia.common.EngineHost;
import com.brimetia.common.InputSurface;
import com.brimetia.common.OnLiveBaseActivity;

public class OnLivePlayerActivity extends OnLiveBaseActivity implements EngineHost
{	
	@Override
	public final Handler createHandler()
	{
		return new Handler();
	}
	@Override
	public final void bindInput(InputSurface inputSurface)
	{
		
	}
	@Override
	public final void setupWindow()
	{
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (libraryMissing == false)
		{
			// Only devices that don't match set delegateActive here. If it is still false, the
			// launch intent's data is never read, and the other activity starts with a plain class
			// intent.
			if (OnLiveXPeriaActivity.isSonyEricsson() == false)
				delegateActive = true;
			if (delegateActive == false)
			{
				Intent intent = new Intent(this, OnLiveXPeriaActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			delegate.attach(this);
			delegate.setHost(this);
			delegate.launch(getIntent().getDataString());
		}
	}
}
