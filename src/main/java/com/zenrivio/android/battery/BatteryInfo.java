/*
 * Mutable holder of raw battery readings with a debug toString. Its fields are public ints that
 * the code producing a snapshot fills in directly, with no validation.
 */
package com.zenrivio.android.battery;

public final class BatteryInfo
{
	public int status, plugged, health, level, scale, temperature, voltage;


	@Override
	public String toString()
	{
		StringBuilder	sb	= new StringBuilder();

		sb.append("BatteryInfo { ");
		sb.append("status = ");
		sb.append(status);
		sb.append(", plugged = ");
		sb.append(plugged);
		sb.append(", health = ");
		sb.append(health);
		sb.append(", level = ");
		sb.append(level);
		sb.append(", scale = ");
		sb.append(scale);
		sb.append(", temperature = ");
		sb.append(temperature);
		sb.append(", voltage = ");
		sb.append(voltage);

		return sb.toString();
	}
}
