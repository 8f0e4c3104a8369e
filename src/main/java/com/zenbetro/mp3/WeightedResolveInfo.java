/*
 * Pairs a resolved activity with a mutable float weight and sorts instances by that weight,
 * largest first. Equality and hash code look only at the weight. So two entries for different
 * activities with equal weights count as equal.
 */
package com.zenbetro.mp3;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
	public final ResolveInfo resolveInfo;
	public float weight;
	final ActivityHistoryModel group;

	public WeightedResolveInfo(ActivityHistoryModel group, ResolveInfo resolveInfo) {
		this.group = group;
		this.resolveInfo = resolveInfo;
	}

	@Override
	public final int compareTo(Object another) {
		// For non-negative floats the raw bit patterns rise with the value, so subtracting gives
		// descending order. For example, this at 1.0f (0x3F800000) against 2.0f (0x40000000)
		// yields a positive result, which places 1.0f after 2.0f.
		return Float.floatToIntBits(((WeightedResolveInfo) another).weight) - Float.floatToIntBits(this.weight);
	}

	@Override
	public final boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (this.getClass() != object.getClass()) {
			return false;
		}
		WeightedResolveInfo other = (WeightedResolveInfo) object;
		if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(other.weight)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Built from the same bit pattern that equals compares, so equal weights always give equal
		// hashes.
		return 31 + Float.floatToIntBits(this.weight);
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("resolveInfo:").append(this.resolveInfo.toString());
		// new BigDecimal(float) shows the exact binary value, e.g. 0.1f prints as
		// 0.100000001490116119384765625.
		builder.append("; weight:").append(new BigDecimal(this.weight));
		builder.append("]");
		return builder.toString();
	}
}
