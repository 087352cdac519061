package com.miretra.widgets.sectionedlist;

/**
 * Only its type is used here: AppSelectActivity declares a field of it and calls no member.
 */
public class SectionListAdapter {
}
