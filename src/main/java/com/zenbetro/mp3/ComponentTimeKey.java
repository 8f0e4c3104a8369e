/*
 * An immutable key made of a component name, a time and a float weight, with value equality over
 * all three fields so it can serve in hashed collections.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ComponentTimeKey
{
	public final ComponentName component;
	public final long time;
	public final float weight;
	
	public ComponentTimeKey(final ComponentName component, final long time, final float weight)
	{
		this.component = component;
		this.time = time;
		this.weight = weight;
	}
	
	public ComponentTimeKey(final String component, final long time, final float weight)
	{
		// ComponentName.unflattenFromString returns null for a string without a slash, so
		// component may be null; equals and hashCode both allow for that.
		this(ComponentName.unflattenFromString(component), time, weight);
	}
	
	@Override
	public final boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		final ComponentTimeKey other = (ComponentTimeKey)obj;
		
		if (component == null)
		{
			if (other.component != null)
				return false;
		}
		else if (!component.equals(other.component))
		{
			return false;
		}
		
		if (time != other.time)
			return false;
		
		// Weights compare by bit pattern, so NaN equals NaN, while 0.0f and -0.0f are different.
		if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
			return false;
		
		return true;
	}
	
	@Override
	public final int hashCode()
	{
		final int calculatedComponentHash = (component == null) ? 0 : component.hashCode();
		
		final int prime = 31;
		// Example: with a null component, time 0 and weight 0, result goes 31, then 961, then
		// 29791.
		int result = prime + calculatedComponentHash;
		
		result = (prime * result) + (int)(time ^ (time >>> 32));
		result = (prime * result) + Float.floatToIntBits(weight);
		
		return result;
	}
	
	@Override
	public final String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("; activity:");
		builder.append(component);
		builder.append("; time:");
		builder.append(time);
		builder.append("; weight:");
		// BigDecimal prints the exact binary value, for example 0.1f as
		// 0.100000001490116119384765625. It throws NumberFormatException for a NaN or infinite
		// weight.
		builder.append(new BigDecimal(weight));
		builder.append("]");
		
		return builder.toString();
	}
}
