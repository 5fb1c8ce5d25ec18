/*
 * Spring XML web context that loads extra bean definition files after startup and reloads changed
 * ones at runtime. During refresh, onRefresh loads the locations of every DynamicXmlLoader bean
 * into the same bean factory and appends them to the config locations. reloadModifies compares
 * classpath files from the contextConfigLocation parameter against last-modified times kept in
 * ConfigFileModifiedFactory and reloads the changed ones. Classpath locations resolve to
 * NoCacheClassPathResource through getResource.
 */
package com.melnelor.bdf.spring.common.context;

import com.melnelor.bdf.util.base.CollectionUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.Assert;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class ExtendedXmlWebApplicationContext extends XmlWebApplicationContext {
	
	private static Logger logger = LoggerFactory.getLogger(ExtendedXmlWebApplicationContext.class);
	public static final String CONFIG_LOCATION_PARAM = "contextConfigLocation";
	// 本地的Spring文件路径前缀
	private static String springClassPathPrefix = ResourceUtils.CLASSPATH_URL_PREFIX;
	
	/**
	 * Loads the given location into the existing factory and instantiates the remaining non-lazy
	 * singletons; exceptions are printed, not rethrown, and the location stays as the config
	 * location.
	 */
	public void loadConfig(String location) {
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) this.getBeanFactory();
		try {
			logger.debug("origin locations:{}", this.getConfigLocations());
			this.setConfigLocation(location);
			loadBeanDefinitions(beanFactory);
			finishBeanFactoryInitialization(beanFactory);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
    protected void onRefresh() {
		String[] locations = this.getConfigLocations();
		logger.debug("do onRefresh, original locations = {}", locations);
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) this.getBeanFactory();
		Map<String, DynamicXmlLoader> loaders = beanFactory.getBeansOfType(DynamicXmlLoader.class);
		List<String> newLocations = new ArrayList<String>();
		for (DynamicXmlLoader loader : loaders.values()) {
			String[] xmlLocations = loader.getLocations();
			// The inherited loadBeanDefinitions reads whatever getConfigLocations returns, so the
			// locations must be set first; factory post-processors then run again so those defined
			// in these files take effect.
			this.setConfigLocations(xmlLocations);
			try {
				logger.info("dynamic loading [{}]", xmlLocations);
				loadBeanDefinitions(beanFactory);
				invokeBeanFactoryPostProcessors(beanFactory);
				CollectionUtil.addAll(newLocations, xmlLocations);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Restores the original locations with each loaded dynamic location appended, e.g.
		// [root.xml] plus a loader's [a.xml, b.xml] gives [root.xml, a.xml, b.xml].
		this.setConfigLocations(ArrayUtils.addAll(locations, newLocations.toArray(new String[newLocations.size()])));
    }

	@Override
    protected void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		super.postProcessBeanFactory(beanFactory);
    }
	
	@Override
    protected void initBeanDefinitionReader(XmlBeanDefinitionReader beanDefinitionReader) {
		super.initBeanDefinitionReader(beanDefinitionReader);
    }
	
	public void loadBeanDefinitions(XmlBeanDefinitionReader reader,String location) throws IOException {
		if (location != null) {
			reader.loadBeanDefinitions(location);
		}
    }
	
	public void reloadModifies() {
		String location = this.getServletContext().getInitParameter(CONFIG_LOCATION_PARAM);
		   // Locations come from the servlet context parameter, so files added through
		   // DynamicXmlLoader are not checked.
		   String[] locations = StringUtils.tokenizeToStringArray(location, ConfigurableWebApplicationContext.CONFIG_LOCATION_DELIMITERS);
		   List<String> modifiedLocationList = getModifiedLocation(locations);
		   if((modifiedLocationList != null) && (modifiedLocationList.size() != 0)) {
			    // Only the changed files are loaded again, into the same factory, and they remain
			    // the config locations afterwards.
			    this.setConfigLocations(StringUtils.toStringArray(modifiedLocationList));
			    doRefresh();
		   }
	}
	
	public List<String> getModifiedLocation(String[] locations) {
		List<String> refreshLocationList = new ArrayList<String>();
		List<NoCacheClassPathResource> actualResources = new ArrayList<NoCacheClassPathResource>();
		ConfigFileModifiedFactory fileModifiedFactory = ConfigFileModifiedFactory.getInstance();
		Resource[] resources = null;
		try {
			// The cast assumes every resolved resource is a NoCacheClassPathResource, which
			// getResource produces for classpath: locations.
			for (int i = 0; i < locations.length; i++) {
				resources = getResources(locations[i]);
				for (int j = 0; j < resources.length; j++) {
					actualResources.add((NoCacheClassPathResource)resources[j]);
				}
			}
			
			for (NoCacheClassPathResource resource : actualResources) {
			     // The first check only records a file's time; if a later check finds 1000 stored
			     // and 2000 now, "classpath:" plus its path is returned and 2000 stored.
			     Long fileLastModified = fileModifiedFactory.get(resource.getPath());
			     // 已记录过且修改时间变化的文件才需要重新加载
			     if(fileLastModified != null && fileLastModified != resource.lastModified())
			           refreshLocationList.add(springClassPathPrefix + resource.getPath());
			     
			     fileModifiedFactory.put(resource.getPath(), resource.lastModified());
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return refreshLocationList;
	}
	
	/**
	 * Reloads the current config locations into the existing factory and instantiates non-lazy
	 * singletons without a full refresh; exceptions are printed, not rethrown.
	 */
	public void doRefresh() {
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) this.getBeanFactory();
		try {
			loadBeanDefinitions(beanFactory);
			finishBeanFactoryInitialization(beanFactory);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public Resource getResource(String location) {
		Assert.notNull(location, "Location must not be null");
		if (location.startsWith( "classpath:")) {
		      // The prefix is stripped, so "classpath:spring/a.xml" becomes the path
		      // "spring/a.xml", loaded with this context's class loader.
		      return new NoCacheClassPathResource(location.substring("classpath:".length()), getClassLoader());
		}else {
			try {
				// Try to parse the location as a URL...
				URL url = new URL(location);
				return new UrlResource(url);
			}
			catch (MalformedURLException ex) {
				// No URL -> resolve as resource path.
				return getResourceByPath(location);
			}
		}
	}
}
