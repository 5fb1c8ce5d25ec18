/*
 * Before the web context refreshes, adds each property file named in the propertyConfig servlet
 * context parameter to the context environment as its own property source, at the front of the
 * search order.
 */
package com.melnelor.bdf.spring.common.context;

import com.melnelor.bdf.util.base.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.util.StringUtils;
import org.springframework.web.context.support.AbstractRefreshableWebApplicationContext;

public class DynamicImportSupportApplicationContextInitializer implements
        ApplicationContextInitializer<AbstractRefreshableWebApplicationContext> {

    public static final String PROPERTY_LOCATION_PARAM = "propertyConfig";
    public static final String PROPERTY_LOCATION_DELIMITERS = ",; \t\n";

    private static Logger logger = LoggerFactory.getLogger(DynamicImportSupportApplicationContextInitializer.class);

    @Override
    public void initialize(AbstractRefreshableWebApplicationContext applicationContext) {
        String propertyConfig = applicationContext.getServletContext().getInitParameter(PROPERTY_LOCATION_PARAM);
        if (StringUtil.isNotBlank(propertyConfig)) {
            // Splits on commas, semicolons, spaces, tabs and newlines and drops empty tokens, so
            // "a.properties; /WEB-INF/b.properties" yields two locations.
            String[] locations = StringUtils.tokenizeToStringArray(propertyConfig, PROPERTY_LOCATION_DELIMITERS);
            for (String location : locations) {
                try {
                    // A location starting with a slash is resolved inside the web application and
                    // passed on as its URL string; any other location, such as a classpath: one,
                    // goes to Spring unchanged.
                    ResourcePropertySource propertySource = new ResourcePropertySource(
                            location.startsWith("/") ? applicationContext.getServletContext().getResource(location)
                                    .toString() : location);
                    // addFirst puts each file ahead of those added before it, so a key present in
                    // two listed files takes the later file's value.
                    applicationContext.getEnvironment().getPropertySources().addFirst(propertySource);
                    logger.info("property file {} has loaded", location);
                } catch (Exception e) {
                    // Any failure, including a slash path for which getResource returns null, logs
                    // a warning and continues with the next location.
                    logger.warn("property file {} does not exists, ignored", location);
                }
            }
        }
    }
}
