/*
 * Detects a shake from sensor events. A low-pass filter tracks gravity, and what remains after
 * subtracting it is the linear acceleration. The listener is told of a shake when three readings
 * with an axis value above 5 fall within 500 ms of the first of them.
 */
package com.nordelia.viva;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener
{
	private float[] gravity = { 0.0f, 0.0f, 0.0f };
	private float[] linearAcceleration = { 0.0f, 0.0f, 0.0f };
	long firstShakeTime = 0;
	int shakeCount = 0;
	private ShakeListener listener;

	public ShakeDetector(ShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		updateFilter(event);

		// The maximum is signed, so only positive components above 5 count.
		if (getMaxLinearAcceleration() > 5.0f) {
			long currentTime = System.currentTimeMillis();

			if (firstShakeTime == 0)
				firstShakeTime = currentTime;

			// A reading more than 500 ms after the first one resets the count and is not counted
			// itself, so the next strong reading opens a fresh window.
			if (currentTime - firstShakeTime > 500) {
				resetShake();
				return;
			}

			shakeCount += 1;

			if (shakeCount > 2) {
				listener.onShake();
				resetShake();
			}
		}
	}

	private void updateFilter(SensorEvent event) {
		// Each event moves gravity 20% toward the new reading. Starting from 0 with a steady 9.8,
		// gravity becomes 1.96 and linear acceleration 7.84 on the first event, then 6.27 and 5.02
		// on the next two. The first readings after start therefore exceed 5 until the filter
		// settles.
		final float alpha = 0.8f;

		gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
		gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
		gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

		linearAcceleration[0] = event.values[0] - gravity[0];
		linearAcceleration[1] = event.values[1] - gravity[1];
		linearAcceleration[2] = event.values[2] - gravity[2];
	}

	private float getMaxLinearAcceleration() {
		float max = linearAcceleration[0];

		if (linearAcceleration[1] > max)
			max = linearAcceleration[1];

		if (linearAcceleration[2] > max)
			max = linearAcceleration[2];

		return max;
	}

	private void resetShake()
	{
		firstShakeTime = 0;
		shakeCount = 0;
	}

	public interface ShakeListener {
		void onShake();
	}
}
