package com.zenbetro.mp3;

/**
 * The progress of a background job (a load, save or expansion). Another thread may set
 * CANCELLED while the job runs; the job checks it between steps.
 */
public enum TaskState {
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	/**
	 * A job notices CANCELLED only between steps, not within one.
	 */
	CANCELLED
}
