/*
 * Bean holding extra Spring XML locations; during refresh ExtendedXmlWebApplicationContext
 * collects every bean of this type and loads bean definitions from the files its getLocations
 * returns.
 */
package com.melnelor.bdf.spring.common.context;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.StringUtils;

public class DynamicXmlLoader implements ApplicationContextAware {
    
	String CONFIG_LOCATION_DELIMITERS = ",; \t\n";
	private static Logger logger = LoggerFactory.getLogger(DynamicXmlLoader.class);
	
	private String location;
	private String[] locations;
	private ApplicationContext applicationContext;
	
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
		
	}
	
	/**
	 * Also fills locations, split on commas, semicolons and whitespace, so "a.xml, b.xml" gives
	 * two entries; calling setLocations alone leaves location unchanged.
	 */
	public void setLocation(String location) {
		logger.debug("load xml [{}]", location);
		this.location = location;
		this.setLocations(StringUtils.tokenizeToStringArray(location, CONFIG_LOCATION_DELIMITERS));
	}
	
	public String getLocation() {
		return location;
	}
	
	public String[] getLocations() {
		return locations;
	}
	
	public void setLocations(String[] locations) {
		this.locations = locations;
	}
	
	
	/**
	 * Looks the path up with this class's class loader, which returns null when nothing is found
	 * there.
	 */
	public Resource getResource(String location) {
		URL resource = this.getClass().getClassLoader().getResource(location);
		return new UrlResource(resource);
	}
}
