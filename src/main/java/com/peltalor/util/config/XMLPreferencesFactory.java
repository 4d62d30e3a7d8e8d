package com.peltalor.util.config;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Keeps the user and system preference trees in memory for the life of the program. Nothing is
 * stored on its own: callers write the XML they need through exportSubtree.
 */
public class XMLPreferencesFactory implements PreferencesFactory {
    private static final Preferences USER_ROOT = new MemoryPreferences(null, "");
    private static final Preferences SYSTEM_ROOT = new MemoryPreferences(null, "");

    public Preferences userRoot() {
        return USER_ROOT;
    }

    public Preferences systemRoot() {
        return SYSTEM_ROOT;
    }

    /**
     * AbstractPreferences caches every child node it creates, so only the values are kept here.
     */
    private static class MemoryPreferences extends AbstractPreferences {
        private Map<String, String> values = new HashMap<String, String>();

        MemoryPreferences(MemoryPreferences parent, String name) {
            super(parent, name);
        }

        protected void putSpi(String key, String value) {
            values.put(key, value);
        }

        protected String getSpi(String key) {
            return values.get(key);
        }

        protected void removeSpi(String key) {
            values.remove(key);
        }

        protected void removeNodeSpi() {
        }

        protected String[] keysSpi() {
            return values.keySet().toArray(new String[0]);
        }

        protected String[] childrenNamesSpi() {
            return new String[0];
        }

        protected AbstractPreferences childSpi(String name) {
            return new MemoryPreferences(this, name);
        }

        protected void syncSpi() {
        }

        protected void flushSpi() {
        }
    }
}
