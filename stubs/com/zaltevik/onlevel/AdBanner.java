// Stand-in for an ad network's banner view: no ad service is contacted. It only takes the
// banner's place and height at the top of the level screen, so the layout can be tried.
package com.zaltevik.onlevel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBanner extends TextView{

	// the usual height of a phone banner
	public static final int HEIGHT_DP = 50;

	public AdBanner(Context c){
		super(c);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}
}
