/*
 * Massage control screen that binds to MassageService and drives it through MassageBinder. Two
 * seek bars send their progress to the service when the finger lifts, and each moves a value label
 * along with its thumb. The switch button starts or stops the massage, and the timer button sets
 * the duration through a time picker. State and remaining-time broadcasts, received only between
 * onStart and onStop, recolour the clock, show error messages and update the hours, minutes and
 * seconds. When the state is running, the activity also starts the service, so the service is no
 * longer tied to this activity's binding.
 */
package com.welroza.yooolife.flexwarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welroza.b.DensityUtil;
import com.welroza.b.MessageHelper;

public class MassageActivity extends Activity {

    protected RelativeLayout strengthTipsLayout;
    protected RelativeLayout intervalTipsLayout;

    protected TextView strengthTips;
    protected TextView intervalTips;

    protected SeekBar strengthSeekBar;
    protected SeekBar intervalSeekBar;

    protected TextView hourText;
    protected TextView colon1Text;
    protected TextView minText;
    protected TextView colon2Text;
    protected TextView secText;

    protected Button switchButton;
    protected MessageHelper timerDialog = null;
    /**
     * Null until onServiceConnected and again after a disconnection; the click and touch handlers
     * check it before use.
     */
    protected MassageService.MassageBinder service = null;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_massage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The same helper shows both the time picker and the error messages.
        timerDialog = MessageHelper.getInstance(this);

        strengthTipsLayout = (RelativeLayout) findViewById(R.id.activity_massage_strength_tips_layout);
        intervalTipsLayout = (RelativeLayout) findViewById(R.id.activity_massage_interval_tips_layout);

        strengthTips = (TextView) findViewById(R.id.activity_massage_strength_tips);
        intervalTips = (TextView) findViewById(R.id.activity_massage_interval_tips);

        strengthSeekBar = (SeekBar) findViewById(R.id.activity_massage_strength);
        intervalSeekBar = (SeekBar) findViewById(R.id.activity_massage_interval);

        hourText = (TextView)findViewById(R.id.activity_massage_hour);
        colon1Text = (TextView)findViewById(R.id.activity_massage_colon1);
        minText = (TextView)findViewById(R.id.activity_massage_min);
        colon2Text = (TextView)findViewById(R.id.activity_massage_colon2);
        secText = (TextView)findViewById(R.id.activity_massage_sec);

        switchButton = (Button)findViewById(R.id.activity_massage_switch);

        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs both for user drags and for setProgress calls, including the one in
                // onServiceConnected, so the label follows the bar either way.
                updateStrengthIndicator();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateIntervalIndicator();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        strengthSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The service is told only when the finger lifts, not at every progress step;
                // returning false lets the SeekBar still process the touch. The strength progress
                // is sent through setMode.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(service != null) {
                        service.setMode(strengthSeekBar.getProgress());
                    }
                }
                return false;
            }
        });

        intervalSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(service != null) {
                        // The interval progress is sent through setIntensity.
                        service.setIntensity(intervalSeekBar.getProgress());
                    }
                }
                return false;
            }
        });

        Intent intent = new Intent(this, MassageService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binding lasts until onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Broadcasts arrive only while the activity is started; any sent while it is stopped are
        // lost, and onServiceConnected reads the state only once, at connection.
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, createIntentFilter());
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Recomputes both labels once the window has focus and the bars have their laid-out width;
        // before layout getWidth returns 0, which places the labels wrongly.
        if(hasFocus && service != null) {
            updateStrengthIndicator();
            updateIntervalIndicator();
        }
    }

    protected void updateStrengthIndicator() {
        // Example: a width of 630 px with 30 dp at 90 px gives maxX 540 and minX -270. With max
        // 10, progress 5 gives -270 + 5 * 540 / 10 = 0, progress 0 gives -270 and progress 10
        // gives 270. The multiplication runs before the integer division.
        int maxX = strengthSeekBar.getWidth() - DensityUtil.dip2px(this, 30.0F);
        int minX = -maxX / 2;
        int progress = strengthSeekBar.getProgress();
        int translationX = minX + progress * maxX / strengthSeekBar.getMax();
        strengthTipsLayout.setTranslationX(translationX);
        strengthTips.setText(progress + "");
    }

    protected void updateIntervalIndicator() {
        // Same placement as the strength label, using the interval bar's width, progress and max.
        int maxX = intervalSeekBar.getWidth() - DensityUtil.dip2px(this, 30.0F);
        int minX = -maxX / 2;
        int progress = intervalSeekBar.getProgress();
        int translationX = minX + progress * maxX / intervalSeekBar.getMax();
        intervalTipsLayout.setTranslationX(translationX);
        intervalTips.setText(progress + "");
    }

    public void onCloseClicked(View sender) {
        finish();
    }

    public void onSwicthClicked(View sender) {
        // Does nothing until the service is bound.
        if(service == null) return;
        boolean selected;
        if(service.isRunning()) {
            service.stopMassage();
            selected = false;
        } else {
            service.startMassage();
            selected = true;
        }
        // The button is selected right away; a later state broadcast sets it again through
        // updateColors.
        switchButton.setSelected(selected);
    }

    public void onTimerClicked(View sender) {
        if(service == null) return;
        // The picker is seeded with the service's current hours and minutes.
        timerDialog.showTimePicker(service.getHours(), service.getMinutes(), true, new MessageHelper.TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int min) {
                // The chosen time is sent with seconds set to 0 and shown immediately, without
                // waiting for a time broadcast.
                service.setTime(hour, min, 0);
                setTimeText(hour, min, 0);
            }
        });
    }

    //状态为1(运行中)时高亮显示时间
    protected void updateColors(int state) {
        // Every other state, including -1 from a missing extra, gets black digits and an
        // unselected button.
        if(state == MassageService.MASSAGE_STATE_RUNNING) {
            hourText.setTextColor(0xFF15E0E6);
            colon1Text.setTextColor(0xFF15E0E6);
            minText.setTextColor(0xFF15E0E6);
            colon2Text.setTextColor(0xFF15E0E6);
            secText.setTextColor(0xFF15E0E6);
            switchButton.setSelected(true);
        } else {
            hourText.setTextColor(0xFF000000);
            colon1Text.setTextColor(0xFF000000);
            minText.setTextColor(0xFF000000);
            colon2Text.setTextColor(0xFF000000);
            secText.setTextColor(0xFF000000);
            switchButton.setSelected(false);
        }
    }

    protected void setTimeText(int hour, int min, int sec) {
        // The numbers are not zero-padded, so 5 minutes shows as 5 rather than 05.
        hourText.setText(hour + "");
        minText.setText(min + "");
        secText.setText(sec + "");
    }

    protected void showRemainingTime(int millis) {
        // Example: 3,725,000 ms gives 3725 s, 62 min and 1 h, and after the remainders the display
        // reads 1, 2 and 5. Hours are not wrapped.
        int secs = millis / 1000;
        int mins = secs / 60;
        int hours = mins / 60;
        secs %= 60;
        mins %= 60;
        hourText.setText(hours + "");
        minText.setText(mins + "");
        secText.setText(secs + "");
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The bars are set from the service first, which also moves their labels through the
            // change listeners.
            service = (MassageService.MassageBinder)binder;
            strengthSeekBar.setProgress(service.getMode());
            intervalSeekBar.setProgress(service.getIntensity());
            showRemainingTime(service.getRemainingMillis());
            // Only the running state is applied here; otherwise the colours stay as the layout
            // defines them.
            if(service.isRunning()) {
                updateColors(MassageService.MASSAGE_STATE_RUNNING);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that later clicks and touches skip the service until it reconnects.
            service = null;
        }
    };

    protected static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(MassageService.BROADCAST_STATE_CHANGED);
        filter.addAction(MassageService.BROADCAST_TIME_CHANGED);
        return filter;
    }

    protected BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(MassageService.BROADCAST_STATE_CHANGED)) {
                // A missing extra gives -1, which matches no case below and only turns the clock
                // black.
                int state = intent.getIntExtra(MassageService.EXTRA_STATE, -1);
                updateColors(state);
                switch(state) {
                    // The service is started as well as bound, so it stays alive after this
                    // activity unbinds in onDestroy; a started service is not destroyed when its
                    // last client unbinds.
                    case MassageService.MASSAGE_STATE_RUNNING:
                        //运行中, 启动服务
                        startService(new Intent(MassageActivity.this, MassageService.class));
                        break;
                    case MassageService.MASSAGE_STATE_UNCONNECTED:
                        timerDialog.showMessage(R.string.unconnectWaistbelt);
                        break;
                    case MassageService.MASSAGE_STATE_USER_NOT_WEARS:
                        timerDialog.showMessage(R.string.unsupportMassage);
                        break;
                }
            }
            else if(action.equals(MassageService.BROADCAST_TIME_CHANGED)) {
                // The extra is in milliseconds; if it is missing, the clock shows 0, 0 and 0.
                int millis = intent.getIntExtra(MassageService.EXTRA_TIME, 0);
                showRemainingTime(millis);
            }
        }
    };
}
