package com.mivavan.rambooster.util;

/**
 * Boost helpers split out of the older {@link Util}, which holds all of their bodies
 * (killProcessV2, BoostResult, readTotalRam, getAvailMemory, ...).
 */
public class BoostUtil extends Util {
}
