package com.vd.communication.data;

import java.net.URI;
import java.util.ArrayList;

/** Replacement for the maker's load result: the URIs of the loaded targets. */
public class LoadResultList extends ArrayList<URI> {
}
