/*
 * Stand-in for the ad service's error type: the ad service is not rebuilt here.
 */
package com.facebook.ads;

/**
 * Carries no code or message, unlike the SDK's AdError.
 */
public class AdError {
}
