package com.vd.communication.data;

import java.util.TreeMap;

/** Replacement for the maker's project list: project id to project name. */
public class ProjectList extends TreeMap<Long, String> {
}
