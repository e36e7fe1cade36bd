package com.amap.api.services.core;

/** Stand-in for AMap's suggested city; the place data here names none, so the list stays empty. */
public class SuggestionCity {
}
