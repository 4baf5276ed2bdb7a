/*
 * Broadcast receiver that stores an OnBroadcastListener given at construction; the listener
 * interface delivers a FrameModel through its onClick method.
 */
package com.pellalia.blen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pellalia.nprotocol.FrameModel;

public class EventHandler extends BroadcastReceiver{
	private OnBroadcastListener listener;
	
	public EventHandler(OnBroadcastListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	public interface OnBroadcastListener {
		public void onClick(FrameModel frame);
	}
}
