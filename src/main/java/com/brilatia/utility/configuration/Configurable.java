package com.brilatia.utility.configuration;

/**
 * Marks a class that takes its settings from a ConfigurationService.
 */
public interface Configurable
{
}
