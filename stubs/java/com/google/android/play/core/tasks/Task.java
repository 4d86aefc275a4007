// Stand-in for Play Core's com.google.android.play.core.tasks.Task: the result of an asynchronous
// asset pack call; listeners run on the main thread.
package com.google.android.play.core.tasks;

public abstract class Task<T> {
	public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);

	public abstract Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener);

	/** 失敗したタスクでは例外 */
	public abstract T getResult();
}
