/*
 * Runs tasks on one shared cached pool, which reuses idle threads and creates new ones when all
 * are busy.
 */
package com.solrelix.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求等后台任务的线程池
 */
public class ThreadPoolUtil {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		POOL.execute(runnable);
	}
}
