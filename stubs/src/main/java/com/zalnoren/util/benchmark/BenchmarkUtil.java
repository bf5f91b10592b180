/*
 * Replacement for the maker's unpublished BenchmarkUtil (stubs/): times named sections and logs
 * their duration at debug level.
 */
package com.zalnoren.util.benchmark;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BenchmarkUtil {

    private static final Logger logger = LoggerFactory.getLogger(BenchmarkUtil.class);

    private final String owner;
    private final Map<String, Long> started = new ConcurrentHashMap<>();

    public BenchmarkUtil(BundleContext bc) {
        this.owner = bc.getBundle().getSymbolicName();
    }

    public void begin(String section) {
        if (logger.isDebugEnabled()) {
            started.put(section, System.nanoTime());
        }
    }

    public void end(String section) {
        Long start = started.remove(section);
        if (start != null) {
            logger.debug("{}: {} took {} us", owner, section, (System.nanoTime() - start) / 1000);
        }
    }

    public void close() {
        started.clear();
    }
}
