/*
 * Keeps one thread-safe store of recorded times behind a single eagerly created instance, so every
 * caller sees the same entries.
 */
package com.melnelor.bdf.spring.common.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 配置文件路径 -> 最后修改时间
public class ConfigFileModifiedFactory {

	private static final ConfigFileModifiedFactory instance = new ConfigFileModifiedFactory();
	private final Map<String, Long> lastModifiedMap = new ConcurrentHashMap<String, Long>();

	public static ConfigFileModifiedFactory getInstance() {
		return instance;
	}

	/**
	 * Yields null for a path never put, so check before unboxing.
	 */
	public Long get(String path) {
		return lastModifiedMap.get(path);
	}

	public void put(String path, long lastModified) {
		lastModifiedMap.put(path, lastModified);
	}
}
