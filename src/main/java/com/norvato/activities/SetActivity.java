/*
 * Shows the basic settings screen by placing a SetFragment in the window's content area.
 */
package com.norvato.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norvato.fragments.SetFragment;

//基本设置：显示SetFragment
public class SetActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds the fragment only on first creation; after recreation the saved state brings it
		// back, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new SetFragment()).commit();
		}
	}
}
