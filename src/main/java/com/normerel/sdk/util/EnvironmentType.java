package com.normerel.sdk.util;

/**
 * Environment type
 */
public enum EnvironmentType {
    /**
     * Production environment
     */
    PRODUCTION,
    /**
     * Sandbox environment
     */
    SANDBOX
}
