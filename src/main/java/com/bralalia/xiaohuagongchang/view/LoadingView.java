/*
 * Builds a dialog whose window shows the loading layout, shown only while the activity is not
 * finishing; show returns it, possibly unshown, or null if building fails.
 */
package com.bralalia.xiaohuagongchang.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.Window;

import com.bralalia.xiaohuagongchang.R;

public class LoadingView 
{
	Activity context;
	
	public LoadingView(Activity context)
	{
		this.context = context;
	}
	
	public AlertDialog show()
	{
		AlertDialog dlg = null;
		try
		{
			dlg = new AlertDialog.Builder(context).create();
			if (!context.isFinishing() && !dlg.isShowing())
			{
			dlg.show();		
			Window window = dlg.getWindow();
			View view = context.getLayoutInflater().inflate(R.layout.loading, null);
			window.setContentView(view);	
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return dlg;		
	}
}
