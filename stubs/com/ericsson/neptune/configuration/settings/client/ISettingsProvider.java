package com.ericsson.neptune.configuration.settings.client;

import java.util.Map;

/**
 * Small replacement for the settings client's provider: the settings of a group, by key.
 */
public interface ISettingsProvider {

    Map<String, String> getProperties(String group);
}
