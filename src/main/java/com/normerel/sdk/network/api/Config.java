/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.normerel.sdk.network.api;

class Config {
}
