package com.lanbera.cdpcapp.model;

/**
 * The element type of ExtensionAppsAdapter's unused list; the adapter reads the config's apps.
 */
public class ExtensionAppsModel {
}
