/*
 * Value object for an application lifecycle event, identified by a non-zero int type; equality,
 * hashing and display text are all derived from that type.
 */
package com.peltara.commonclient.lifecycle.application;

public final class ApplicationLifecycleEvent extends LifecycleEventBase {
	public final int type;

	public ApplicationLifecycleEvent(int type) {
		// Zero stands for an absent type and is rejected as if null.
		if (type == 0) {
			throw new NullPointerException("Null type");
		}
		this.type = type;
	}

	@Override
	public final int getType() {
		return type;
	}

	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof LifecycleEventBase) {
			LifecycleEventBase that = (LifecycleEventBase) o;
			return LifecycleEventTypeUtil.equal(this.type, that.getType());
		}
		return false;
	}

	@Override
	public final int hashCode() {
		int h = 1000003;
		h ^= LifecycleEventTypeUtil.hash(type);
		return h;
	}

	@Override
	public final String toString() {
		return "ApplicationLifecycleEvent{"
			+ "type=" + LifecycleEventTypeNames.toName(type) + "}";
	}

}
