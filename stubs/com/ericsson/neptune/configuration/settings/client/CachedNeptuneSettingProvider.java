package com.ericsson.neptune.configuration.settings.client;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small replacement for the settings client's cached provider: the settings of a group are the
 * system properties named "group.key", read on the first request for the group and kept.
 */
public class CachedNeptuneSettingProvider implements ISettingsProvider {

    private final Map<String, Map<String, String>> groups = new ConcurrentHashMap<>();

    @Override
    public Map<String, String> getProperties(String group) {
        return groups.computeIfAbsent(group, name -> {
            Map<String, String> settings = new HashMap<>();
            System.getProperties().stringPropertyNames().stream()
                    .filter(key -> key.startsWith(name + "."))
                    .forEach(key -> settings.put(key.substring(name.length() + 1), System.getProperty(key)));
            return settings;
        });
    }
}
