package com.calverex.smart.api.service;

/**
 * Base of the plug-in services that the app's service registry hands out.
 */
public abstract class MicroService {
}
