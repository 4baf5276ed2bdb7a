/*
 * Works as an invisible trampoline: on creation it asks MainKeyListActivity.self to unlock the
 * module named by the "addr" extra, ignores any failure, and finishes at once.
 */
package com.pellalia.blen.activities.main;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;

public class OpenNoti extends BLENActivity {

	@SuppressLint("Wakelock")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank);

		String addr = getIntent().getStringExtra("addr");

		try {
			MainKeyListActivity.self.unlock(addr);
		} catch (Exception e) {
		}
		this.finish();
	}
}
