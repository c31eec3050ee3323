/*
 * Watches the accelerometer to detect the device being turned over after lying flat. newInstance
 * returns one shared instance and keeps the context only from the first call. start lazily looks
 * up the sensor service and the accelerometer and then registers for updates; stop unregisters. A
 * listener must be set with setOnShakeListener before start, since onSensorChanged calls it
 * without a check.
 */
package cn.selrilor.sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.selrilor.applib.utils.L;

public class ShakeListener implements SensorEventListener{
	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	private static ShakeListener instance;
	private static Context context;
	
    private float x;
    private float y;
    private float z;
    /**
     * Records which face pointed up at the last reading taken while flat; it changes only inside
     * the flat zone.
     */
    private boolean mGoUp;
    
    public static ShakeListener newInstance(Context c){
    	if(instance == null){
    		instance = new ShakeListener();
    		context = c;
    	}
    	return instance;
    }
    
    public void start(){
    	if(sensorManager == null){
    		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    	}
    	if(sensorManager != null && sensor == null){
    		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	}
    	// On a device without an accelerometer nothing is registered, so no callbacks ever arrive.
    	if(sensor != null){
    		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    	}
    }
    
    public void stop(){
    	sensorManager.unregisterListener(this);
    }
    
    public void setOnShakeListener(OnShakeListener listener){
    	this.onShakeListener = listener;
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        x = event.values[0];
        y = event.values[1];
        z = event.values[2];
        L.i("==="+ z);
        // Lying flat: remember which side faces up; otherwise report a flip against that side
        if (x < 1 && x > -1 && y < 1 && y > -1) {
        	if (z > 0 ) {
                mGoUp = true;
            } else {
                mGoUp = false;
            }
        }else {
            if (z > 0 && !mGoUp) {
            	onShakeListener.goDown();
            }
            if (z < 0 && mGoUp) {
            	onShakeListener.goUp();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	
    }

    public interface OnShakeListener{
        public void goUp();
        
        public void goDown();
    }

}
