package com.mivavan.util;

/**
 * The name the libraries use for com.mivavan.rambooster.task.AsyncTaskCompat: one task class,
 * run on the parallel pool by executeParalel, with its TaskCallBack.
 */
public abstract class AsyncTaskCompat<P, Pr, R>
		extends com.mivavan.rambooster.task.AsyncTaskCompat<P, Pr, R> {
}
