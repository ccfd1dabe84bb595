package com.peltara.newsroom.util;

/**
 * Makes the URIs newsroom files profiles under.
 */
public class UriFactory {
}
