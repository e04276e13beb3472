/*
 * Wraps one Ehcache cache in which callers store and look up serializable results. Keys are either
 * given directly or built from name/value pairs. A caller builds the object, optionally naming a
 * classpath config resource, then calls initCache with a cache name. Until that succeeds the cache
 * field stays null, so every get returns null and every put does nothing. Lookup errors are logged
 * and returned as a miss, so callers cannot tell an error from an absent key.
 */
package com.d2d.gamesa.auth.cache;

import java.io.InputStream;
import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class AuthCache implements Serializable {
	
	static Logger log = Logger.getLogger(AuthCache.class);
	
	/**
	 * Static, so a path passed to one constructor changes the resource read by every later
	 * initCache call in the JVM, including calls on instances made with the no-argument
	 * constructor.
	 */
	private static String EHCACHE_CONFIG_FILE = "/ehcache.xml";
	private CacheManager manager;
	private Cache cache;
		
	public AuthCache() {
	}
	
	public AuthCache(String configFile) {
		if  (configFile != null) {
			EHCACHE_CONFIG_FILE = configFile;
		}
	}
	
	/**
	 * initialize and set the cache in which we puth the objects
	 */
	public void initCache(String txCacheName){

		// The leading slash makes the path absolute on the classpath rather than relative to this
		// class's package.
		InputStream in = AuthCache.class.getResourceAsStream(EHCACHE_CONFIG_FILE);
        if(in == null){
        	log.warn("unable to find eh cache file config: " + EHCACHE_CONFIG_FILE + ", cancelling cache initialization ");
        	return;
        }
        
        if(txCacheName == null){
        	log.warn("cache name not provided, cancelling cache initialization ");
        	return;
        }
		try {
			manager = CacheManager.create(in);
	        // If the configuration has no cache with this name, cache stays null and the object
	        // behaves as disabled.
	        cache = manager.getCache(txCacheName);
	        if (cache == null){
	        	log.warn("unable to find cache named " + txCacheName + " in eh cache file config: " + EHCACHE_CONFIG_FILE);
	        }
		} catch (CacheException e) {
			log.error("error loading cache", e);
		}
	}
	

	/**
	 * get an object from the cache given its key
	 */
	public Serializable getFromCache(String key) {

		if (cache == null) return null;		
		
		try {
			log.debug("buscando objeto con clave (" + key + ") de la cache " + cache.getName());
			Element element = cache.get(key);
			return element != null ? element.getValue() : null;
		} catch (IllegalStateException e) {
			log.error("error loading object from cache " + cache.getName() + " with key " + key,e);
		} catch (CacheException e) {
			log.error("error loading object from cache " + cache.getName() + " with key " +key, e);
		 }
		
		return null;
	}

	/**
	 * get an object from the cache given its key composed of several parameters
	 */
	public Serializable getFromCache(CacheKey[] params) {

		if (cache == null) return null;
		
		String key =  getKey(params);
		try {
			log.debug("Recuperando objeto con clave (" + key + ") de la cache " + cache.getName());
			Element e = cache.get(key);
			if(e == null){
				log.debug("No encontrado objeto con clave (" + key + ") de la cache " + cache.getName());
			}
			return e != null ? e.getValue() : null;
		} catch (IllegalStateException e) {
			log.error("error loading object from cache " + cache.getName() + " with key " + key,e);
		} catch (CacheException e) {
			log.error("error loading object from cache " + cache.getName() + " with key " +key, e);
		 }
		return null;
	}
	 
	/**
	 * put an object in the cache
	 */
	public void putInCache(String key, Serializable serializable) {
		
	    Element element = new Element(key, serializable);
	    if (cache == null) return;
		
	    cache.put(element);
	    log.debug("A\u00f1adido objeto a la cache " + cache.getName());
	}

	/**
	 * put an object in the cache given its key composed of several parameters
	 */
	public void putInCache(CacheKey[] keys, Serializable serializable) {
		
	    if (cache == null) return;
		Element element = new Element(getKey(keys), serializable);
		
		cache.put(element);
	    log.debug("A\u00f1adido objeto a la cache " + cache.getName());
	}
	
	/**
	 * Joins the name=value text of each key whose value is not null, separated by commas; for
	 * (user,"bob"), (lang,null), (page,2) the result is "user=bob,page=2". At least one key must
	 * carry a non-null value, because the final character is always cut off.
	 */
	private String getKey(CacheKey[] keys) {
		String key = "";
		for (CacheKey k: keys) {
			if (k.getParam() != null) {
				key = key.concat(k.getParam()).concat(",");
			}
		}
		return key.substring(0,key.length()-1);
	}
	
	/**
	 * An inner, non-static class, so it is created through an AuthCache instance. The value is
	 * kept as its toString text, and a null value makes getParam return null so getKey leaves that
	 * pair out.
	 */
	public class CacheKey {
		
		private String name;
		private String value;
		
		public CacheKey (String name, Object value) {
			this.name = name;
			this.value = value != null ? value.toString() : null;
		}
		
		public String getParam() {
			if (value == null) return null;
			return  name + "=" + value;
		} 
	}

	
}
