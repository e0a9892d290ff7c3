/*
 * Handles the boot-completed broadcast by starting MainService with a login request built from the
 * account and password stored in the package-named SharedPreferences, so a saved login runs again
 * after the device restarts; the TIPS_CHECKAUTO flag it reads is the one ConfActivity's auto-start
 * box writes.
 */
package com.example.pinglundi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
	//相关对应的属性值
    //////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "BootReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences spConfig = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			// A missing TIPS_CHECKAUTO key counts as enabled, the same default ConfActivity shows
			// for that box.
			if(spConfig.getBoolean("TIPS_CHECKAUTO", true)){
				String strAccount = spConfig.getString("LOGIN_ACCOUNT", "");
				String strPassword = spConfig.getString("LOGIN_PASSWORD", "");
				// Both stored values must be non-empty; otherwise no service is started and the
				// boot event is ignored.
				if(strAccount.length()>0 && strPassword.length()>0){
					Intent intService = new Intent(context,MainService.class);
					intService.putExtra("STARTQUERY", "userLogin");
					intService.putExtra("STARTCLASS", "com.example.pinglundi.BootReceiver");
					intService.putExtra("LOGIN_ACCOUNT", strAccount.trim());
					intService.putExtra("LOGIN_PASSWORD", strPassword.trim());
					context.startService(intService);
				}
			}
        }
	}
}
