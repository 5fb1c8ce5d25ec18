/*
 * Starts ExtendedXmlWebApplicationContext through ContextLoaderListener on a mock servlet context,
 * then checks property loading, delimited dynamic XML locations, reloads through
 * ContextReloadServlet, and loadConfig. Tests that need altered XML derive it from context.xml and
 * write it into the compiled test classes directory, which must therefore be writable and on the
 * classpath.
 */
package com.melnelor.bdf.spring.common.context;

import static org.junit.jupiter.api.Assertions.*;

import com.melnelor.bdf.base.common.result.Result;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;

public class ExtendedXmlWebApplicationContextTest {

	/**
	 * Under JUnit's default per-method lifecycle each test gets a fresh mock context, so init
	 * parameters do not leak between tests.
	 */
	private final MockServletContext servletContext = new MockServletContext();
	/**
	 * Holds the most recently started listener; stop needs start to have run first.
	 */
	private ContextLoaderListener listener;

	// 与web.xml相同的方式启动
	private ExtendedXmlWebApplicationContext start(String propertyConfig, String configLocation) {
		// Makes ContextLoader create the extended context instead of its default, which the cast
		// on return relies on.
		servletContext.addInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, ExtendedXmlWebApplicationContext.class.getName());
		servletContext.addInitParameter(ContextLoader.CONTEXT_INITIALIZER_CLASSES_PARAM,
				DynamicImportSupportApplicationContextInitializer.class.getName());
		servletContext.addInitParameter(DynamicImportSupportApplicationContextInitializer.PROPERTY_LOCATION_PARAM, propertyConfig);
		servletContext.addInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, configLocation);
		listener = new ContextLoaderListener();
		// Creates and refreshes the context and registers it as current, which
		// getCurrentWebApplicationContext then reads.
		listener.contextInitialized(new ServletContextEvent(servletContext));
		return (ExtendedXmlWebApplicationContext) ContextLoader.getCurrentWebApplicationContext();
	}

	@AfterEach
	public void stop() {
		listener.contextDestroyed(new ServletContextEvent(servletContext));
	}

	@Test
	public void loadsDynamicXmlWithPropertyValues() {
		ExtendedXmlWebApplicationContext context = start("classpath:app.properties", "classpath:context.xml");
		assertInstanceOf(NoCacheClassPathResource.class, context.getResource("classpath:context.xml"));
		assertEquals("bdf-demo", context.getBean("appName"));
		// Only context.xml is passed in, so dynamic.xml must be added while it is processed.
		assertTrue(Arrays.asList(context.getConfigLocations()).contains("classpath:dynamic.xml"));
	}

	@Test
	public void dynamicXmlLoaderLoadsEachDelimitedLocation() throws Exception {
		Path classes = Paths.get(getClass().getResource("/").toURI());
		String text = new String(Files.readAllBytes(classes.resolve("context.xml")), StandardCharsets.UTF_8);
		// The dotall, greedy pattern replaces everything from the placeholderConfigurer bean to
		// the last closing tag with a loader whose location lists two files separated by a
		// semicolon and a space.
		Files.write(classes.resolve("multi.xml"), text.replaceAll("(?s)<bean id=\"placeholderConfigurer\".*</beans>",
				"<bean class=\"" + DynamicXmlLoader.class.getName()
						+ "\"><property name=\"location\" value=\"classpath:dynamic.xml; classpath:context.xml\"/></bean></beans>")
				.getBytes(StandardCharsets.UTF_8));
		ExtendedXmlWebApplicationContext context = start("classpath:app.properties", "classpath:multi.xml");
		assertEquals("bdf-demo", context.getBean("appName"));
		// Both beans resolve only if the delimited list is split into separate locations instead
		// of being read as one path.
		assertEquals("1", context.getBean("version"));
	}

	@Test
	public void initializerLoadsListedPropertyFilesAndSkipsMissingOnes() {
		// One location has no classpath: prefix and the other does not exist, yet startup must
		// succeed and still read app.name.
		assertEquals("bdf-demo", start("/app.properties, classpath:missing.properties", "classpath:dynamic.xml")
				.getEnvironment().getProperty("app.name"));
		// Closes the first context before starting a second; AfterEach then closes the second.
		stop();
		assertNull(start(" ", "classpath:dynamic.xml").getEnvironment().getProperty("app.name"));
	}

	@Test
	public void reloadServletReloadsOnlyChangedContextXml() throws Exception {
		Path classes = Paths.get(getClass().getResource("/").toURI());
		Path xml = classes.resolve("reload.xml");
		String text = new String(Files.readAllBytes(classes.resolve("context.xml")), StandardCharsets.UTF_8);
		// Works on a copy, so editing it leaves the shared context.xml untouched.
		Files.write(xml, text.getBytes(StandardCharsets.UTF_8));
		ExtendedXmlWebApplicationContext context = start("classpath:app.properties", "classpath:reload.xml");
		Object version = context.getBean("version");
		// An unchanged file must keep the same bean instance.
		assertEquals(Result.success(), reload());
		assertSame(version, context.getBean("version"));

		Files.write(xml, text.replace("value=\"1\"", "value=\"2\"").getBytes(StandardCharsets.UTF_8));
		// Pushing the timestamp ten seconds ahead makes it strictly newer even on file systems
		// with coarse time resolution.
		xml.toFile().setLastModified(System.currentTimeMillis() + 10000);
		reload();
		version = context.getBean("version");
		assertEquals("2", version);
		// With no further change, a second reload keeps the new instance.
		reload();
		assertSame(version, context.getBean("version"));
	}

	private String reload() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// No context is passed in, so the servlet must find the running one itself.
		new ContextReloadServlet().doGet(new MockHttpServletRequest(), response);
		return response.getContentAsString();
	}

	@Test
	public void loadConfigAddsBeansOfAnotherXml() {
		ExtendedXmlWebApplicationContext context = start("classpath:app.properties", "classpath:dynamic.xml");
		// dynamic.xml alone lacks version, so loadConfig must add it to the running context.
		assertFalse(context.containsBean("version"));
		context.loadConfig("classpath:context.xml");
		assertEquals("1", context.getBean("version"));
	}
}
