/*
 * Stand-in for the ad service's Ad type: the ad service is not rebuilt here.
 */
package com.facebook.ads;

/**
 * Declares no methods, unlike the SDK's Ad, which declares destroy.
 */
public interface Ad {
}
