package com.ucweb.union.ads;

import com.ucweb.union.base.collection.ObjectSparseArray;
import com.ucweb.union.base.util.Strings;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * AdRequest
 *
 */
public class AdRequest {
	private final ObjectSparseArray option;

	private AdRequest(Builder builder) {
		// This shares the builder's array, so later calls on the same builder still change this
		// request.
		this.option = builder.options;
	}

	public Builder buildUpon() {
		return new Builder(this);
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public ObjectSparseArray getOption() {
		return option;
	}

	public static class Builder {
		/**
		 * This counter is shared by all builders. Each build() stores a new id under key 100,
		 * replacing any id copied by buildUpon().
		 */
		private static final AtomicInteger requestIdCounter = new AtomicInteger(0);
		private final ObjectSparseArray options = new ObjectSparseArray();

		private Builder() {
		}

		private Builder(AdRequest request) {
			this();
			this.options.putAll(request.option);
		}

		public Builder pub(String pub) {
			if (Strings.isBlank(pub)) {
				throw new IllegalArgumentException("pub key should not be empty!");
			} else {
				// Key 101 holds the pub, trimmed. Blank values are rejected before storing.
				options.put(101, pub.trim());
				return this;
			}
		}

		public Builder testDeviceId(String deviceId) {
			options.put(102, deviceId);
			return this;
		}

		public Builder withOption(AdRequestOption option) {
			ObjectSparseArray optionSet = option.option;
			if (optionSet != null) {
				options.putAll(optionSet);
			}

			return this;
		}

		public AdRequest build() {
			options.put(100, requestIdCounter.getAndIncrement());
			return new AdRequest(this);
		}
	}
}
