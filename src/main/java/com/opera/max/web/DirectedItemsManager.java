/*
 * Abstract base shared by the directed apps and hosts managers, adding nothing to BaseSettings.
 */
package com.opera.max.web;

public abstract class DirectedItemsManager extends BaseSettings
{

}
