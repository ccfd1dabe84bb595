/*
 * Declares an empty final class holding no fields, methods or state.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.authentication;

public final class AuthenticationPlaceholder {
}
