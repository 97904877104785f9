/*
 * Detects shaking from the accelerometer and, when it finds a shake, tells the WebView's
 * JavaScript. One shared instance from getInstance holds the sensor and the previous sample.
 * setIsEnable registers or unregisters the listener, while onPause and onResume unregister and
 * re-register it without changing the enabled flag. Each sample is compared with the one before it
 * to decide whether a shake began.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class MotionSensorBridge implements SensorEventListener {

	private static final String TAG = "MotionSensorBridge";
	static private MotionSensorBridge mInstance = null;

	private SensorManager mSensorManager = null;
	private Sensor mAccelerometer = null;

	private float mX = 0.0f;
	private float mY = 0.0f;
	private float mZ = 0.0f;
	/**
	 * Compared with mLastSpeed, in the units produced by the speed formula in onSensorChanged.
	 */
	private float mThreshold = 200.0f;

	private float mLastSpeed = 0.0f;
	private boolean mIsEnable = false;
	private boolean mIsSuspend = false;
	private long mLastTime = 0;

    public MotionSensorBridge(){
    	mSensorManager  = (SensorManager) Dot.getAppController().getSystemService(Context.SENSOR_SERVICE);

    	List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

    	// mAccelerometer stays null on a device without an accelerometer, and setIsEnable then
    	// keeps the bridge disabled.
    	if(mSensorManager != null && sensors.size() > 0 ) {
    		mAccelerometer  = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	}
    }

    public static MotionSensorBridge getInstance(){
    	if(mInstance == null){
    		mInstance = new MotionSensorBridge();
    	}
    	return mInstance;
    }


    public void setIsEnable(boolean isEnable){


    	if(mSensorManager == null || mAccelerometer == null) {
    		mIsEnable = false;
    		return;
    	}

    	// The flag is stored before the branch, because isEnable() below reads it.
    	mIsEnable = isEnable;




    	if(isEnable()) {
    		registListener();
    	} else {
    		unregistListener();
    	}

    }

    public boolean isEnable(){
    	return mIsEnable;
    }


    private void registListener(){
    	mSensorManager.registerListener(this,mAccelerometer,SensorManager.SENSOR_DELAY_UI);
    }

    private void unregistListener(){
    	mSensorManager.unregisterListener(this);
    }

    public void onResume(){
    	// mIsSuspend keeps repeated onResume or onPause calls from registering or unregistering
    	// twice. The listener comes back only if it was enabled when paused.
    	if(mIsSuspend && mIsEnable && mSensorManager != null && mAccelerometer != null) {
    		registListener();
    	}
    	mIsSuspend = false;
    }

    public void onPause(){
    	if(!mIsSuspend && mIsEnable && mSensorManager != null && mAccelerometer != null) {
    		unregistListener();
    	}
    	mIsSuspend = true;
    }


	@Override
	public void onSensorChanged(SensorEvent event) {
		if(!mIsEnable) return;

		// 加速度センサー以外は無視
		if( event.sensor.getType() != Sensor.TYPE_ACCELEROMETER ) return;

		// 時間を取得
		long now  = System.currentTimeMillis();

		// 最初と同じ時刻はスキップ
		if(mLastTime == 0 || now == mLastTime) {
			// The first sample only records the time. A sample in the same millisecond is skipped,
			// which also avoids dividing by zero in the speed calculation.
			mLastTime = now;
			return;
		}

		// 加速度取得
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// 速度
		float speed = Math.abs(x - mX + y - mY + z - mZ) / (now - mLastTime) * 1000.0f;

		// 反発方向
		float inout = mX*x + mY*y + mZ*z;

        // 前回が閾値以上、かつ反発方向の場合に揺らしていると判断
		if( (mLastSpeed > mThreshold) && (inout < 0.0f)) {
			// The speed is the absolute sum of the axis changes divided by the elapsed
			// milliseconds, times 1000. For example, changes summing to 3 over 10 ms give 300,
			// which is above 200. inout is negative when the new vector points against the old
			// one. So a shake fires on the sample after a fast one, when the direction flips.
			onShakeBegin();
		}


		// mX, mY and mZ start at zero, so the first compared sample gives inout 0 and cannot fire
		// a shake.
		mX = x;
		mY = y;
		mZ = z;

		mLastSpeed = speed;
		mLastTime = now;

	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only the flag check runs; accuracy changes are otherwise ignored.
		if(!mIsEnable) return;

	}

	/**
	 * The script calls kickmotor.nativefn.androidShakeBegan when it exists and
	 * $.nativefn.onShakeBegan otherwise, and does nothing when kickmotor is undefined.
	 */
	private void onShakeBegin() {
	    // SP連携のJS領域を作成された場合、js 側に送信する
		Dot.getAppController().safeInvokeJS("if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidShakeBegan) kickmotor.nativefn.androidShakeBegan(); else $.nativefn.onShakeBegan(); }");
	}



}
