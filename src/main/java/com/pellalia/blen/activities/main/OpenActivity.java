/*
 * Shows a full-screen prompt over the lock screen that asks whether to open the module whose
 * address arrives in the "addr" extra, and reports the answer to MainKeyListActivity.self. The
 * prompt closes on a yes or no tap, on a "FINISHED_OPERATION" broadcast, or after five seconds. It
 * also closes when it is stopped a second time without a tap, and that case counts as a no.
 */
package com.pellalia.blen.activities.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;

public class OpenActivity extends BLENActivity {

  /**
   * Static, so it is shared across instances; onStop raises it and onDestroy resets it to 0.
   */
  private static int count = 0;
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  };
  private boolean clicked;
  private Handler handler;
  private Runnable finishRunnable;
  private String moduleAddr;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_open);
    getWindow()
    .setFlags(
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_FULLSCREEN);

    IntentFilter filter = new IntentFilter();
    filter.addAction("FINISHED_OPERATION");
    registerLocalReceiver(receiver, filter);

    // Close the prompt automatically after five seconds
    handler = new Handler();
    finishRunnable = new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            finish();
          }
        });
      }
    };
    handler.postDelayed(finishRunnable, 5000);
    this.moduleAddr = getIntent().getStringExtra("addr");
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The first stop after creation is let through because count is still 0. For example, the
    // first onStop sees 0 and only raises it to 1; the next onStop without a tap sees 1, sends
    // noOpen and finishes.
    if (!clicked && count > 0) {
      try {
        // Any exception, including a missing self reference, is swallowed so the prompt still
        // closes.
        MainKeyListActivity.self.noOpen();
      } catch (Exception e) {
      }
      this.finish();
    }
    count++;
  }

  @Override
  protected void onDestroy() {
    // Cancels the pending five-second close so it cannot run after the activity is gone.
    handler.removeCallbacks(finishRunnable);
    unregisterReceiver(receiver);
    super.onDestroy();
    count = 0;
  }

  public void onClickedYes(View view) {
    clicked = true;
    try {
      MainKeyListActivity.self.yesOpen(moduleAddr);
    } catch (Exception e) {
    }
    this.finish();
  }

  public void onClickedNo(View view) {
    clicked = true;
    try {
      MainKeyListActivity.self.noOpen();
    } catch (Exception e) {
    }
    this.finish();
  }

}
