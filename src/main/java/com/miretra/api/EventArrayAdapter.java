package com.miretra.api;

/**
 * Only its type is used here: AppSelectActivity declares a field of it and calls no member.
 */
public class EventArrayAdapter {
}
