package com.mivavan.rambooster.util;

/**
 * Hands out the SizeAggregator the app-size loaders use.
 */
public class SizeAggregatorFactory {

	/**
	 * Returns a new instance per call; SizeAggregator holds no state.
	 */
	public SizeAggregator newSizeAggregator() {
		return new SizeAggregator();
	}
}
