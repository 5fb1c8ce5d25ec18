/*
 * A classpath resource whose stream bypasses URL connection caching; path and class loader resolve
 * as in the parent.
 */
package com.melnelor.bdf.spring.common.context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.springframework.core.io.ClassPathResource;

public class NoCacheClassPathResource extends ClassPathResource {

	public NoCacheClassPathResource(String path, ClassLoader classLoader) {
		super(path, classLoader);
	}

	// 每次打开都重新读取文件，不使用缓存的URL连接
	@Override
	public InputStream getInputStream() throws IOException {
		URLConnection connection = getURL().openConnection();
		// Must be set before the stream opens, because the connection reads this flag when it
		// connects.
		connection.setUseCaches(false);
		return connection.getInputStream();
	}
}
